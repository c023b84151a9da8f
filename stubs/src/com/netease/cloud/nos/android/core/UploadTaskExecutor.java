/*
 * Stand-in for the NOS upload SDK (com.netease.cloud.nos.android), which is not to be had:
 * the handle of a running upload that putFileByHttp returns (the app calls nothing on it).
 */
package com.netease.cloud.nos.android.core;

public class UploadTaskExecutor {
	UploadTaskExecutor() {
	}
}
