/*
 * Holds one consultation question read from JSON; missing keys become 0 or empty strings, and
 * isNew and isPublish stay ints as sent rather than booleans.
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

/**
 * 咨询列表数据类
 */
public class QuestionItem {
	public String title;
	public int id;
	public String time;
	public int isNew;
	public int replyNumber;
	public int isPublish;
	public String lastHandleTime;
	
	
	public QuestionItem() {
		
	}
	
	public QuestionItem(JSONObject object) {
		
		title = object.optString("qtitle");
		id = object.optInt("qid");
		time = object.optString("qtitle");
		isNew = object.optInt("is_new");
		replyNumber = object.optInt("replynum");
		isPublish = object.optInt("ispublish");
		lastHandleTime = object.optString("lasthandletime");
	}
}
