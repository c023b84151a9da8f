/*
 * Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service that is not to be had,
 * not rebuilt: a sharing platform. A share reports its fields back to the listener
 * (onComplete with ACTION_SHARE and the fields); a sign-in (showUser) reports none
 * (onComplete with ACTION_USER_INFOR and no fields), since no one signs in here. The listener
 * hears on the main thread.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private final String mName;
	private final PlatformDb mDb = new PlatformDb();
	private PlatformActionListener mListener;
	private boolean mSSO = true;

	Platform(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	/** A platform is valid once a user signed in on it, which never happens here. */
	public boolean isValid() {
		return mDb.getUserId() != null;
	}

	public PlatformDb getDb() {
		return mDb;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	/**
	 * Never read in this stub; in ShareSDK, true stops sign-in through the platform's own app.
	 */
	public void SSOSetting(boolean disabled) {
		mSSO = !disabled;
	}

	public void showUser(String account) {
		complete(ACTION_USER_INFOR, new HashMap<String, Object>());
	}

	void share(HashMap<String, Object> fields) {
		complete(ACTION_SHARE, new HashMap<String, Object>(fields));
	}

	private void complete(final int action, final HashMap<String, Object> res) {
		final PlatformActionListener listener = mListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Platform.this, action, res);
			}
		});
	}
}
