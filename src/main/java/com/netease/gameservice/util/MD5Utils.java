package com.netease.gameservice.util;

import java.security.MessageDigest;

public class MD5Utils {

	/** MD5 of the string's UTF-8 bytes, as 32 lower-case hex digits; null for null input. */
	public static String generateMD5(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff turns signed bytes into 0–255, so byte -1 prints as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
