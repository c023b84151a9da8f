/*
 * Sorts the active network connection into one of five int codes: none, 2G, 3G, 4G or WiFi. Mobile
 * links are graded by their telephony subtype.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetWorkHelper {
	private static final int NETWORK_NONE = 0;
	private static final int NETWORK_2G = 1;
	private static final int NETWORK_3G = 2;
	private static final int NETWORK_4G = 3;
	private static final int NETWORK_WIFI = 4;

	/** 0 no connection, 1 2G, 2 3G, 3 4G or newer mobile, 4 WiFi (or another non-mobile link). */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated like having no active network, so the method
		// returns 0 rather than throwing.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		// Every connected type other than mobile, such as Ethernet or Bluetooth, is reported as
		// WiFi.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return NETWORK_WIFI;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NETWORK_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return NETWORK_3G;
		// Subtypes not listed above, including LTE and any unknown value, are all reported as 4G.
		default:
			return NETWORK_4G;
		}
	}
}
