/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): the microphone and the recognition
 * service are a device and a server that are not to be had, not rebuilt. What is "heard" comes
 * from the Java system property "iflytek.heard" (see SpeechRecognizer).
 * createUtility keeps the one utility; getUtility gives it (null before).
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	private static SpeechUtility sUtility;

	private final String mParams;

	private SpeechUtility(String params) {
		mParams = params;
	}

	public static synchronized SpeechUtility createUtility(Context context, String params) {
		if (sUtility == null) {
			sUtility = new SpeechUtility(params);
		}
		return sUtility;
	}

	public static SpeechUtility getUtility() {
		return sUtility;
	}

	/** The stand-in is always there. */
	public boolean checkServiceInstalled() {
		return true;
	}
}
