package com.netease.gameservice.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the application's default shared preferences.
 */
public class AppDataHelper {
	private static AppDataHelper mInstance = null;
	private Context mContext;
	private SharedPreferences mPreferences;

	private AppDataHelper(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** One helper per application (a new application object, as in tests, gets a new one). */
	public static synchronized AppDataHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (mInstance == null || mInstance.mContext != appContext) {
			mInstance = new AppDataHelper(appContext);
		}
		return mInstance;
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return mPreferences.getLong(key, defValue);
	}

	public void putString(String key, String value) {
		mPreferences.edit().putString(key, value).apply();
	}

	public void putBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).apply();
	}

	public void putInt(String key, int value) {
		mPreferences.edit().putInt(key, value).apply();
	}

	public void putLong(String key, long value) {
		mPreferences.edit().putLong(key, value).apply();
	}

	/** Stores the login result: the token as loginToken, the session id and the account. */
	public void put(String token, String sid, String account) {
		mPreferences.edit().putString("loginToken", token).putString("sid", sid).putString("account", account)
				.apply();
	}
}
