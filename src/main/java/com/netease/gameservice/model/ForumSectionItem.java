/*
 * Plain id and name pair with no logic. Both start null.
 */
package com.netease.gameservice.model;

public class ForumSectionItem {
	public String id;
	public String name;
}
