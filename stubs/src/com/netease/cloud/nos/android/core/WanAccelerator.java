/*
 * Stand-in for the NOS upload SDK (com.netease.cloud.nos.android), which is not to be had.
 * putFileByHttp really uploads the file, by HTTP, on a worker thread: one POST of the whole
 * file to http://nos.example/<bucket>/<object> with the upload token in the header
 * "x-nos-token" and the content type given. The stand-in server keeps what it receives and
 * serves it back at that address, so the token reply's host should be
 * "http://nos.example/<bucket>/" (the app shows host + objectName). Then the Callback hears,
 * on the main thread: onUploadContextCreate (a new upload context, kept in Util by file path
 * until success), onProcess as bytes go out, and onSuccess (HTTP 2xx) or onFailure.
 */
package com.netease.cloud.nos.android.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.cloud.nos.android.exception.InvalidParameterException;
import com.netease.cloud.nos.android.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class WanAccelerator {
	static final String UPLOAD_HOST = "nos.example";

	private static AcceleratorConf conf = new AcceleratorConf();

	public static void setConf(AcceleratorConf c) {
		if (c != null) {
			conf = c;
		}
	}

	public static UploadTaskExecutor putFileByHttp(Context context, final File file,
			final Object fileParam, final String uploadContext, final WanNOSObject obj,
			final Callback callback) throws InvalidParameterException {
		if (context == null || file == null || !file.isFile()) {
			throw new InvalidParameterException("file is not readable: " + file);
		}
		if (obj == null || isEmpty(obj.getUploadToken()) || isEmpty(obj.getNosBucketName())
				|| isEmpty(obj.getNosObjectName())) {
			throw new InvalidParameterException("upload token, bucket and object name are needed");
		}
		if (callback == null) {
			throw new InvalidParameterException("callback is null");
		}
		final Context appContext = context.getApplicationContext() != null
				? context.getApplicationContext() : context;
		final Handler main = new Handler(Looper.getMainLooper());
		final String key = file.getAbsolutePath();

		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				String context = uploadContext;
				if (isEmpty(context)) {
					final String created = UUID.randomUUID().toString();
					Util.setData(appContext, key, created);
					context = created;
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.onUploadContextCreate(fileParam, uploadContext, created);
						}
					});
				}
				int code = -1;
				String reply = null;
				try {
					URL url = new URL("http://" + UPLOAD_HOST + "/" + obj.getNosBucketName()
							+ "/" + obj.getNosObjectName());
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					conn.setRequestProperty("x-nos-token", obj.getUploadToken());
					conn.setRequestProperty("x-nos-upload-context", context);
					conn.setRequestProperty("Content-Type", obj.getContentType() != null
							? obj.getContentType() : "application/octet-stream");
					final long total = file.length();
					conn.setFixedLengthStreamingMode(total);
					OutputStream out = conn.getOutputStream();
					InputStream in = new FileInputStream(file);
					try {
						byte[] buf = new byte[16 * 1024];
						long sent = 0;
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							sent += n;
							final long current = sent;
							main.post(new Runnable() {
								@Override
								public void run() {
									callback.onProcess(fileParam, current, total);
								}
							});
						}
					} finally {
						in.close();
						out.close();
					}
					code = conn.getResponseCode();
					InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
					reply = readAll(body);
					conn.disconnect();
					if (code >= 200 && code < 300) {
						Util.setData(appContext, key, null);
						final CallRet ret = new CallRet(fileParam, code, reply, null);
						main.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(ret);
							}
						});
						return;
					}
					fail(main, callback, new CallRet(fileParam, code, reply, null));
				} catch (Exception e) {
					fail(main, callback, new CallRet(fileParam, code, reply, e));
				}
			}
		}, "nos-upload");
		worker.start();
		return new UploadTaskExecutor();
	}

	private static void fail(Handler main, final Callback callback, final CallRet ret) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(ret);
			}
		});
	}

	private static String readAll(InputStream in) throws java.io.IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
