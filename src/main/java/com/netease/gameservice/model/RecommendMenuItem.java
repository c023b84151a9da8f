/*
 * Groups a menu's name and image with its list of tags; the constructor gives the list an empty
 * ArrayList.
 */
package com.netease.gameservice.model;

import java.util.ArrayList;
import java.util.List;

public class RecommendMenuItem {
	public List<RecommendTagItem> tagList;
	public String menuName;
	public String imageUrl;
	
	public RecommendMenuItem() {
		tagList = new ArrayList<RecommendTagItem>();
		menuName = null;
		imageUrl = null;
	}
}
