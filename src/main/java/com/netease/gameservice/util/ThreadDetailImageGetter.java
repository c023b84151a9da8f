/*
 * Supplies drawables for the images in forum post HTML shown in a TextView. getDrawable returns a
 * URLDrawable placeholder at once: emoticon GIFs come from bundled assets, while other sources are
 * rewritten to a thumbnail or full-size URL and fetched by an ImageGetterAsyncTask. The task
 * retries once, fits the bitmap to the TextView width, swaps it into the placeholder and resets
 * the TextView's text so the layout picks up the new size. The TextView and each placeholder are
 * held weakly, so a pending task does not keep them alive.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class ThreadDetailImageGetter implements Html.ImageGetter {
	public static final String TAG = ThreadDetailImageGetter.class
			.getSimpleName();
	Context mContext;
	WeakReference<TextView> mTextViewReference;
	/**
	 * Width in pixels that loaded images are capped at, and the side of the square placeholder
	 * used for non-emoticon images.
	 */
	int mTextViewWidth = 0;

	public ThreadDetailImageGetter(Context context, TextView textView,
			int textViewWidth) {
		mContext = context.getApplicationContext();
		mTextViewReference = new WeakReference<TextView>(textView);
		mTextViewWidth = textViewWidth;
	}

	@Override
	public Drawable getDrawable(String source) {
        LogHelper.i(TAG, source);
		Drawable drawable = null;
		// 这两种图片不显示，返回一个空的Drawable
		if (source.contains("attachimg.gif") || source.contains("back.gif")) {
			// A zero-sized drawable takes no room in the text, so these images drop out of the
			// layout.
			drawable = new BitmapDrawable(mContext.getResources());
			Rect rect = new Rect(0, 0, 0, 0);
			drawable.setBounds(rect);
			return drawable;
		}
		boolean isEmotion = false;
		// Any source containing .gif counts as an emoticon and gets the small 35dp placeholder.
		if (source.contains(".gif")) {
			isEmotion = true;
		}

		URLDrawable urlDrawable = new URLDrawable(mContext, isEmotion);
		drawable = urlDrawable;

		Bitmap bitmap = null;
		int location = source.lastIndexOf("/");
		if (location >= 0 && source.contains(".gif")
				&& source.contains("/image")) {
			// Maps an emoticon URL to a bundled PNG, for example .../image/smile.gif becomes
			// emoticon/default/smile.png.
			String filename = source.substring(location + 1).replace("gif",
					"png");
			String emoticonfile = "emoticon/default/" + filename;
			bitmap = Commons.getAssetsImageWithCache(mContext, emoticonfile);
		}

		if (bitmap != null) {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
			bitmapDrawable.setBounds(getLittleImageBounds(mContext));
			urlDrawable.drawable = bitmapDrawable;
		} else {
			if (source.startsWith("/")) {
				source = "http://" + ForumHelper.getHost(mContext) + source;
			}
            // The forum_image_types setting, default 1, picks the size: 2 always asks for the full
            // image (dropping .thumb.jpg or scaling nosdn URLs with 262144), 3 always asks for the
            // small one (65536, or appending .thumb.jpg), and any other value decides by whether
            // NetWorkHelper reports network type 4.
            int type = AppDataHelper.getInstance(mContext).getInt("forum_image_types", 1);
            if (type == 2) {
                if (source.endsWith(".thumb.jpg")) {
                    source = source.replace(".thumb.jpg", "");
                } else if (source.contains("nosdn")) {
                    source = Commons.convertToScaledImgUrl(source, 262144);
                }
            } else if (type == 3) {
                if (source.contains("nosdn")) {
                    source = Commons.convertToScaledImgUrl(source, 65536);
                } else if (!source.endsWith(".thumb.jpg")) {
                    source = source + ".thumb.jpg";
                }
            } else {
                if (NetWorkHelper.getNetworkType(mContext) == 4) {
                    if (source.endsWith(".thumb.jpg")) {
                        source = source.replace(".thumb.jpg", "");
                    } else if (source.contains("nosdn")) {
                        source = Commons.convertToScaledImgUrl(source, 262144);
                    }
                } else {
                    if (source.contains("nosdn")) {
                        source = Commons.convertToScaledImgUrl(source, 65536);
                    } else if (!source.endsWith(".thumb.jpg")) {
                        source = source + ".thumb.jpg";
                    }
                }
            }
			// The placeholder is returned before the task runs, so the text first lays out with
			// the default bounds and is laid out again in onPostExecute.
			new ImageGetterAsyncTask(source, urlDrawable, isEmotion)
					.execute();
		}

		return drawable;
	}

	public Rect getLittleImageBounds(Context context) {
		int width = Commons.converDpToPx(context, 35);
		int height = Commons.converDpToPx(context, 35);
		Rect b = new Rect(0, 0, width, height);
		return b;
	}

	public Rect getBigImageBounds(Context context) {
		int height = mTextViewWidth;
		Rect b = new Rect(0, 0, mTextViewWidth, height);
		return b;
	}

	/**
	 * Draws whatever drawable it wraps, so swapping the inner drawable replaces the image in place
	 * while the text keeps the same span.
	 */
	public class URLDrawable extends BitmapDrawable {
		protected Drawable drawable;

		public URLDrawable(Context context, boolean isEmotion) {
            Rect rect = null;
            if (isEmotion) {
                rect = getLittleImageBounds(context);
                drawable = ImageUtils.getDefaultIconImage(context);
            } else {
                rect = getBigImageBounds(context);
                drawable = ImageUtils.getDefaultForumImage(context);
            }
			setBounds(rect);
			drawable.setBounds(rect);
		}

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null) {
				drawable.draw(canvas);
			}
		}
	}

	public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
		WeakReference<URLDrawable> mURLDrawableReference;
		String mUrl;

		public ImageGetterAsyncTask(String url, URLDrawable urlDrawable, boolean isEmotion) {
			mURLDrawableReference = new WeakReference<URLDrawable>(urlDrawable);
			mUrl = new String(url);
		}

		@Override
		protected Drawable doInBackground(String... params) {

			Bitmap bitmap = Commons.getNetworkImageWithCache(mContext, mUrl);

            //如果加载失败，换一种尺寸的地址再试一次
            if (bitmap == null) {
                // The retry rewrites nosdn URLs with 65536; other URLs gain .thumb.jpg, or lose it
                // if they already end with it. There is only one retry.
                if (mUrl.contains("nosdn")) {
                    mUrl = Commons.convertToScaledImgUrl(mUrl, 65536);
                } else if (!mUrl.endsWith(".thumb.jpg")) {
                    mUrl = mUrl + ".thumb.jpg";
                } else {
                    mUrl = mUrl.replace(".thumb.jpg", "");
                }
                bitmap = Commons.getNetworkImageWithCache(mContext, mUrl);
            }

			Drawable drawable = null;
			Rect rect = null;
			if (bitmap != null) {
				drawable = new BitmapDrawable(mContext.getResources(), bitmap);
				int w = drawable.getIntrinsicWidth();
				int h = drawable.getIntrinsicHeight();
				LogHelper.i(TAG, mUrl + "--" + w + "--" + h);
				if (h <= 0 || w <= 0) {
					rect = getBigImageBounds(mContext);
				} else {
					// Wider images shrink to the TextView width and keep their aspect ratio, so
					// with width 600 a 1200x800 bitmap gets 600x400. Narrower images keep their
					// natural size.
					if (mTextViewWidth < w) {
						rect = new Rect(0, 0, mTextViewWidth, mTextViewWidth * h
								/ w);
					} else {
						rect = new Rect(0, 0, w, h);
					}
				}

                //set the new bounds on the URLDrawable too, so the span takes the loaded image's size
                if (mURLDrawableReference.get() != null) {
                    mURLDrawableReference.get().setBounds(rect);
                }
                drawable.setBounds(rect);

			}
			return drawable;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			if (result != null) {
				if (mURLDrawableReference.get() != null) {
					mURLDrawableReference.get().drawable = result;
				}

				// Setting the same text again makes the TextView lay out its spans anew, so the
				// new bounds and image appear; this is skipped once the view has been collected.
				if (mTextViewReference.get() != null) {
					mTextViewReference.get().setText(mTextViewReference.get().getText());
				}
			}
		}
	}

}
