package com.netease.gameservice.util;

/**
 * Makes Chinese text wrap evenly in a TextView by giving full-width punctuation and letters their
 * half-width (ASCII) forms.
 */
public class CharacterWidthUtils {

	/** Full-width forms (！ to ～, the ideographic space) and 【】“”‘’ become their ASCII forms. */
	public static String replaceChWithEn(String text) {
		if (text == null) {
			return null;
		}
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c >= '\uFF01' && c <= '\uFF5E') {
				chars[i] = (char) (c - 0xFEE0);
			} else if (c == '\u3000') {
				chars[i] = ' ';
			} else if (c == '【') {
				chars[i] = '[';
			} else if (c == '】') {
				chars[i] = ']';
			} else if (c == '“' || c == '”') {
				chars[i] = '"';
			} else if (c == '‘' || c == '’') {
				chars[i] = '\'';
			}
		}
		return new String(chars);
	}
}
