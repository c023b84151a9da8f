/*
 * One chat message read from a JSON object. Every field is a String, so numeric values such as
 * dateline arrive as text and must be parsed before doing arithmetic.
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

/*
 * 论坛chat的每一条
 */
public class ForumChatDetailItem {

    public String pmId;
    public String messageFrom;
    public String messageFromId;
    public String messageToId;
    public String isNew;
    public String subject;
    public String dateLine;
    public String message;
    public String delStatus;
    public String related;
    public String fromAppId;
    public String date;
    public String dateRange;
    public String avatar;

    /**
     * Most keys match field names in lower case. The exceptions are msgtoid for messageToId, new
     * for isNew and avatar_msgfrom_uc for avatar. optString turns a missing key into an empty
     * string, not null.
     */
    public ForumChatDetailItem(JSONObject object) {
        this.pmId = object.optString("pmid");
        this.messageFrom = object.optString("msgfrom");
        this.messageFromId = object.optString("msgfromid");
        this.messageToId = object.optString("msgtoid");
        this.isNew = object.optString("new");
        this.subject = object.optString("subject");
        this.dateLine = object.optString("dateline");
        this.message = object.optString("message");
        this.delStatus = object.optString("delstatus");
        this.related = object.optString("related");
        this.fromAppId = object.optString("fromappid");
        this.date = object.optString("date");
        this.dateRange =  object.optString("daterange");
        this.avatar = object.optString("avatar_msgfrom_uc");
    }

    /**
     * Leaves all fourteen fields null, unlike the JSON constructor.
     */
    public ForumChatDetailItem() {
    }
}
