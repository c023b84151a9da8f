package com.netease.gameservice.model;

/**
 * One row of the game-manager chat.
 */
public class ChatMessageEntity {
	/** 1/2/3 sent text/emotion/picture, 4/5/6 received text/emotion/picture, 7 evaluate invite. */
	private int type;
	/** Server message id; -1 until the server has given one. */
	private int id = -1;
	/** "MM-dd HH:mm:ss". */
	private String date;
	private long time;
	private String text;
	/** The sender's own key for the message ("millis_random"). */
	private String key = "";
	/** The picture's URL, for picture messages. */
	private String url;
	/** The emotion's drawable id, for emotion messages. */
	private int resourceId;
	/** 0 sending or sent, 2 failed. */
	private int sendState;

	/**
	 * The type stays 0, which is none of the listed types, until setType is called.
	 */
	public ChatMessageEntity() {
	}

	public ChatMessageEntity(int type) {
		this.type = type;
	}

	/**
	 * url, resourceId and sendState keep their defaults (null, 0, 0 = sending or sent).
	 */
	public ChatMessageEntity(int id, int type, String date, long time, String text, String key) {
		this.id = id;
		this.type = type;
		this.date = date;
		this.time = time;
		this.text = text;
		this.key = key;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getSendSate() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}
}
