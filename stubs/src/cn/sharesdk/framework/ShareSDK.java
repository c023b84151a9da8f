/*
 * Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service that is not to be had,
 * not rebuilt: a plain stand-in that lets the app's code run. initSDK keeps the context.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	private static Context sContext;

	public static void initSDK(Context context) {
		if (context != null) {
			sContext = context.getApplicationContext() != null ? context.getApplicationContext()
					: context;
		}
	}

	static Context getContext() {
		return sContext;
	}
}
