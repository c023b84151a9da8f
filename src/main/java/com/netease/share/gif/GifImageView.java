/*
 * Shows an image loaded from a file path, an asset or a resource on a background AsyncTask, trying
 * a GifDrawable first and falling back to a decoded Bitmap. The view holds at most one GifDrawable
 * and one load task: a new load cancels the previous task, setting another GifDrawable recycles
 * the held one, and detaching cancels the task and recycles the GIF.
 */
package com.netease.share.gif;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends ImageView {
	public enum Source {
		Local, Resource, Asset
	}

	private GifDrawable gifDrawable;
	/**
	 * The latest load; AsyncTask does not run onPostExecute once a task is cancelled, so a
	 * superseded load cannot replace a newer image.
	 */
	private AsyncTask<Object, Void, Drawable> loadTask;


	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public  boolean loadAsPath(String path) {
		return load(Source.Local, path);
	}

	public  boolean loadAsAsset(String assetPath) {
		return load(Source.Asset, assetPath);
	}

	public  boolean loadAsResource(int resourceId) {
		return load(Source.Resource, resourceId);
	}

	public void trim() {
		if (null != gifDrawable) {
			gifDrawable.onLowMemory();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {

		// Only a different GifDrawable recycles the held one; setting any other drawable keeps the
		// reference until reclaimGif runs.
		if (drawable != gifDrawable && null != gifDrawable
				&& drawable instanceof GifDrawable) {
			gifDrawable.recycle();
			gifDrawable = null;
		}

		if (drawable instanceof GifDrawable)
			this.gifDrawable = (GifDrawable) drawable;

		super.setImageDrawable(drawable);
	}


	@Override
	protected void onDetachedFromWindow() {
		// Cancels any load and recycles the GIF before detaching, so no result is posted to a
		// detached view.
		reclaimGif();
		super.onDetachedFromWindow();
	}

	/**
	 * Always returns true because decoding runs in the background; a failed decode just leaves the
	 * current drawable unchanged.
	 */
	private boolean load(Object... sourceAndResource) {
		loadGif(sourceAndResource);
		return true;
	}

	private void loadGif(Object... sourceAndResource) {
		// A PENDING task has not started, so only running or finished tasks are cancelled;
		// cancel(false) lets doInBackground finish but drops its result.
		if (null != loadTask
				&& loadTask.getStatus() != AsyncTask.Status.PENDING) {
			loadTask.cancel(false);
		}
		loadTask = getLoadTask();
		loadTask.execute(sourceAndResource);
	}

	private AsyncTask<Object, Void, Drawable> getLoadTask() {
		return new AsyncTask<Object, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(Object... params) {
				// A null GIF result, from too few parameters or an IOException, makes the same
				// parameters decode as a plain bitmap.
				Drawable drawable = loadGifDrawable(params);
				if (null == drawable) {
					drawable = loadBitmap(params);
				}
				return drawable;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				if (null != result) {
					setImageDrawable(result);
				}
				// When a result that is not a GIF is set, any earlier GifDrawable is recycled, and
				// since loadTask still points at this finished task, it is cancelled too.
				if (null != result && !(result instanceof GifDrawable))
					reclaimGif();
			}
		};
	}

	private void reclaimGif() {
		if (null != loadTask) {
			loadTask.cancel(false);
			loadTask = null;
		}
		if (null != gifDrawable) {
			gifDrawable.recycle();
			gifDrawable = null;
		}
	}

	// accept(Source.Local, path), accept(Source.Resource, resourceId) and
	// accept(Source.Asset, assetPath)
	@SuppressWarnings("resource")
	private GifDrawable loadGifDrawable(Object[] params) {
		if (params.length < 2)
			return null;

		GifDrawable drawable = null;
		try {
			Source source = (Source) params[0];
			switch (source) {
			case Local:
				drawable = new GifDrawable((String) params[1]);
				break;
			case Resource:
				drawable = new GifDrawable(getResources(),
						(Integer) params[1]);
				break;
			case Asset:
				// openFd throws an IOException for a compressed asset, which sends the load to the
				// bitmap path.
				AssetFileDescriptor assetFd = getContext().getAssets()
						.openFd((String) params[1]);
				drawable = new GifDrawable(assetFd);
				break;
			default:
				break;
			}
		} catch (IOException e) {
			drawable = null;
		}

		return drawable;
	}

	// accept(Source.Local, path), accept(Source.Resource, resourceId) and
	// accept(Source.Asset, assetPath)
	private BitmapDrawable loadBitmap(Object[] sourceAndResource) {
		if (sourceAndResource.length < 2)
			return null;

		Bitmap bmp = null;
		BitmapDrawable drawable = null;
		try {
			Source source = (Source) sourceAndResource[0];
			InputStream localStream;
			switch (source) {
			case Local:
				// BitmapFactory returns null instead of throwing when decoding fails, which leaves
				// drawable null below.
				bmp = BitmapFactory.decodeFile((String) sourceAndResource[1]);
				break;
			case Resource:
				bmp = BitmapFactory.decodeResource(this.getResources(),
						(Integer) sourceAndResource[1]);
				break;
			case Asset:
				localStream = getContext().getAssets().open(
						(String) sourceAndResource[1]);
				try {
					bmp = BitmapFactory.decodeStream(localStream);
				} finally {
					if (localStream != null) {
						localStream.close();
					}
				}
				break;
			default:
				break;
			}
		} catch (IOException e) {
			bmp = null;
		}
		if (null != bmp) {
			drawable = new BitmapDrawable(getResources(), bmp);
		}
		return drawable;
	}

}
