package com.netease.pushservice.utils;

import android.util.Log;

/***
 * @Class LogUtil
 * @function log output of the push service, filtered by a level: errors are always written,
 *           info from level 2, debug from level 3 (all).
 * 
 */
public class LogUtil {
	private static final String LOG_PREFIX = "pushservice_";

	/**
	 * With the default of 0, only errors are written until setLevel raises the level.
	 */
	private static int level = 0;

	public static String makeLogTag(Class<?> cls) {
		// For example, Event.class gives the tag "pushservice_Event".
		return LOG_PREFIX + cls.getSimpleName();
	}

	public static void setLevel(int lv) {
		level = lv;
	}

	public static void d(String tag, String msg) {
		if (level >= 3) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (level >= 3) {
			Log.d(tag, msg, tr);
		}
	}

	public static void i(String tag, String msg) {
		if (level >= 2) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		// Errors ignore the level and are always written.
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
