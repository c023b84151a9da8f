/*
 * Holds messageval and messagestr from JSON. The no-argument constructor leaves both null.
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

public class ForumReturnMessage {
	public String messageval;
	public String messagestr;

	public ForumReturnMessage() {
	}

	public ForumReturnMessage(JSONObject json) {
		messageval = json.optString("messageval");
		messagestr = json.optString("messagestr");
	}
}
