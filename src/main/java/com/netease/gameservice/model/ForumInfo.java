/*
 * Mutable description of one forum section, declared Parcelable and copyable through its copy
 * constructor.
 */
package com.netease.gameservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ForumInfo implements Parcelable {
    
    public int fid;
    public int todayposts;
    public int posts;
    public String type;
    public String description;
    /**
     * Starts false. The no-arg constructor leaves the ints at 0 and the Strings null.
     */
    public boolean isInHistory = false;
    
    public String name;
    public String redirect;
    public String threads;
    public String icon;
    
    /**
     * Copies all ten fields one by one. The Strings are shared, which is harmless because they are
     * immutable, and later field changes on either object do not affect the other.
     */
    public ForumInfo(ForumInfo mInfo) {
        this.fid = mInfo.fid;
        this.name = mInfo.name;
        this.posts = mInfo.posts;
        this.todayposts = mInfo.todayposts;
        this.isInHistory = mInfo.isInHistory;
        this.type = mInfo.type;
        this.redirect = mInfo.redirect;
        this.threads = mInfo.threads;
        this.description = mInfo.description;
        this.icon = mInfo.icon;
    }
    
    public ForumInfo() {
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that no file descriptors are flattened into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // 不写入任何数据
    }
}
