/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): the microphone and the recognition
 * service are a device and a server that are not to be had, not rebuilt. What is "heard" comes
 * from the Java system property "iflytek.heard" (see SpeechRecognizer).
 * Told when a recognizer or dialog is ready (ErrorCode.SUCCESS).
 */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
