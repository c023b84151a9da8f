/*
 * Favourite record with a different key set, read from JSON into String fields named after their
 * keys.
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

public class ForumCollectItemX32 {

    public String favid;
    public String uid;
    public String id;
    public String idtype;
    public String spaceuid;
    public String title;
    public String description;
    public String dateline;
    public String icon;
    public String url;
    public String replies;
    public String avatarurl;
    public String author;
    public String authorid;

    /**
     * Thirteen keys, from favid to authorid, are copied with optString, so absent keys give empty
     * strings. A null object throws NullPointerException on the first read.
     */
    public ForumCollectItemX32(JSONObject object) {
        this.favid = object.optString("favid");
        this.uid = object.optString("uid");
        this.id = object.optString("id");
        this.idtype = object.optString("idtype");
        this.spaceuid = object.optString("spaceuid");
        this.title = object.optString("title");
        this.description = object.optString("description");
        this.dateline = object.optString("dateline");
        this.icon = object.optString("icon");
        this.url = object.optString("url");
        this.replies = object.optString("replies");
        this.author = object.optString("author");
        this.authorid = object.optString("authorid");
    }
}
