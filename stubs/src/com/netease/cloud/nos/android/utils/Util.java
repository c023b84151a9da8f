/*
 * Stand-in for the NOS upload SDK (com.netease.cloud.nos.android), which is not to be had:
 * the SDK's store of upload contexts, by file path. WanAccelerator keeps a file's context
 * here while its upload runs and removes it when the upload succeeds.
 */
package com.netease.cloud.nos.android.utils;

import android.content.Context;

public class Util {
	private static final String PREFS = "nos_upload_context";

	public static String getData(Context context, String key) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void setData(Context context, String key, String value) {
		if (value == null) {
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key).commit();
		} else {
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
		}
	}
}
