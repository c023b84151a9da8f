/*
 * Stand-in for Baidu Frontia (com.baidu.frontia), a push and statistics service that is not
 * to be had, not rebuilt: a plain stand-in that lets the app's code run. init needs an API
 * key; after it, getPush and getStatistics give the push and statistics stand-ins (before it,
 * null).
 */
package com.baidu.frontia;

import android.content.Context;

import com.baidu.frontia.api.FrontiaPush;
import com.baidu.frontia.api.FrontiaStatistics;

public class Frontia {
	private static FrontiaPush sPush;
	private static FrontiaStatistics sStatistics;

	public static boolean init(Context context, String apiKey) {
		if (context == null || apiKey == null || apiKey.length() == 0) {
			return false;
		}
		Context app = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
		sPush = new FrontiaPush(app, apiKey);
		sStatistics = new FrontiaStatistics(app);
		return true;
	}

	public static FrontiaPush getPush() {
		return sPush;
	}

	public static FrontiaStatistics getStatistics() {
		return sStatistics;
	}
}
