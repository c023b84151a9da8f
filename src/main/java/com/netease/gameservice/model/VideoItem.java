/*
 * Holds a single int image id; no other video data is stored.
 */
package com.netease.gameservice.model;

/**
 * 视频列表数据类
 */
public class VideoItem {
	public int imgId;

	public VideoItem() {

	}
}
