package com.netease.gameservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import com.netease.gameservice.util.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads apks (the app's own update, recommended games) in the background, showing each
 * download's progress as a notification and offering the apk for installation when it is done.
 * Callers start the service, then call downloadApk; downloads asked for before the service has
 * been created wait for it.
 */
public class DownloadService extends Service {
	private static final String TAG = "DownloadService";
	private static final String CHANNEL_ID = "download";
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	/**
	 * The one running instance; set in onCreate and read or cleared only under the class lock.
	 * onDestroy clears it only while it still points to the instance being destroyed.
	 */
	private static DownloadService mService = null;
	/**
	 * Tasks asked for before onCreate. onCreate starts them and empties the list, under the class
	 * lock.
	 */
	private static final List<Task> mPendingTasks = new ArrayList<Task>();
	/** Notification ids of the downloads running now. */
	private static final Set<Integer> mRunningIds = new HashSet<Integer>();

	/**
	 * One download. Its id is the notification id and the PendingIntent request code, and it names
	 * the file when apkPkg is null.
	 */
	private static class Task {
		String url;
		int id;
		String title;
		String hostPkg;
		String apkPkg;
	}

	/**
	 * Downloads the apk at url, titled title in its notification, which has the id id. hostPkg is
	 * the app that asks for the install, apkPkg the package of the apk (it names the file). A
	 * second call for an id still downloading is ignored.
	 */
	public static synchronized void downloadApk(String url, int id, String title, String hostPkg, String apkPkg) {
		Task task = new Task();
		task.url = url;
		task.id = id;
		task.title = title;
		task.hostPkg = hostPkg;
		task.apkPkg = apkPkg;
		if (mService != null) {
			mService.start(task);
		} else {
			mPendingTasks.add(task);
		}
	}

	/** True when no download is running or waiting. */
	public static synchronized boolean isDone() {
		return mRunningIds.isEmpty() && mPendingTasks.isEmpty();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "下载",
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// Under the class lock, a downloadApk call made during creation either lands in the list
		// before it is drained or sees mService already set.
		synchronized (DownloadService.class) {
			mService = this;
			for (Task task : mPendingTasks) {
				start(task);
			}
			mPendingTasks.clear();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not recreate the service after killing it; the task lists are static and
		// do not outlive the process.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		synchronized (DownloadService.class) {
			if (mService == this) {
				mService = null;
			}
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Called with the class lock held. */
	private void start(final Task task) {
		// Empty URLs are dropped. add returns false for an id that is already running, which is
		// how a second call for the same id is ignored.
		if (task.url == null || task.url.length() == 0 || !mRunningIds.add(task.id)) {
			return;
		}
		new Thread("download-" + task.id) {
			@Override
			public void run() {
				File apk = download(task);
				// The id is released before the result is shown, so the same id can be downloaded
				// again at once and isDone may turn true.
				synchronized (DownloadService.class) {
					mRunningIds.remove(task.id);
				}
				if (apk != null) {
					install(task, apk);
				} else {
					showNotification(task, "下载失败", -1, null);
				}
			}
		}.start();
	}

	/** The downloaded apk, or null if the download failed. */
	private File download(Task task) {
		// This is null when external storage is unavailable; the app's internal files dir is used
		// instead.
		File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = new File(getFilesDir(), "download");
		}
		dir.mkdirs();
		File apk = new File(dir, (task.apkPkg == null ? String.valueOf(task.id) : task.apkPkg) + ".apk");
		// Data is written to "<name>.apk.part" and renamed only when complete, so the .apk name
		// never holds a partial file.
		File part = new File(dir, apk.getName() + ".part");
		HttpURLConnection conn = null;
		try {
			showNotification(task, "正在下载", 0, null);
			conn = (HttpURLConnection) new URL(task.url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogHelper.e(TAG, "HTTP " + conn.getResponseCode() + " " + task.url);
				return null;
			}
			// This is -1 when the server sends no length; the progress then stays at 0 until the
			// end.
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(part);
			byte[] buf = new byte[8192];
			long done = 0;
			int lastPercent = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				if (total > 0) {
					// Computed in long to avoid overflow, e.g. 5 MB done of 20 MB gives 25. The
					// notification is redrawn only every 5 points, about 20 times per download.
					int percent = (int) (done * 100 / total);
					if (percent >= lastPercent + 5) {
						lastPercent = percent;
						showNotification(task, "正在下载 " + percent + "%", percent, null);
					}
				}
			}
			out.close();
			in.close();
			// An older apk of the same name is removed first, since renameTo may not overwrite it.
			apk.delete();
			if (!part.renameTo(apk)) {
				return null;
			}
			return apk;
		} catch (Exception e) {
			LogHelper.e(TAG, e + " " + task.url);
			part.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Shows the finished download, and opens the installer on it. */
	private void install(Task task, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), APK_TYPE);
		intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, task.hostPkg);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// The notification is posted before the installer is opened, so it stays clickable
			// even if startActivity throws.
			showNotification(task, "下载完成，点击安装", 100, intent);
			startActivity(intent);
		} catch (Exception e) {
			// A file Uri may not be handed to another app on newer systems.
			LogHelper.e(TAG, "fail to open installer: " + e);
		}
	}

	/**
	 * Shows the download's notification: progress 0..99 while running, 100 when finished, -1 on
	 * failure; a click opens onClick if it is given.
	 */
	private void showNotification(Task task, String text, int progress, Intent onClick) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL_ID)
				: new Notification.Builder(this);
		// 0..99 gives an ongoing notification with a bar. 100 and -1 give the done icon and a
		// notification the user can clear.
		boolean running = progress >= 0 && progress < 100;
		builder.setContentTitle(task.title).setContentText(text)
				.setSmallIcon(running ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
				.setOngoing(running).setAutoCancel(!running);
		if (running) {
			builder.setProgress(100, progress, false);
		}
		if (onClick != null) {
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			// FLAG_IMMUTABLE only exists from API 23.
			if (Build.VERSION.SDK_INT >= 23) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			// The request code is the task id, so each download keeps its own PendingIntent;
			// FLAG_UPDATE_CURRENT replaces an earlier one's extras.
			builder.setContentIntent(PendingIntent.getActivity(this, task.id, onClick, flags));
		}
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(task.id, builder.build());
	}
}
