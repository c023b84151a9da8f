package com.netease.gameservice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * The app's memory cache of bitmaps, shared by Volley's ImageLoader and the app's own image code;
 * it holds up to an eighth of the heap.
 */
public class ImageLruCache implements ImageCache {
	private static ImageLruCache mInstance = null;
	private LruCache<String, Bitmap> mCache;

	private ImageLruCache() {
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static synchronized ImageLruCache getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ImageLruCache();
		}
		return mInstance;
	}

	@Override
	public Bitmap getBitmap(String url) {
		if (url == null) {
			return null;
		}
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			mCache.put(url, bitmap);
		}
	}

	/** Whether there was a bitmap for url. */
	public boolean removeBitmap(String url) {
		return url != null && mCache.remove(url) != null;
	}
}
