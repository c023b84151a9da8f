package com.netease.gameservice.util;

import android.util.Base64;

/**
 * Standard Base64 without line breaks.
 */
public class Base64Utils {

	/** Returns null for null input. */
	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** Returns null for null or malformed input; line breaks are ignored. */
	public static byte[] decode(String data) {
		if (data == null) {
			return null;
		}
		try {
			return Base64.decode(data, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
