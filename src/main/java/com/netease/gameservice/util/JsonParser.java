package com.netease.gameservice.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the speech recogniser's dictation results.
 */
public class JsonParser {

	/**
	 * The text of one dictation result {"ws":[{"cw":[{"w":"..."},...]},...]}: the first (best)
	 * candidate word of each segment, joined; "" if the result cannot be read.
	 */
	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
				// Only candidate 0 of each segment is used. A segment with an empty cw list
				// throws, and the words read before it are returned.
				ret.append(candidates.getJSONObject(0).getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret.toString();
	}
}
