package com.netease.gameservice.util;

import android.os.Environment;

public class ExternalStorageUtils {

	/** Whether external storage (the SD card) is mounted and writable. */
	public static boolean IsSDCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
