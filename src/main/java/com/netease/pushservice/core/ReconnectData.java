package com.netease.pushservice.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 重连数据: per domain, the bound users with the timestamp of their last message and their
 * signatures, and the timestamps of the last broadcast and attachment messages ("0" for none).
 */
public class ReconnectData {
	private Map<String, String> users = new HashMap<String, String>();
	private Map<String, String> signatures = new HashMap<String, String>();
	/**
	 * Broadcast and attachment start at "0" rather than null, meaning that nothing has been
	 * received yet.
	 */
	private String broadcast = "0";
	private String attachment = "0";

	public ReconnectData() {
	}

	public Map<String, String> getUsers() {
		return users;
	}

	/**
	 * The caller's map is stored as it is, without a copy, so later changes the caller makes show
	 * up here; null is accepted too.
	 */
	public void setUsers(Map<String, String> users) {
		this.users = users;
	}

	public Map<String, String> getSignatures() {
		return signatures;
	}

	public void setSignatures(Map<String, String> signatures) {
		this.signatures = signatures;
	}

	public String getBroadcast() {
		return broadcast;
	}

	public void setBroadcast(String broadcast) {
		this.broadcast = broadcast;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}
}
