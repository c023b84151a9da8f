/*
 * Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service that is not to be had:
 * what a Platform reports an action's outcome to.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
