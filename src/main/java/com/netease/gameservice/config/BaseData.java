/*
 * Default icon name, app name and protocol address; subclass constructors overwrite the first two.
 */
package com.netease.gameservice.config;

public class BaseData {
    
    public String iconName = "icon";
    public String appName = "示例游戏论坛";
    public String protocolUrl = AppDataForum.PROTOCOL_URL;
    
}
