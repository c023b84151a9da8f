/*
 * Carries a smaller set of member profile fields, all strings, between Android components through
 * a Parcel. The fields are set directly, then written and read back in one fixed order.
 */
package com.netease.gameservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ForumProfileX32 implements Parcelable{
	public String member_uid;
	public String member_username;
	public String groupid;
	public String ismoderator;
	public String readaccess;
	public String member_avatar;

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(member_uid);
		dest.writeString(member_username);
		dest.writeString(groupid);
		dest.writeString(ismoderator);
		// member_avatar is written before readaccess, which differs from the declaration order.
		// createFromParcel reads them in this same order, and the two must stay matched.
		dest.writeString(member_avatar);
		dest.writeString(readaccess);
	}

	public static final Parcelable.Creator<ForumProfileX32> CREATOR = new Creator<ForumProfileX32>() {
		
		@Override
		public ForumProfileX32[] newArray(int size) {
			return new ForumProfileX32[size];
		}
		
		@Override
		public ForumProfileX32 createFromParcel(Parcel source) {
			ForumProfileX32 profile = new ForumProfileX32();
			profile.member_uid = source.readString();
			profile.member_username = source.readString();
			profile.groupid = source.readString();
			profile.ismoderator = source.readString();
			profile.member_avatar = source.readString();
			profile.readaccess = source.readString();
			return profile;
		}
	};
}
