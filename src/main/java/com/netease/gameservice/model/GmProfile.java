/*
 * Models a support agent's profile: the JSON constructor reads a top-level object plus a nested
 * "info" object, and getJsonString writes the same layout back out. The class is not Parcelable;
 * getJsonString is its only serialized form. convertStatus turns an online status code into a
 * bracketed Chinese label.
 */
package com.netease.gameservice.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GmProfile {

	public String gmid;
	public double satisfication;
	public String state;
	public String[] imageUrls;
	public String avatarUrl;
	public String nickname;
	public String sex;
	public String birthdate;
	public String xingzuo;
	public String brief;
	public String phone;
	public String title;
	public int level;
	
	public GmProfile(){
	}
	
	public GmProfile(JSONObject object){
		try {
			gmid = object.optString("workid");
			// optDouble yields NaN when "star" is missing or not numeric; getJsonString later
			// replaces that NaN.
			satisfication = object.optDouble("star");
			state = object.optString("onlineStatus");
			JSONArray array = object.optJSONArray("mypic");
			// A missing "mypic" gives a zero-length array rather than null.
			imageUrls = new String[array == null ? 0 : array.length()];
			for (int i = 0; i < imageUrls.length; i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				imageUrls[i] = jsonObject.optString("pic");
			}
			
			// Throws when "info" is absent; the catch then leaves every info-derived field null,
			// while the fields read above keep their values.
			JSONObject infoObject = object.getJSONObject("info");
			avatarUrl = infoObject.optString("pic");
			nickname = infoObject.optString("nick");
			sex = infoObject.optString("gender");
			birthdate = infoObject.optString("birthday");
			xingzuo = infoObject.optString("xingzuo");
			brief = infoObject.optString("intro");
			phone = infoObject.optString("phone");
			title = infoObject.optString("tags");
			level = infoObject.optInt("level");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getJsonString(){
		JSONObject object = new JSONObject();
		try {
			object.put("workid", gmid);
			// Replaces NaN with 4.0 and stores it back into the field, so calling this method
			// changes the object.
			if (Double.isNaN(satisfication)) {
				satisfication = 4.0;
			}
			object.put("star", satisfication);
			object.put("onlineStatus", state);
			JSONArray array = new JSONArray();
			if (imageUrls != null && imageUrls.length > 0) {
				for (int i = 0; i <imageUrls.length; i++) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("pic", imageUrls[i]);
					array.put(jsonObject);
				}
			}
			object.put("mypic", array);
			JSONObject infoObject = new JSONObject();
			infoObject.put("pic", avatarUrl);
			infoObject.put("nick", nickname);
			infoObject.put("gender", sex);
			// state is written twice: as top-level "onlineStatus" and again as "online" inside
			// info.
			infoObject.put("online", state);
			infoObject.put("birthday", birthdate);
			infoObject.put("xingzuo", xingzuo);
			infoObject.put("intro", brief);
			infoObject.put("phone", phone);
			infoObject.put("tags", title);
			infoObject.put("level", level);
			object.put("info", infoObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
	
	public static String convertStatus(String status) {
		// Any unrecognised code falls back to the offline label; a null status throws
		// NullPointerException from equals.
		String statusStr = "(离线)";
		if (status.equals("ONLINE")){
			statusStr = "(在线)";
		}else if (status.equals("BUSY")){
			statusStr = "(忙碌)";
		}else if (status.equals("LEAVE")){
			statusStr = "(离开)";
		}else if (status.equals("HIDE")){
			statusStr = "(隐身)";
		}else if (status.equals("OFFLINE")){
			statusStr = "(离线)";
		}
		return statusStr;
	}
}
