/*
 * Copies one forum thread summary from a JSON object into public fields. Missing keys give 0 for
 * int fields and an empty string for string fields.
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

public class ForumPost {
	public int tid;
	public int fid;
	public int iconid;
	public String author;
	public int authorid;
	public String subject;
	public String lastpost;
	public String lastposter;
	public int views;
	public int replies;
	public int displayorder;
	public int highlight;
	public int attachment;
	public int pages;
	public int heatlevel;
	public int newnew;
	/**
	 * digest and typeid are read as strings here, while ForumPostX32 reads them as ints.
	 */
	public String digest;
	public String typeid;
	
	public String avatar;
	public String forumname;
	
	public String avatar_uc;
	
	public ForumPost(JSONObject json){
		tid = json.optInt("tid");
		fid = json.optInt("fid");
		iconid = json.optInt("iconid");
		author = json.optString("author");
		authorid = json.optInt("authorid");
		subject = json.optString("subject");
		lastpost = json.optString("lastpost");
		
		lastposter = json.optString("lastposter");
		views = json.optInt("views");
		replies = json.optInt("replies");
		displayorder = json.optInt("displayorder");
		// highlight is read as an int here, while ForumMyPostX32 keeps it as a string.
		highlight = json.optInt("highlight");
		attachment = json.optInt("attachment");
		pages = json.optInt("pages");
		heatlevel = json.optInt("heatlevel");
		newnew = json.optInt("newnew");
		digest = json.optString("digest");
		typeid = json.optString("typeid");
		
		// avatar and avatar_uc come from two separate keys, and both are kept.
		avatar = json.optString("avatar");
		forumname = json.optString("forumname");
		
		avatar_uc = json.optString("avatar_uc");
	}
}
