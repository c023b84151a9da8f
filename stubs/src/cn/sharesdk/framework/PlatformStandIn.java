/*
 * Part of the ShareSDK stand-in (cn.sharesdk), not of ShareSDK's own interface: lets the
 * one-key share stand-in make a Platform and share on it.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformStandIn {
	private PlatformStandIn() {
	}

	public static Platform create(String name) {
		return new Platform(name);
	}

	public static void share(Platform platform, HashMap<String, Object> fields) {
		platform.share(fields);
	}
}
