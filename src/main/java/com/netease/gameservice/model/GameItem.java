/*
 * Describes one entry of a game list, built from JSON or copied from another item, and passed
 * between Android components as a Parcelable. The parcel order (id, name, type, tips, sortLetter,
 * img, link) differs from the declaration order, and createFromParcel must keep that same order.
 */
package com.netease.gameservice.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 游戏列表数据类
 *
 */
public class GameItem implements Parcelable {
	public final static int SHOU_YOU = 1; // 手游
	public final static int DUAN_YOU = 2; // 端游
	
	public int id;
	public String name;
	public String tips;
	public String link;
	public int type;  // SHOU_YOU or DUAN_YOU
	/**
	 * The "#" default holds only for the no-arg and parcel paths; the JSON constructor replaces it
	 * with "char", or with an empty string when that key is absent.
	 */
	public String sortLetter = "#";
	public String img;
	@Override
	public int describeContents() {
		return 0;
	}
	
	public GameItem() {
		;
	}
	
	public GameItem(GameItem item){
		this.id = item.id;
		this.name = item.name;
		this.type = item.type;
		this.tips = item.tips;
		this.img = item.img;
		this.sortLetter = item.sortLetter;
		this.link = item.link;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeString(tips);
		dest.writeString(sortLetter);
		dest.writeString(img);
		dest.writeString(link);
	}
	
	public static final Parcelable.Creator<GameItem> CREATOR = new Parcelable.Creator<GameItem>() {
		
		@Override
		public GameItem createFromParcel(Parcel source) {
			GameItem item = new GameItem();
			item.id = source.readInt();
			item.name = source.readString();
			item.type = source.readInt();
			item.tips = source.readString();
			item.sortLetter = source.readString();
			item.img = source.readString();
			item.link = source.readString();
			return item;
		}

		@Override
		public GameItem[] newArray(int size) {
			return new GameItem[size];
		}
	};

	public GameItem(JSONObject object) {
		id = object.optInt("id");
		name = object.optString("name");
		tips = object.optString("tips");
		img = object.optString("img");
		sortLetter = object.optString("char");
		link = object.optString("link");
		// Only the exact text "手游" gives SHOU_YOU; any other value, including a missing key, gives
		// DUAN_YOU.
		if (object.optString("type").compareTo("手游") == 0) {
			type = SHOU_YOU;
		} else {
			type = DUAN_YOU;
		}
	}
}
