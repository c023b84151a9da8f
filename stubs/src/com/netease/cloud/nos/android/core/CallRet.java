/*
 * Stand-in for the NOS upload SDK (com.netease.cloud.nos.android), which is not to be had:
 * the outcome of an upload handed to the Callback (the app reads none of it).
 */
package com.netease.cloud.nos.android.core;

public class CallRet {
	private final Object fileParam;
	private final int httpCode;
	private final String response;
	private final Exception exception;

	CallRet(Object fileParam, int httpCode, String response, Exception exception) {
		this.fileParam = fileParam;
		this.httpCode = httpCode;
		this.response = response;
		this.exception = exception;
	}

	@Override
	public String toString() {
		return "CallRet[" + fileParam + ", http " + httpCode + ", " + response
				+ (exception == null ? "" : ", " + exception) + "]";
	}
}
