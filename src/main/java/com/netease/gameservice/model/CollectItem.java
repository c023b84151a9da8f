/*
 * Mutable public-field record of a collected entry, with one type constant, COLLECT_NEWS = 0.
 */
package com.netease.gameservice.model;

public class CollectItem {

    public static final int COLLECT_NEWS = 0;

    public int id, type, news_id;

    public boolean flag;
    public String game, img, title, tips, url, time;

}
