/*
 * Stand-in for the NOS upload SDK (com.netease.cloud.nos.android), which is not to be had:
 * what an upload needs to know about the object (token, bucket, object name, content type).
 */
package com.netease.cloud.nos.android.core;

public class WanNOSObject {
	private String uploadToken;
	private String nosBucketName;
	private String nosObjectName;
	private String contentType;

	public void setUploadToken(String uploadToken) {
		this.uploadToken = uploadToken;
	}

	public void setNosBucketName(String nosBucketName) {
		this.nosBucketName = nosBucketName;
	}

	public void setNosObjectName(String nosObjectName) {
		this.nosObjectName = nosObjectName;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	String getUploadToken() {
		return uploadToken;
	}

	String getNosBucketName() {
		return nosBucketName;
	}

	String getNosObjectName() {
		return nosObjectName;
	}

	String getContentType() {
		return contentType;
	}
}
