/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): the microphone and the recognition
 * service are a device and a server that are not to be had, not rebuilt. What is "heard" comes
 * from the Java system property "iflytek.heard" (see SpeechRecognizer).
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
	void onVolumeChanged(int volume, byte[] data);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onResult(RecognizerResult results, boolean isLast);

	void onError(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
