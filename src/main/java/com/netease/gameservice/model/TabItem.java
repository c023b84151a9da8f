/*
 * Binds a tab's tag string to its view and drawable resource id, all set once by the constructor.
 */
package com.netease.gameservice.model;

import android.view.View;

/**
 * Tab 数据类
 */
public class TabItem {
	public View tabView;
	public String tabTag;
	public int tabDrawableId;

	public TabItem(String tag, View v, int drawableId) {
		tabView = v;
		tabTag = tag;
		tabDrawableId = drawableId;
	}
}
