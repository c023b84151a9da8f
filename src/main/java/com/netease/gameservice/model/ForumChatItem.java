/*
 * One chat list entry built from JSON, with sixteen String fields and one int.
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

/*
 * 论坛chat的每一条
 */
public class ForumChatItem {
    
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
    public String toUid;
    public String messageFromUrl;
    public String date;
    public String time;
    /**
     * dateRange is an int here, while ForumChatDetailItem keeps daterange as a String.
     */
    public int dateRange;
    public String avatar;
    
    /**
     * Both msgtoid and touid are read, into messageToId and toUid. optInt gives 0 when daterange
     * is missing or not numeric, so a real 0 cannot be told apart from an absent value. String
     * keys that are missing become empty strings.
     */
    public ForumChatItem(JSONObject object) {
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
        this.dateRange = object.optInt("daterange");
        this.toUid = object.optString("touid");
        this.messageFromUrl = object.optString("msgfromurl");
        this.date = object.optString("date");
        this.time = object.optString("time");
        this.avatar = object.optString("avatar_msgfrom_uc");
    }
    
    public ForumChatItem() {
    }
}
