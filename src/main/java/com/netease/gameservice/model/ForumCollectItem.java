/*
 * One favourite thread parsed from JSON. All twelve fields are Strings named after their keys, so
 * counts such as replies and views stay text until parsed.
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

public class ForumCollectItem {

    public String tid;
    public String fid;
    public String subject;
    public String author;
    public String authorid;
    public String replies;
    public String views;
    public String lastpost;
    public String lastposter;
    public String forumname;
    public String lastposterenc;
    public String avatar_uc;

    /**
     * This is the only constructor, so a null argument throws NullPointerException at the first
     * optString. Each missing key yields an empty string.
     */
    public ForumCollectItem(JSONObject object) {
        this.tid = object.optString("tid");
        this.fid = object.optString("fid");
        this.subject = object.optString("subject");
        this.author = object.optString("author");
        this.authorid = object.optString("authorid");
        this.replies = object.optString("replies");
        this.views = object.optString("views");
        this.lastpost = object.optString("lastpost");
        this.lastposter = object.optString("lastposter");
        this.forumname = object.optString("forumname");
        this.lastposterenc = object.optString("lastposterenc");
        this.avatar_uc = object.optString("avatar_uc");
    }
}
