/*
 * Holds one forum notice built from a JSON object and passes it between Android components as a
 * Parcelable. The JSON constructor copies the top-level keys, then the keys of the nested
 * "notevar" object when that object is present. The no-argument constructor serves the parcel
 * creator, which fills the fields in the same order that writeToParcel writes them.
 */
package com.netease.gameservice.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ForumMessageItemX32 implements Parcelable {

	public String id;
	public int uid;
	public String type;
	/**
	 * Read from the JSON key "new" and kept as a string.
	 */
	public String newnew;
	public int authorid;
	public String author;
	public String note;
	public String dateline;
	public int from_id;
	public String from_idtype;
	public int from_num;
	
	// from notevar
	public int pid;
	public int tid;
	public String subject;
	public int actoruid;
	public String actorusername;
	
	/**
	 * The JSON constructor does not fill this field, so it stays null until something assigns it.
	 * It is still written to and read from the parcel.
	 */
	public String avatarurl;
	
	public ForumMessageItemX32(){}
	
	public ForumMessageItemX32(JSONObject json){
		id = json.optString("id");
		uid = json.optInt("uid");
		type = json.optString("type");
		newnew = json.optString("new");
		authorid = json.optInt("authorid");
		author = json.optString("author");
		note = json.optString("note");
		dateline = json.optString("dateline");
		from_id = json.optInt("from_id");
		from_idtype = json.optString("from_idtype");
		from_num = json.optInt("from_num");
		// optJSONObject returns null when "notevar" is missing or is not an object. In that case
		// pid, tid and actoruid stay 0, and subject and actorusername stay null.
		JSONObject notevar = json.optJSONObject("notevar");
		if(notevar!=null){
			pid = notevar.optInt("pid");
			tid = notevar.optInt("tid");
			subject = notevar.optString("subject");
			actoruid = notevar.optInt("actoruid");
			actorusername = notevar.optString("actorusername");
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(uid);
		dest.writeString(type);
		dest.writeString(newnew);
		dest.writeInt(authorid);
		dest.writeString(author);
		dest.writeString(note);
		dest.writeString(dateline);
		dest.writeInt(from_id);
		dest.writeString(from_idtype);
		dest.writeInt(from_num);
		
		dest.writeInt(tid);
		dest.writeInt(pid);
		dest.writeString(subject);
		dest.writeInt(actoruid);
		dest.writeString(actorusername);
		dest.writeString(avatarurl);
	}

	public static final Parcelable.Creator<ForumMessageItemX32> CREATOR = new Creator<ForumMessageItemX32>() {
		
		@Override
		public ForumMessageItemX32[] newArray(int size) {
			return new ForumMessageItemX32[size];
		}
		
		@Override
		public ForumMessageItemX32 createFromParcel(Parcel source) {
			// Reads follow the write order exactly. A mismatch would shift every later value into
			// the wrong field or make a read take the wrong type.
			ForumMessageItemX32 game = new ForumMessageItemX32();
			game.id = source.readString();
			game.uid = source.readInt();
			game.type = source.readString();
			game.newnew = source.readString();
			game.authorid = source.readInt();
			game.author = source.readString();
			game.note = source.readString();
			game.dateline = source.readString();
			game.from_id = source.readInt();
			game.from_idtype = source.readString();
			game.from_num = source.readInt();
			
			game.tid = source.readInt();
			game.pid = source.readInt();
			game.subject = source.readString();
			game.actoruid = source.readInt();
			game.actorusername = source.readString();
			game.avatarurl = source.readString();
			
			return game;
		}
	};
	
}
