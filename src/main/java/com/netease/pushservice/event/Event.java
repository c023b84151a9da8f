package com.netease.pushservice.event;

import org.json.JSONObject;

/***
 * @Class Event
 * @function one result of the push service: its type, whether it succeeded, the server's json
 *           reply and the error when it failed.
 * 
 */
public class Event {
	private EventType type;
	/**
	 * An event whose outcome was never set reads as failed.
	 */
	private boolean success = false;
	/**
	 * msg and error start as null and stay null unless they are set, so a handler must check them
	 * before use.
	 */
	private JSONObject msg;
	private Error error;

	public Event() {
	}

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public JSONObject getMsg() {
		return msg;
	}

	public void setMsg(JSONObject msg) {
		this.msg = msg;
	}

	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}
}
