/*
 * Stand-in for the NOS upload SDK (com.netease.cloud.nos.android), which is not to be had:
 * what an upload reports to. All calls come on the main thread.
 */
package com.netease.cloud.nos.android.core;

public interface Callback {
	void onUploadContextCreate(Object fileParam, String oldUploadContext, String newUploadContext);

	void onProcess(Object fileParam, long current, long total);

	void onSuccess(CallRet ret);

	void onFailure(CallRet ret);

	void onCanceled(CallRet ret);
}
