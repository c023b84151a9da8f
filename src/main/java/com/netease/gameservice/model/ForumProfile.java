/*
 * Carries a user's forum profile between Android components through a Parcel. It has no JSON
 * constructor, so other code sets the public fields directly. All twenty fields are strings,
 * including counts such as posts, threads and the extcredits values, so no number conversion
 * happens here.
 */
package com.netease.gameservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The implicit no-argument constructor is what CREATOR uses to build an empty profile before
 * filling it.
 */
public class ForumProfile implements Parcelable{
	public String uid;
	public String username;
	public String groupid;
	public String extgroupids;
	public String posts;
	public String threads;
	public String extcredits1;
	public String extcredits2;
	public String extcredits3;
	public String extcredits4;
	public String extcredits5;
	public String extcredits6;
	public String extcredits7;
	public String extcredits8;
	public String nickname;
	public String bio;
	public String grouptitle;
	/**
	 * Message counts are kept as strings. A caller that needs a number must parse them.
	 */
	public String all_pm_num;
	public String new_pm_num;
	public String avatar_uc;

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(username);
		dest.writeString(groupid);
		dest.writeString(extgroupids);
		dest.writeString(posts);
		dest.writeString(threads);
		
		dest.writeString(extcredits1);
		dest.writeString(extcredits2);
		dest.writeString(extcredits3);
		dest.writeString(extcredits4);
		dest.writeString(extcredits5);
		dest.writeString(extcredits6);
		dest.writeString(extcredits7);
		dest.writeString(extcredits8);
		dest.writeString(nickname);
		dest.writeString(bio);
		
		dest.writeString(grouptitle);
		dest.writeString(all_pm_num);
		dest.writeString(new_pm_num);
		dest.writeString(avatar_uc);
	}

	public static final Parcelable.Creator<ForumProfile> CREATOR = new Creator<ForumProfile>() {
		
		@Override
		public ForumProfile[] newArray(int size) {
			return new ForumProfile[size];
		}
		
		@Override
		public ForumProfile createFromParcel(Parcel source) {
			// Reads the twenty strings in exactly the order they were written. A skipped or extra
			// read would shift every later field.
			ForumProfile profile = new ForumProfile();
			profile.uid = source.readString();
			profile.username = source.readString();
			profile.groupid = source.readString();
			profile.extgroupids = source.readString();
			profile.posts = source.readString();
			profile.threads = source.readString();
			
			profile.extcredits1 = source.readString();
			profile.extcredits2 = source.readString();
			profile.extcredits3 = source.readString();
			profile.extcredits4 = source.readString();
			profile.extcredits5 = source.readString();
			profile.extcredits6 = source.readString();
			profile.extcredits7 = source.readString();
			profile.extcredits8 = source.readString();
			
			profile.nickname = source.readString();
			profile.bio = source.readString();
			
			profile.grouptitle = source.readString();
			profile.all_pm_num = source.readString();
			profile.new_pm_num = source.readString();
			profile.avatar_uc = source.readString();
			return profile;
		}
	};
}
