/*
 * Stand-in for the NOS upload SDK (com.netease.cloud.nos.android), which is not to be had:
 * the upload settings. The app uses the defaults only.
 */
package com.netease.cloud.nos.android.core;

public class AcceleratorConf {
	public AcceleratorConf() {
	}
}
