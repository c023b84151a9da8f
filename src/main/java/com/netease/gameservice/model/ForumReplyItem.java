/*
 * Copies one reply entry from a JSON object, reading every value as a string. optString turns a
 * JSON number into its text, so 42 becomes "42".
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

public class ForumReplyItem {

	public String authorid;
	public String dateline;
	public String fid;
	public String message;
	public String forumname;
	public String pid;
	public String tid;
	public String status;
	public String invisible;
	
	public ForumReplyItem(JSONObject json){
		authorid = json.optString("authorid");
		dateline = json.optString("dateline");
		fid = json.optString("fid");
		message = json.optString("message");
		forumname = json.optString("forumname");
		pid = json.optString("pid");
		tid = json.optString("tid");
		status = json.optString("status");
		// A missing key gives an empty string, not null.
		invisible = json.optString("invisible");
	}

}
