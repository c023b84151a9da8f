/*
 * Holds the forum build's protocol page address on the portal host.
 */
package com.netease.gameservice.config;

public class AppDataForum {

    public static final String PROTOCOL_URL = "http://portal.example/law_protocol_forum.html";

}
