package com.netease.gameservice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The app's files: camera pictures on external storage, compressed copies of pictures to upload,
 * the speech recogniser's recording, and cache clean-up.
 */
public class FileUtils {
	private static final String TAG = "FileUtils";
	private static final String ROOT_DIR = "/GameService/";
	private static final String FORUM_CAMERA_DIR = "forum_camera/";
	private static final String CHAT_CAMERA_FILE = "chat_camera/chat_camera.jpg";
	private static final String COMPRESSED_DIR = "compressed";
	/** Longest side of a compressed picture, in pixels. */
	private static final int MAX_SIDE = 1280;
	private static final int JPEG_QUALITY = 80;

	private static String getRootDir() {
		return Environment.getExternalStorageDirectory().getPath() + ROOT_DIR;
	}

	/** The file the speech recogniser records to, in the app's own files. */
	public static String getXunFeiVoiceDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		File voiceDir = new File(dir, "xunfei");
		voiceDir.mkdirs();
		return new File(voiceDir, "iat.wav").getPath();
	}

	/** The folder forum camera pictures are taken into (paths under it are the app's to delete). */
	public static String getForumCameraImageFile() {
		return getRootDir() + FORUM_CAMERA_DIR;
	}

	/** A forum camera picture named name, in getForumCameraImageFile(). */
	public static String getForumCameraImageFileWithName(String name) {
		String dir = getForumCameraImageFile();
		new File(dir).mkdirs();
		return dir + name + ".jpg";
	}

	/** The one file the chat's camera picture is taken into. */
	public static String getChatCameraImageFile() {
		File file = new File(getRootDir() + CHAT_CAMERA_FILE);
		file.getParentFile().mkdirs();
		return file.getPath();
	}

	/**
	 * A copy of the picture at path scaled to at most MAX_SIDE pixels a side, in the cache; the
	 * original path if it cannot be read as a picture.
	 */
	public static String getCompressedPath(Context context, String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		String compressed = compress(context, bitmap, new File(path).getName());
		return compressed == null ? path : compressed;
	}

	/** As getCompressedPath(Context, String), for a picked picture's content Uri; null on failure. */
	public static String getCompressedPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = sampleSize(options);
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			String name = uri.getLastPathSegment();
			return compress(context, bitmap, name == null ? String.valueOf(System.currentTimeMillis()) : new File(name).getName());
		} catch (Exception e) {
			LogHelper.e(TAG, "fail to read " + uri + ": " + e);
			return null;
		}
	}

	private static int sampleSize(BitmapFactory.Options options) {
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
			sample *= 2;
		}
		return sample;
	}

	/** Writes bitmap to the cache as PNG if name ends in .png, else as JPEG; returns its path. */
	private static String compress(Context context, Bitmap bitmap, String name) {
		if (bitmap == null) {
			return null;
		}
		boolean png = name.toLowerCase().endsWith(".png");
		if (!png && !name.toLowerCase().endsWith(".jpg") && !name.toLowerCase().endsWith(".jpeg")) {
			name = name + ".jpg";
		}
		int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longSide > MAX_SIDE) {
			float scale = (float) MAX_SIDE / longSide;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		File dir = new File(context.getCacheDir(), COMPRESSED_DIR);
		dir.mkdirs();
		File file = new File(dir, name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			out.close();
			return file.getPath();
		} catch (Exception e) {
			LogHelper.e(TAG, "fail to write " + file + ": " + e);
			return null;
		} finally {
			bitmap.recycle();
		}
	}

	public static void delete(String path) {
		if (path != null) {
			delete(new File(path));
		}
	}

	/** Deletes the file, or the folder with everything in it. */
	public static void delete(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Size of everything in the folder, in MB to two decimals. */
	public static double getFolderSizeMB(File folder) {
		return Math.round(getSize(folder) * 100.0 / (1024 * 1024)) / 100.0;
	}

	private static long getSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += getSize(child);
		}
		return size;
	}
}
