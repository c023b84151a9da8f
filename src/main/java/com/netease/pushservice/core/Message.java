/*
 * Holds one push message as a topic plus a JSON payload, and gives it identity by the payload's
 * msgId string, so two messages with different topics but the same msgId compare equal and hash
 * alike.
 */
package com.netease.pushservice.core;

import com.netease.pushservice.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息对象
 * 
 */
public class Message {
	
	private static final String LOGTAG = LogUtil.makeLogTag(Message.class);
	
	// 消息所属的topic
	private String topic;
	// json格式的消息信息
	private JSONObject msg;
	
	public Message(String topic, JSONObject msg){
		this.topic = topic;
		this.msg = msg;
	}
	
	protected String getTopic() {
		return topic;
	}
	protected void setTopic(String topic) {
		this.topic = topic;
	}
	protected JSONObject getMsg() {
		return msg;
	}
	protected void setMsg(JSONObject msg) {
		this.msg = msg;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		
		if(o instanceof Message){
			Message mess = (Message)o;
			JSONObject src = mess.getMsg();
			JSONObject dst = this.getMsg();
			
			// Both payloads must carry msgId; if either lacks it, getString throws, the error is
			// logged and the messages count as unequal.
			try {
				String sMsgId = dst.getString("msgId");
				String dMsgId = src.getString("msgId");
				
				if(sMsgId.equals(dMsgId)){
					isEqual = true;
				}
			} catch (JSONException e) {
				LogUtil.e(LOGTAG, "transform to json failed --> exception ", e);
			}
		}
		
		return isEqual;
	}

	@Override
	public int hashCode() {
		JSONObject dst = this.getMsg();
		return dst == null ? 0 : dst.optString("msgId").hashCode();
	}

}
