/*
 * Holds one administrator post with its text, time, vote count, whether the user has voted, and
 * picture URLs, built from JSON or left empty.
 */
package com.netease.gameservice.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerDynamicItem {

	public int id;	
	public String content;
	public String time;
	public String admin;
	public int voteCount;
	public boolean hasVote;
	public List<String> pictureList;
		
	/**
	 * Creates an empty pictureList so callers can add to it without a null check.
	 */
	public ManagerDynamicItem() 
	{
		pictureList = new ArrayList<String>();
	}
	
	public ManagerDynamicItem(JSONObject object){
		id = object.optInt("id");
		content = object.optString("content");
		time = object.optString("time");
		admin = object.optString("admin");
		voteCount = object.optInt("votecount");
		hasVote = object.optBoolean("hasvote");
		// optJSONArray returns null when "pics" is absent; the picture list then stays empty.
		JSONArray array = object.optJSONArray("pics");
		
		pictureList = new ArrayList<String>();
		for(int i = 0;array != null && i < array.length();i++) {
			pictureList.add(array.optString(i));
		}
	}
}
