/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): the microphone and the recognition
 * service are a device and a server that are not to be had, not rebuilt. What is "heard" comes
 * from the Java system property "iflytek.heard" (see SpeechRecognizer).
 * startListening answers ErrorCode.SUCCESS and then, on the main thread: onBeginOfSpeech,
 * onEndOfSpeech, and onResult with the heard text (isLast true), or onError when the
 * property is empty. The parameters set are kept but change nothing.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, String> mParams = new HashMap<String, String>();
	private Runnable mPending;

	private SpeechRecognizer() {
	}

	public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (listener != null) {
			recognizer.mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(ErrorCode.SUCCESS);
				}
			});
		}
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		if (key == null) {
			return false;
		}
		mParams.put(key, value);
		return true;
	}

	public int startListening(final RecognizerListener listener) {
		cancel();
		if (listener == null) {
			return ErrorCode.SUCCESS;
		}
		final String text = StandInHearing.heard();
		mPending = new Runnable() {
			@Override
			public void run() {
				mPending = null;
				listener.onBeginOfSpeech();
				listener.onEndOfSpeech();
				if (text != null) {
					listener.onResult(StandInHearing.result(text), true);
				} else {
					listener.onError(StandInHearing.noSpeech());
				}
			}
		};
		mHandler.post(mPending);
		return ErrorCode.SUCCESS;
	}

	public void cancel() {
		if (mPending != null) {
			mHandler.removeCallbacks(mPending);
			mPending = null;
		}
	}

	public boolean destroy() {
		cancel();
		return true;
	}
}
