/*
 * Forum-section record like ForumInfo, but threads, posts and todayposts are Strings, and it has
 * no type, redirect or isInHistory.
 */
package com.netease.gameservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ForumInfoX32 implements Parcelable {

    public int fid;
    public String threads;
    public String posts;
    public String name;
    public String todayposts;
    public String description;
    public String icon;

    /**
     * Copies all seven fields. The shared Strings are immutable, so the copy and the source stay
     * independent.
     */
    public ForumInfoX32(ForumInfoX32 info) {
        this.fid = info.fid;
        this.threads = info.threads;
        this.posts = info.posts;
        this.name = info.name;
        this.todayposts = info.todayposts;
        this.description = info.description;
        this.icon = info.icon;
    }

    public ForumInfoX32() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
