/*
 * Comment record, either filled from one JSON object or left empty by the no-arg constructor.
 */
package com.netease.gameservice.model;

import org.json.JSONObject;

public class CommentItem {

    public int id;
    public String avatarUrl;
    public String nickname;
    public String time;
    public String content;
    
    /**
     * head_img fills avatarUrl and msg fills content. A missing key gives 0 for id and an empty
     * string for the others.
     */
    public CommentItem(JSONObject object) {
        this.id = object.optInt("id");
        this.avatarUrl = object.optString("head_img");
        this.nickname = object.optString("nickname");
        this.time = object.optString("time");
        this.content = object.optString("msg");
    }
    
    public CommentItem() {
        
    }
}
