/*
 * Holds code, message and desc. The no-argument constructor leaves code at 0 and both strings
 * null.
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

public class ForumResult {
	public int code;
	public String message;
	public String desc; 

	public ForumResult() {
	}

	public ForumResult(JSONObject json) {
		code = json.optInt("code");
		message = json.optString("message");
		desc = json.optString("desc");
	}
}
