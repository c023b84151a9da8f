/*
 * Decides when to start DownloadService and whether to offer an upgrade dialog. It works from
 * values kept in AppDataHelper: the server's version string, update tips and APK URL, and the
 * version and time of the last automatic reminder. checkUpate records a reminder and starts the
 * service in three cases: when no reminder is stored yet, when the server version is newer than
 * the one last reminded, or when at least three days have passed. checkVersion compares the server
 * version with the installed version name and either shows the dialog or, on request, a toast.
 * Versions are compared segment by segment, by number where both segments are all digits.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.netease.gameservice.DownloadService;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.GSToast;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateUtils {
	private static final String TAG = "UpdateUtil";
	/**
	 * Shared by the static methods. Each public entry point reassigns it from its context, and the
	 * dialog's click listener reads it later.
	 */
	private static AppDataHelper mAppDataHelper;

	public static void checkUpate(Context context) {
		mAppDataHelper = AppDataHelper.getInstance(context);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final String lastShowVersion = mAppDataHelper.getString("version_show_update", "");
		final String lastShowDate = mAppDataHelper.getString("date_show_update", "");
		final String serverVersionString = mAppDataHelper.getString("version", "");
		final String nowDate = getStringDate();

		LogHelper.i(TAG, "上次提醒更新版本：" + lastShowVersion);
		LogHelper.i(TAG, "上次提醒更新时间：" + lastShowDate);
		// Cleared first, so the flag stays false unless one of the branches below decides a check
		// is due.
		mAppDataHelper.putBoolean("need_check_version", false);
		// No reminder has been recorded yet, so a check is always triggered and the current server
		// version and time are stored.
		if (lastShowVersion == null || lastShowVersion.isEmpty() || lastShowDate == null || lastShowDate.isEmpty()) {
			try {
				mAppDataHelper.putBoolean("need_check_version", true);
				Intent mServiceIntent = new Intent(context, DownloadService.class);
				context.startService(mServiceIntent);
				mAppDataHelper.putString("version_show_update", serverVersionString);
				mAppDataHelper.putString("date_show_update", nowDate);
			} catch (Exception ex) {
				// record cur version
				mAppDataHelper.putString("version_show_update", serverVersionString);
				mAppDataHelper.putString("date_show_update", nowDate);
			}
		} else {
			// A server version newer than the last reminded one triggers a check at once, however
			// recent the last reminder was.
			if (versionIsNew(serverVersionString, lastShowVersion)) {
				mAppDataHelper.putBoolean("need_check_version", true);
				Intent mServiceIntent = new Intent(context, DownloadService.class);
				context.startService(mServiceIntent);
				mAppDataHelper.putString("version_show_update", serverVersionString);
				mAppDataHelper.putString("date_show_update", nowDate);
			} else {
				try {
					// if version doesn't update, check time,if between more than 3 days
					Date date1 = dateFormat.parse(nowDate);
					Date date2 = dateFormat.parse(lastShowDate);

					// The division is done on longs before the result becomes a float, so it
					// counts whole days. For example, a gap of 71 hours gives 255600000 / 86400000
					// = 2 and no check, while 72 hours gives 3.
					float daysBetween = (date1.getTime() - date2.getTime()) / (1000 * 3600 * 24);
					if (daysBetween >= 3) {
						mAppDataHelper.putBoolean("need_check_version", true);
						Intent mServiceIntent = new Intent(context, DownloadService.class);
						context.startService(mServiceIntent);
						mAppDataHelper.putString("version_show_update", serverVersionString);
						mAppDataHelper.putString("date_show_update", nowDate);
					}

					LogHelper.i(TAG, "距离上次自动检查更新：" + daysBetween + "天");
				} catch (Exception ex) {
					// If either stored date fails to parse, the record is overwritten with the
					// current version and a freshly formatted time, so the next call can parse it.
					mAppDataHelper.putString("version_show_update", serverVersionString);
					mAppDataHelper.putString("date_show_update", nowDate);
					LogHelper.e(TAG, "fail to check update");
				}
			}
		}
	}

	/**
	 * True only when both versions are non-null and version1 is strictly greater; equal or null
	 * versions count as not new.
	 */
	public static boolean versionIsNew(final String version1, final String version2) {
		boolean isNew = false;
		if (version1 != null && version2 != null) {
			if (compareVersions(version1, version2) > 0) {
				isNew = true;
			}
		}
		return isNew;
	}

	private static int compareVersions(String v1, String v2) {
		// split takes a regex, so the dot is escaped to split on literal dots.
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			int c;
			// Digit-only segments compare by value through BigInteger, so "10" beats "9" and long
			// segments cannot overflow. Any other pair is compared as strings, so "2a" against
			// "10" is decided by character codes.
			if (a[i].matches("\\d+") && b[i].matches("\\d+")) {
				c = new BigInteger(a[i]).compareTo(new BigInteger(b[i]));
			} else {
				c = a[i].compareTo(b[i]);
			}
			if (c != 0) {
				return c;
			}
		}
		// When all shared segments are equal, the version with more segments wins. For example,
		// 1.2.1 beats 1.2, and 1.2.0 also counts as newer than 1.2.
		return a.length - b.length;
	}

	/**
	 * Uses the same pattern that checkUpate parses, so the stored reminder dates can be read back.
	 */
	public static String getStringDate() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(currentTime);
		return dateString;
	}

	/**
	 * True when the stored server version is newer than the installed version name; false when no
	 * server version is stored.
	 */
	public static boolean isNeedUpdate(Context context) {
		mAppDataHelper = AppDataHelper.getInstance(context);
		return versionIsNew(mAppDataHelper.getString("version", null), Commons.getAppVersionName(context));
	}

	/**
	 * flag only matters when no update exists: true shows a "latest version" toast, false stays
	 * silent. Nothing is shown if either version is unknown.
	 */
	public static void checkVersion(final Context context, boolean flag) {
		mAppDataHelper = AppDataHelper.getInstance(context);
		final String serverVersionString = mAppDataHelper.getString("version", null);
		final String appVersionNameString = Commons.getAppVersionName(context);
		if (serverVersionString == null || appVersionNameString == null) {
			return;
		}
		LogHelper.i(TAG, "Server Version ：" + serverVersionString);
		LogHelper.i(TAG, "Local Version ：" + appVersionNameString);
		if (versionIsNew(serverVersionString, appVersionNameString)) {
			final DialogNormal dialog = new DialogNormal(context, R.style.NoTitleDialog);
			// The stored tips mark line breaks with <br>, which become newlines for the plain-text
			// dialog.
			String updateTipsString = mAppDataHelper.getString("update_tips", "发现新版本,建议立即升级。")
					.replaceAll("<br>", "\n");
			dialog.setData("软件升级", updateTipsString, "取消", "升级");
			dialog.mContentTextView.setGravity(Gravity.LEFT);

			dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					// Cancelling stops DownloadService, which checkUpate may already have started.
					Intent mServiceIntent = new Intent(context, DownloadService.class);
					context.stopService(mServiceIntent);
					dialog.dismiss();
				}
			});

			dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					dialog.dismiss();
					try {
						// The service is started before downloadApk is called. The URL comes from
						// the stored update_apk_url, or "" if none is stored.
						Intent mServiceIntent = new Intent(context, DownloadService.class);
						context.startService(mServiceIntent);
						String downLoadUrlString = mAppDataHelper.getString("update_apk_url", "");
						DownloadService.downloadApk(downLoadUrlString, 200,
								context.getResources().getString(R.string.app_name), context.getPackageName(),
								context.getPackageName());
					} catch (Exception e) {
						LogHelper.e(TAG, e.toString());
						e.printStackTrace();
					}
				}
			});

			dialog.show();
		} else {
			if (flag) {
				GSToast bottomToast = new GSToast(context, "当前已是最新版本，么么哒", Toast.LENGTH_SHORT);
				bottomToast.show();
			}
		}
	}
}
