/*
 * Plain holder with public fields and no logic. Every field starts at null or 0 until other code
 * sets it.
 */
package com.netease.gameservice.model;

public class ForumNativeItem {
	public int gameId;
	public int gameFid;
	public String host; 
	public String cookiePre;
	public String avatarFlag;
	public String binType;
	public ForumNativeItem(){}
}
