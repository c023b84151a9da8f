/*
 * Stand-in for the NOS upload SDK (com.netease.cloud.nos.android), which is not to be had:
 * thrown by WanAccelerator.putFileByHttp when the file or the upload fields are missing.
 */
package com.netease.cloud.nos.android.exception;

public class InvalidParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidParameterException(String msg) {
		super(msg);
	}
}
