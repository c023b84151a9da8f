/*
 * Holds a second protocol page address, on the same portal host.
 */
package com.netease.gameservice.config;

public class AppDataYxzs {
    
    public static final String PROTOCOL_URL = "http://portal.example/law_protocol.html";
    
}
