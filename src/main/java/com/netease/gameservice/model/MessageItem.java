/*
 * Plain message record; the full constructor sets id to 0 and both read and flag to false, while
 * the no-arg one leaves every field at its Java default.
 */
package com.netease.gameservice.model;

/**
 * 消息对象类
 */
public class MessageItem {
	public String title;
	public String brief;
	public String url;
	public String imgUrl;
	public String ptime;
	public boolean read; // 是否已经读取
	public int id; // item id
	public int type;
	public boolean flag;
	public MessageItem(String title, String brief, String imgUrl, String url, String ptime, int type){
		id = 0;
		this.title = title;
		this.brief = brief;
		this.imgUrl = imgUrl;
		this.url = url;
		this.ptime = ptime;
		read = false;
		flag = false;
		this.type = type;
	}
	
	public MessageItem(){}
}
