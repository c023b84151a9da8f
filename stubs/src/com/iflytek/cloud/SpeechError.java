/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): the microphone and the recognition
 * service are a device and a server that are not to be had, not rebuilt. What is "heard" comes
 * from the Java system property "iflytek.heard" (see SpeechRecognizer).
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;
	private final String mDescription;

	public SpeechError(int errorCode, String description) {
		super(description);
		mErrorCode = errorCode;
		mDescription = description;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getPlainDescription(boolean withCode) {
		return withCode ? mDescription + " (error code " + mErrorCode + ")" : mDescription;
	}
}
