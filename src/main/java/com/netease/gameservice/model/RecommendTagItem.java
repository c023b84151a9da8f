/*
 * Name and link pair for one tag inside a RecommendMenuItem.
 */
package com.netease.gameservice.model;

public class RecommendTagItem {
	public String name;
	public String url;
	
	public RecommendTagItem() {
		name = null;
		url = null;
	}
}
