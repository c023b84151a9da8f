/*
 * Copies one thread list entry from a JSON object into public fields. Missing keys give 0 for ints
 * and an empty string for strings.
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

public class ForumPostX32 {
	public int attachment;
	public String author;
	public int authorid;
	public String dateline;
	public String dbdateline;
	public String dblastpost;
	public int digest;
	public int displayorder;
	public String lastpost;
	public String lastposter;
	public int price;
	public int readperm;
	public int recommend;
	public int recommend_add;
	public int replies;
	public int replycredit;
	public int rushreply;
	/**
	 * special is read as a string here, while ForumMyPostX32 reads it as an int.
	 */
	public String special;
	public String subject;
	public int tid;
	public int typeid;
	public int views;
	
	/**
	 * The constructor does not read avatar or fid, so they stay null and 0 until assigned
	 * directly.
	 */
	public String avatar;
	public int fid;
	
	/**
	 * A null json throws NullPointerException at the first optInt call.
	 */
	public ForumPostX32(JSONObject json){
		attachment = json.optInt("attachment");
		author = json.optString("author");
		authorid = json.optInt("authorid");
		dateline = json.optString("dateline");
		dbdateline = json.optString("dbdateline"); 
		dblastpost = json.optString("dblastpost");
		digest = json.optInt("digest");
		displayorder = json.optInt("displayorder");
		lastpost = json.optString("lastpost");
		lastposter = json.optString("lastposter");
		price = json.optInt("price");
		readperm = json.optInt("readperm");
		recommend = json.optInt("recommend");
		recommend_add = json.optInt("recommend_add");
		replies = json.optInt("replies");
		replycredit = json.optInt("replycredit");
		rushreply = json.optInt("rushreply");
		special = json.optString("special");
		subject = json.optString("subject");
		tid = json.optInt("tid");
		typeid = json.optInt("typeid");
		views = json.optInt("views");
	}
}
