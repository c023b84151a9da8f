/*
 * Loads drawable resources through a shared in-memory bitmap cache, so repeated default images are
 * decoded once. The cache key is the MD5 of a caller key, and two fixed keys serve the default
 * forum image and the default icon.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.netease.gameservice.R;

public class ImageUtils {
	
	private static final String TAG = ImageUtils.class.getSimpleName();
	
	public static final String KEY_OF_DEFAULT_FORUM_IMAGE = "key_of_default_forum_image";
	public static final String KEY_OF_DEFAULT_ICON_IMAGE = "key_of_default_icon_image";
	
	/**
	 * On a cache miss the resource is decoded and stored under the hashed key. If decoding runs
	 * out of memory, bitmap stays null and a BitmapDrawable is still returned around it.
	 */
	public static Drawable getResourceImageWithCache(Context context, String imageKey, int resourceId){
		String keyMD5 = MD5Utils.generateMD5(imageKey);
		Bitmap bitmap = ImageLruCache
				.getInstance(context)
				.getBitmap(keyMD5);
		
		if (bitmap == null){
			try{
				bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
				ImageLruCache
					.getInstance(context)	
					.putBitmap(keyMD5, bitmap);
			}catch (OutOfMemoryError e){
				e.printStackTrace();
			}
		}
		
		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		return drawable;
	}
	
	public static Drawable getDefaultForumImage(Context context){
		return getResourceImageWithCache(context, KEY_OF_DEFAULT_FORUM_IMAGE, R.drawable.default_forum_image);
	}
	
	public static Drawable getDefaultIconImage(Context context){
		return getResourceImageWithCache(context, KEY_OF_DEFAULT_ICON_IMAGE, R.drawable.default_icon_background);
	}
}
