/*
 * Part of the iFlytek speech stand-in (com.iflytek.cloud), not of the SDK's own interface:
 * what the stand-in "hears". The text is the Java system property "iflytek.heard" (e.g.
 * -Diflytek.heard=hello); it is handed on as one final dictation result in the SDK's JSON form
 * {"sn":1,"ls":true,"bg":0,"ed":0,"ws":[{"bg":0,"cw":[{"sc":0,"w":"<text>"}]}]}.
 * When the property is unset or empty, nothing was heard: a SpeechError (10118) instead.
 */
package com.iflytek.cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInHearing {
	public static final String PROPERTY = "iflytek.heard";
	static final int ERROR_NO_SPEECH = 10118;

	private StandInHearing() {
	}

	/** The heard text, or null when nothing is heard. */
	public static String heard() {
		String text = System.getProperty(PROPERTY);
		return text == null || text.length() == 0 ? null : text;
	}

	public static RecognizerResult result(String text) {
		try {
			JSONObject word = new JSONObject();
			word.put("sc", 0);
			word.put("w", text);
			JSONObject ws = new JSONObject();
			ws.put("bg", 0);
			ws.put("cw", new JSONArray().put(word));
			JSONObject result = new JSONObject();
			result.put("sn", 1);
			result.put("ls", true);
			result.put("bg", 0);
			result.put("ed", 0);
			result.put("ws", new JSONArray().put(ws));
			return new RecognizerResult(result.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static SpeechError noSpeech() {
		return new SpeechError(ERROR_NO_SPEECH, "No speech heard (system property "
				+ PROPERTY + " is empty)");
	}
}
