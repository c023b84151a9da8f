/*
 * Smaller chat-detail record: eight Strings read from JSON.
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

/*
 * 论坛chat详情的每一条
 */
public class ForumChatDetailItemX32 {

    public String pmId;
    public String messageFrom;
    public String messageFromId;
    public String messageToId;
    public String subject;
    public String dateLine;
    public String message;
    public String avatar;

    /**
     * Unlike ForumChatDetailItem, messageToId comes from touid, not msgtoid. Absent keys give
     * empty strings, and a null object throws NullPointerException on the first read.
     */
    public ForumChatDetailItemX32(JSONObject object) {
        this.pmId = object.optString("pmid");
        this.messageFrom = object.optString("msgfrom");
        this.messageFromId = object.optString("msgfromid");
        this.messageToId = object.optString("touid");
        this.subject = object.optString("subject");
        this.dateLine = object.optString("dateline");
        this.message = object.optString("message");
        this.avatar = object.optString("avatar_msgfrom_uc");
    }

    public ForumChatDetailItemX32() {
    }
}
