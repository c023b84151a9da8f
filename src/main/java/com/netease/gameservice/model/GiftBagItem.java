/*
 * Carries one gift package offer for a game, read from a JSON object or rebuilt from an Android
 * Parcel. writeToParcel and createFromParcel list the twelve fields in the same order, and both
 * must change together when a field is added. JSON keys differ from field names, for example
 * "gameId" to game_id, "rcount" to remain_count and "name" to game_name.
 */
package com.netease.gameservice.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class GiftBagItem implements Parcelable {
	public int id;
	public int game_id;
	public String title;
	public String start_time;
	public String over_time;
	public String content;
	public int count;
	public int remain_count;
	public String status;
	public String libao_code; // 礼包码
	public String game_name;
	public String icon;

	/**
	 * Used by createFromParcel, which then fills every field.
	 */
	public GiftBagItem() {

	}

	/**
	 * Absent keys do not throw: optInt yields 0 and optString an empty string, so a bare {} gives
	 * an item of zeros and empty strings.
	 */
	public GiftBagItem(JSONObject object) {
		id = object.optInt("id");
		game_id = object.optInt("gameId");
		title = object.optString("title");
		start_time = object.optString("starttime");
		over_time = object.optString("overtime");
		content = object.optString("content");
		count = object.optInt("count");
		remain_count = object.optInt("rcount");
		status = object.optString("status");
		libao_code = object.optString("libao_code");
		game_name = object.optString("name");
		icon = object.optString("icon");
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(id);
		parcel.writeInt(game_id);
		parcel.writeString(title);
		parcel.writeString(start_time);
		parcel.writeString(over_time);
		parcel.writeString(content);
		parcel.writeInt(count);
		parcel.writeInt(remain_count);
		parcel.writeString(status);
		parcel.writeString(libao_code);
		parcel.writeString(game_name);
		parcel.writeString(icon);
	}

	public static final Parcelable.Creator<GiftBagItem> CREATOR = new Creator<GiftBagItem>() {

		public GiftBagItem[] newArray(int size) {
			return new GiftBagItem[size];
		}

		public GiftBagItem createFromParcel(Parcel parcel) {
			GiftBagItem item = new GiftBagItem();
			item.id = parcel.readInt();
			item.game_id = parcel.readInt();
			item.title = parcel.readString();
			item.start_time = parcel.readString();
			item.over_time = parcel.readString();
			item.content = parcel.readString();
			item.count = parcel.readInt();
			item.remain_count = parcel.readInt();
			item.status = parcel.readString();
			item.libao_code = parcel.readString();
			item.game_name = parcel.readString();
			item.icon = parcel.readString();
			return item;
		}
	};
}
