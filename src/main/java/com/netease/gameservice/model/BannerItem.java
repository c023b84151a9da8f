/*
 * Mutable holder for one banner's text, image URL, image int, link and id.
 */
package com.netease.gameservice.model;

public class BannerItem {

    public String info;
    public String imgUrl;
    public String url;
    public int imgId;
    public int id;
}
