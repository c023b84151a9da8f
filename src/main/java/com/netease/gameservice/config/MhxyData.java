/*
 * Another BaseData variant that overwrites icon and app name and keeps the forum protocol address.
 */
package com.netease.gameservice.config;

public class MhxyData extends BaseData {

    public MhxyData() {
        iconName = "app_name_mhxy";
        appName = "梦幻西游论坛";
    }
}
