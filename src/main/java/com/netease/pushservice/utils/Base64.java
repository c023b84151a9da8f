package com.netease.pushservice.utils;

/***
 * @Class Base64
 * @function Base64 text of binary data, one line without breaks; decode gives null for text
 *           that is not Base64.
 * 
 */
public class Base64 {

	public static String encode(byte[] data) {
		// NO_WRAP keeps the output on one line, with no line breaks.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String str) {
		try {
			// Malformed input gives null instead of throwing, so callers must check the result for
			// null.
			return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
