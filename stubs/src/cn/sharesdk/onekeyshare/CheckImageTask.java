/*
 * Stand-in for the one-key share's image check (cn.sharesdk.onekeyshare), from a sign-in and
 * sharing service that is not to be had. In the background it checks the picture: a local
 * file that exists, or an http(s) address that answers 200. A good picture goes into the
 * share; then the share is shown (without a picture if the check failed).
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckImageTask extends AsyncTask<Void, Void, Boolean> {
	private final String mPic;
	private final OnekeyShare mShare;
	private final Context mContext;

	public CheckImageTask(String pic, OnekeyShare share, Context context) {
		mPic = pic;
		mShare = share;
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (mPic == null || mPic.length() == 0) {
			return false;
		}
		if (!mPic.startsWith("http://") && !mPic.startsWith("https://")) {
			return new File(mPic).isFile();
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mPic).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (ok) {
			if (mPic.startsWith("http://") || mPic.startsWith("https://")) {
				mShare.setImageUrl(mPic);
			} else {
				mShare.setImagePath(mPic);
			}
		}
		mShare.show(mContext);
	}
}
