/*
 * Holds one game's display and download details, filled either from a JSON object by the
 * JSONObject constructor or from an Android Parcel through CREATOR. writeToParcel and
 * createFromParcel must move the same eleven values in the same order, because a Parcel is read
 * back by position. Missing string keys become empty strings and missing ints become 0.
 */
package com.netease.gameservice.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo implements Parcelable {
	/**
	 * Number of screenshot URLs copied from "Imgs"; if that array is shorter, getString throws
	 * part way and the later slots stay null.
	 */
	public static final int  IMAGE_SIZE = 5;
	public String name;							// 游戏名字
	public String iconUrl;						// 游戏图标
	public String summary;						// 游戏简介
	public String pkgName;						// 游戏包名
	public String size;							// 游戏大小
	public String downloadUrl;					// 下载地址
	public String description;					// 游戏描述
	public Object[] imgUrls;					// 游戏juzhao地址
	public String bannerImgUrl = "";			// bannerUrl
	/**
	 * Never set from JSON, so it stays 0 unless a caller or a parcel changes it.
	 */
	public int flag = 0;
	public int imgType = 0;
	
	public GameInfo(JSONObject object) {
		name = object.optString("Gamename");
		iconUrl = object.optString("icon");
		summary = object.optString("summary");
		pkgName = object.optString("android_app");
		size = object.optString("size");
		downloadUrl = object.optString("android_url");
		description = object.optString("description");
		bannerImgUrl = object.optString("bannerUrl");
		imgType = object.optInt("imgType");
		try {
			// A missing "Imgs" key throws before the array is allocated, so imgUrls stays null;
			// with only three entries, slots 3 and 4 stay null.
			JSONArray array = object.getJSONArray("Imgs");
			imgUrls = new String[IMAGE_SIZE];
			for (int i = 0; i < IMAGE_SIZE; i++) {
				imgUrls[i] = array.getString(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public GameInfo() {
		imgUrls = new String[IMAGE_SIZE];
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(name);
		parcel.writeString(iconUrl);
		parcel.writeString(summary);
		parcel.writeString(pkgName);
		parcel.writeString(size);
		parcel.writeString(downloadUrl);
		parcel.writeString(description);
		parcel.writeArray(imgUrls);
		parcel.writeString(bannerImgUrl);
		parcel.writeInt(flag);
		parcel.writeInt(imgType);
	}
	
	public static final Parcelable.Creator<GameInfo> CREATOR = new Parcelable.Creator<GameInfo>() {
		@Override 
		public GameInfo createFromParcel(Parcel source) {
			GameInfo game = new GameInfo();
			game.name = source.readString();
			game.iconUrl = source.readString();
			game.summary = source.readString();
			game.pkgName = source.readString();
			game.size = source.readString();
			game.downloadUrl = source.readString();
			game.description = source.readString();
			// readArray returns Object[], which is why imgUrls is typed Object[]; its elements are
			// the Strings written by writeArray.
			game.imgUrls = source.readArray(GameInfo.class.getClassLoader());
			game.bannerImgUrl = source.readString();
			game.flag = source.readInt();
			game.imgType = source.readInt();
			return game;
		}

		@Override
		public GameInfo[] newArray(int size){
			return new GameInfo[size];
		}
	};
}
