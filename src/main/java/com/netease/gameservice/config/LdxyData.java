/*
 * A BaseData variant whose constructor sets its own icon and app name and keeps the inherited
 * protocol address.
 */
package com.netease.gameservice.config;

public class LdxyData extends BaseData {

    public LdxyData() {
        iconName = "app_name_ldxy";
        appName = "乱斗西游论坛";
    }
}
