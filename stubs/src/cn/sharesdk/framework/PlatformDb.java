/*
 * Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service that is not to be had:
 * what a platform knows of the signed-in user. No one signs in through the stand-in, so it
 * holds no user.
 */
package cn.sharesdk.framework;

public class PlatformDb {
	PlatformDb() {
	}

	public String getUserId() {
		return null;
	}

	public String getUserName() {
		return null;
	}
}
