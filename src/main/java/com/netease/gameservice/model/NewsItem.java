/*
 * Represents one news entry, parsed from JSON, sent between Android components as a Parcelable,
 * and ordered by id through MyComparator. The JSON constructor flattens the "tagSet" and
 * "tagSortSet" arrays into comma-terminated strings. writeToParcel and createFromParcel must keep
 * the same order of values, because a Parcel is read by position.
 */
package com.netease.gameservice.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资讯列表数据类
 */
public class NewsItem implements Parcelable {
	public int id;
	public String tips;
	public String title;
	public String publish_time;
	public String url;
	public String img;
	public String game_id;
	public String sort_set;
	public String tag_name_set;
	public String tag_id_set;
	
	/**
	 * isBanner and news_is_read are not written by writeToParcel, so an item rebuilt by CREATOR
	 * has both false.
	 */
	public boolean isBanner;
	
	public boolean news_is_read;
	public String category;
	
	public NewsItem() {
		
	}
	
	public NewsItem(JSONObject object) {
		id = object.optInt("id");
		img = object.optString("img");
		tips = object.optString("tips");
		title = object.optString("title");
		// The JSON key "link" fills url and "time" fills publish_time.
		url = object.optString("link");
		publish_time = object.optString("time");
		game_id = object.optString("game");
		tag_name_set = object.optString("tags");
		// Each id is followed by a comma, so ["3","7"] becomes "3,7,"; a missing "tagSet" or
		// "tagSortSet" leaves the matching field empty.
		JSONArray jsonTagSetArray = object.optJSONArray("tagSet");
		tag_id_set = "";
		for (int i = 0; jsonTagSetArray != null && i < jsonTagSetArray.length(); i++) {
			tag_id_set += jsonTagSetArray.optString(i) + ",";
		}
		JSONArray jsonSortSetArray = object.optJSONArray("tagSortSet");
		sort_set = "";
		for (int i = 0; jsonSortSetArray != null && i < jsonSortSetArray.length(); i++) {
			sort_set += jsonSortSetArray.optString(i) + ",";
		}
		category = object.optString("category");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(id);
		parcel.writeString(tips);
		parcel.writeString(title);
		parcel.writeString(publish_time);
		parcel.writeString(url);
		parcel.writeString(img);
		parcel.writeString(game_id);
		parcel.writeString(tag_name_set);
		parcel.writeString(tag_id_set);
		parcel.writeString(sort_set);
		parcel.writeString(tag_id_set);
		parcel.writeString(category);
	}
	
	public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {
		
		@Override
		public NewsItem createFromParcel(Parcel parcel) {
			// Reads the values in the exact order writeToParcel wrote them; swapping two reads of
			// the same type would silently put data in the wrong field.
			NewsItem item = new NewsItem();
			item.id = parcel.readInt();
			item.tips = parcel.readString();
			item.title = parcel.readString();
			item.publish_time = parcel.readString();
			item.url = parcel.readString();
			item.img = parcel.readString();
			item.game_id = parcel.readString();
			item.tag_name_set = parcel.readString();
			item.tag_id_set = parcel.readString();
			item.sort_set = parcel.readString();
			item.tag_id_set = parcel.readString();
			item.category = parcel.readString();
			return item;
		}
		
		@Override
		public NewsItem[] newArray(int size) {
			return new NewsItem[size];
		}
	};

	/**
	 * Can be passed to Collections.sort to order a list of items by id.
	 */
	public static class MyComparator implements Comparator<NewsItem> {

		@Override
		public int compare(NewsItem newsItem1, NewsItem newsItem2) {
			// Sorts ascending by id; comparing rather than subtracting avoids int overflow, since
			// -2147483648 minus 1 would wrap to a positive result and invert the order.
			return (newsItem1.id < newsItem2.id) ? -1 : (newsItem1.id > newsItem2.id) ? 1 : 0;
		}
	};
}
