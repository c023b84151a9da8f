/*
 * Maps one thread entry from a JSON object onto public fields, one key per field, and does nothing
 * else. Each int field uses optInt, which gives 0 when the key is missing or cannot be read as a
 * number, and also accepts a numeric string such as "12". Each string field uses optString, which
 * gives an empty string when the key is missing, so no field is null after construction.
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

public class ForumMyPostX32 {
	public int attachment;
	public String author;
	public int authorid;
	public String bgcolor;
	public int closed;
	public int comments;
	public int cover;
	/**
	 * Dates are kept as the strings received and are not parsed here. The same holds for
	 * dbdateline, dblastpost and lastpost.
	 */
	public String dateline;
	public String dbdateline;
	public String dblastpost;
	public int digest;
	public int displayorder;
	public int favtimes;
	public int fid;
	public String folder;
	public int heatlevel;
	public int heats;
	public int hidden;
	/**
	 * highlight is read as a string here, while the other ints around it go through optInt.
	 */
	public String highlight;
	public int icon;
	public int icontid;
	public String id;
	public int isgroup;
	public int istoday;
	public String lastpost;
	public String lastposter;
	public String lastposterenc;
	public int maxposition;
	public int moderated;
	public int moved;
	public int multipage;
	/**
	 * Read from the key "newnew" as an int, unlike the string read from "new" in
	 * ForumMessageItemX32.
	 */
	public int newnew;
	public int posttableid;
	public int price;
	public int pushedaid;
	public int rate;
	public int readperm;
	public int recommend_add;
	public int recommend_sub;
	public int recommendicon;
	public int recommends;
	public int relatebytag;
	public int replies;
	public int replycredit;
	public int rushreply;
	public int sharetimes;
	public int sortid;
	public int special;
	public int stamp;
	public int status;
	public int stickreply;
	public String subject;
	public int tid;
	public int typeid;
	public int views;
	public int weeknew;
	
	/**
	 * This is the only constructor, so an instance always needs a JSONObject. Passing null throws
	 * NullPointerException at the first optInt call.
	 */
	public ForumMyPostX32(JSONObject json){
		attachment = json.optInt("attachment");
		author = json.optString("author");
		authorid = json.optInt("authorid");
		bgcolor= json.optString("bgcolor");
		closed = json.optInt("closed");
		comments = json.optInt("comments");
		cover = json.optInt("cover");
		dateline = json.optString("dateline");
		dbdateline = json.optString("dbdateline");
		dblastpost = json.optString("dblastpost");
		digest = json.optInt("digest");
		displayorder = json.optInt("displayorder");
		favtimes = json.optInt("favtimes");
		fid = json.optInt("fid");
		folder = json.optString("folder");
		heatlevel = json.optInt("heatlevel");
		heats = json.optInt("heats");
		hidden = json.optInt("hidden");
		highlight = json.optString("highlight");
		icon = json.optInt("icon");
		icontid = json.optInt("icontid");
		id = json.optString("id");
		isgroup = json.optInt("isgroup");
		istoday = json.optInt("istoday");
		lastpost = json.optString("lastpost");
		lastposter = json.optString("lastposter");
		lastposterenc = json.optString("lastposterenc");
		maxposition = json.optInt("maxposition");
		moderated = json.optInt("moderated");
		moved = json.optInt("moved");
		multipage = json.optInt("multipage");
		newnew = json.optInt("newnew");
		posttableid = json.optInt("posttableid");
		price = json.optInt("price");
		pushedaid = json.optInt("pushedaid");
		rate = json.optInt("rate");
		readperm = json.optInt("readperm");
		recommend_add = json.optInt("recommend_add");
		recommend_sub = json.optInt("recommend_sub");
		recommendicon = json.optInt("recommendicon");
		recommends = json.optInt("recommends");
		relatebytag = json.optInt("relatebytag");
		replies = json.optInt("replies");
		replycredit = json.optInt("replycredit");
		rushreply = json.optInt("rushreply");
		sharetimes = json.optInt("sharetimes");
		sortid = json.optInt("sortid");
		special = json.optInt("special");
		stamp = json.optInt("stamp");
		status = json.optInt("status");
		stickreply = json.optInt("stickreply");
		// subject is the thread title text as sent. No trimming or unescaping is done.
		subject = json.optString("subject");
		tid = json.optInt("tid");
		typeid = json.optInt("typeid");
		views = json.optInt("views");
		// A key that is absent from the response just leaves its field at 0 or an empty string.
		// Adding a field therefore needs only a declaration and one line here.
		weeknew = json.optInt("weeknew");
		
	}
}
