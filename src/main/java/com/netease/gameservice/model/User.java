/*
 * Holds a user name and password pair given to the constructor.
 */
package com.netease.gameservice.model;

public class User {
	public String user_name;
	public String user_pwd;
	
	public User(String user_name, String user_pwd) {
		this.user_name = user_name;
		this.user_pwd = user_pwd;
	}
}
