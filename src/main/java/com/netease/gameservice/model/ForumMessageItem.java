/*
 * A forum notification parsed from JSON and passed between Android components as a Parcelable. The
 * constructor reads six top-level string keys, then seven thread fields nested under t_data.
 * writeToParcel and CREATOR must stay in step, because Parcel stores values by position, not by
 * name.
 */
package com.netease.gameservice.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ForumMessageItem implements Parcelable {

    public String pmid;
    public String newnew;
    public String message;
    public String dateline;
    public String typeid;
    public String actor;
    public String subject;
    public String username;
    public String avatar_uc;
    
    public int fid;
    public int pid;
    public int tid;
    public int uid;
    
    /**
     * optJSONObject returns null when "t_data" is missing or not an object, and an empty object
     * is then read in its place.
     */
    public ForumMessageItem(JSONObject jo) {
        this.pmid = jo.optString("pmid");
        this.newnew = jo.optString("new");
        this.message = jo.optString("message");
        this.dateline = jo.optString("dateline");
        this.typeid = jo.optString("typeid");
        this.actor = jo.optString("actor");
        
        // 帖子相关字段位于 t_data 中
        JSONObject tData = jo.optJSONObject("t_data");
        if (tData == null) {
            tData = new JSONObject();
        }
        // Worked example: with t_data missing, fid, pid, tid and uid all end up 0, and subject,
        // username and avatar_uc end up as empty strings.
        this.fid = tData.optInt("fid");
        this.pid = tData.optInt("pid");
        this.tid = tData.optInt("tid");
        this.subject = tData.optString("subject");
        this.uid = tData.optInt("uid");
        this.username = tData.optString("username");
        this.avatar_uc = tData.optString("avatar_uc");
    }
    
    public ForumMessageItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is nine Strings from pmid to avatar_uc, then fid, pid, tid and uid.
        // createFromParcel reads in exactly this order, so a new field must go in at the same
        // position in both.
        dest.writeString(pmid);
        dest.writeString(newnew);
        dest.writeString(message);
        dest.writeString(dateline);
        dest.writeString(typeid);
        dest.writeString(actor);
        dest.writeString(subject);
        dest.writeString(username);
        dest.writeString(avatar_uc);
        dest.writeInt(fid);
        dest.writeInt(pid);
        dest.writeInt(tid);
        dest.writeInt(uid);
    }
    
    /**
     * Android finds this static field by name to rebuild objects. It starts from the no-arg
     * constructor and assigns fields directly instead of reparsing JSON.
     */
    public static final Parcelable.Creator<ForumMessageItem> CREATOR = new Parcelable.Creator<ForumMessageItem>() {
        public ForumMessageItem createFromParcel(Parcel in) {
            ForumMessageItem mItem = new ForumMessageItem();
            mItem.pmid = in.readString();
            mItem.newnew = in.readString();
            mItem.message = in.readString();
            mItem.dateline = in.readString();
            mItem.typeid = in.readString();
            mItem.actor = in.readString();
            mItem.subject = in.readString();
            mItem.username = in.readString();
            mItem.avatar_uc = in.readString();
            mItem.fid = in.readInt();
            mItem.pid = in.readInt();
            mItem.tid = in.readInt();
            mItem.uid = in.readInt();
            
            return mItem;
        }

        // Returns an array of the requested size with every slot null, as Parcelable.Creator
        // expects.
        public ForumMessageItem[] newArray(int size) {
            return new ForumMessageItem[size];
        }
    };
}
