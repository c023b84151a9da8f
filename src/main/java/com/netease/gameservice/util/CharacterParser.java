package com.netease.gameservice.util;

import android.icu.text.Transliterator;

/**
 * Spells Chinese text in pinyin for matching names against typed Latin letters.
 */
public class CharacterParser {
	private static CharacterParser mInstance = null;
	private Transliterator mTransliterator;

	private CharacterParser() {
		mTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
	}

	public static synchronized CharacterParser getInstance() {
		if (mInstance == null) {
			mInstance = new CharacterParser();
		}
		return mInstance;
	}

	/**
	 * The text with each Chinese character replaced by its pinyin in lower case without tones,
	 * syllables run together ("梦幻西游" gives "menghuanxiyou"); other characters are kept.
	 */
	public String getSelling(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
				sb.append(mTransliterator.transliterate(String.valueOf(c)).trim());
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
