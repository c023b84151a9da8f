/*
 * Chat list entry with a different key set, read from JSON into ten Strings.
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

/*
 * 论坛chat的每一条
 */
public class ForumChatItemX32 {

    public String pmId;
    public String messageFrom;
    public String messageFromId;
    public String isNew;
    public String subject;
    public String dateLine;
    public String message;

    public String toUid;
    public String toUserName;
    public String avatar;

    /**
     * isNew comes from isnew, where ForumChatItem reads new, and tousername fills toUserName. Keys
     * that are missing become empty strings, and a null object throws NullPointerException here.
     */
    public ForumChatItemX32(JSONObject object) {
        this.pmId = object.optString("pmid");
        this.messageFrom = object.optString("msgfrom");
        this.messageFromId = object.optString("msgfromid");
        this.isNew = object.optString("isnew");
        this.subject = object.optString("subject");
        this.dateLine = object.optString("dateline");
        this.message = object.optString("message");
        
        this.toUid = object.optString("touid");
        this.toUserName = object.optString("tousername");
        this.avatar = object.optString("avatar_msgfrom_uc");
    }

    public ForumChatItemX32() {
    }
}
