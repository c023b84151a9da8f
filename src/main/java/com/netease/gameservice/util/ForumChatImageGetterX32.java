/*
 * Image getter for forum chat HTML that fits network images to a given text view width while
 * keeping their aspect ratio. Each call returns a placeholder at once: GIF URLs get a 25dp square,
 * others a square as wide as the view. Emoticon GIFs under an /image path come from assets; other
 * URLs are made absolute, rewritten to a full-size or reduced variant by a stored setting or the
 * network type, then downloaded on an AsyncTask that retries the other variant once before
 * swapping the drawable in and refreshing the view.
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

public class ForumChatImageGetterX32 implements Html.ImageGetter {
    public static final String TAG = ForumChatImageGetterX32.class.getSimpleName();
    /**
     * Width in pixels that big images are scaled to; at 0 they get empty bounds.
     */
    int mTextViewWidth = 0;
    Context mContext;
    WeakReference<TextView> mTextViewReference;

    public ForumChatImageGetterX32(Context context, TextView textView, int with) {
        mContext = context.getApplicationContext();
        mTextViewReference = new WeakReference<>(textView);
        mTextViewWidth = with;
    }

    @Override
    public Drawable getDrawable(String url) {
        LogHelper.i(TAG, url);
        Bitmap defaultBitmap = null;

        boolean isLittleBouns = false;
        // Any URL containing .gif is treated as small, whether or not it is later found in assets.
        if (url.contains(".gif")) {
            isLittleBouns = true;
        }
        URLDrawable urlDrawable = new URLDrawable(mContext, isLittleBouns);
        //获取图片的id名

        //内置表情特殊处理
        int index = url.lastIndexOf("/");
        if (index >= 0 && url.contains(".gif") && url.contains("/image")) {
            String imageName = url.substring(index + 1).replace("gif","png");
            imageName = "emoticon/default/" + imageName;
            defaultBitmap = Commons.getAssetsImageWithCache(mContext, imageName);
        }

        if (defaultBitmap != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), defaultBitmap);
            Rect bounds = getLittleImageBounds(mContext);
            bitmapDrawable.setBounds(bounds);
            urlDrawable.drawable = bitmapDrawable;
        } else {
            if (url.startsWith("/")) {
                url = "http://" + ForumHelper.getHost(mContext) + url;

            }

            // Setting forum_image_types picks the variant, defaulting to 1: 2 asks for full size
            // (strip .thumb.jpg, or scale nosdn URLs with 262144), 3 for reduced size (scale nosdn
            // URLs with 65536, or append .thumb.jpg); any other value uses the full-size rule only
            // when getNetworkType returns 4.
            int loadType = AppDataHelper.getInstance(mContext).getInt("forum_image_types", 1);
            if (loadType == 2) {
                if (url.endsWith(".thumb.jpg")) {
                    url = url.replace(".thumb.jpg", "");
                } else if (url.contains("nosdn")) {
                    url = Commons.convertToScaledImgUrl(url, 262144);
                }
            } else if (loadType == 3) {
                if (url.contains("nosdn")) {
                    url = Commons.convertToScaledImgUrl(url, 65536);
                } else if (!url.endsWith(".thumb.jpg")) {
                    url += ".thumb.jpg";
                }
            } else if (NetWorkHelper.getNetworkType(mContext) == 4) {
                if (url.endsWith(".thumb.jpg")) {
                    url = url.replace(".thumb.jpg", "");
                } else if (url.contains("nosdn")) {
                    url = Commons.convertToScaledImgUrl(url, 262144);
                }
            } else {
                if (url.contains("nosdn")) {
                    url = Commons.convertToScaledImgUrl(url, 65536);
                } else if (!url.endsWith(".thumb.jpg")) {
                    url += ".thumb.jpg";
                }
            }

            // The rewritten URL goes in the constructor; execute gets no arguments and
            // doInBackground ignores its params.
            new ImageGetterAsyncTask(url, urlDrawable, isLittleBouns).execute();//用于加载网络图片
        }
        return urlDrawable;
    }

    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable>{
        WeakReference<URLDrawable> mURLDrawableReference;
        String mUrl;
        boolean mIsLittleBouns;

        public ImageGetterAsyncTask(String url, URLDrawable urlDrawable, boolean isLittleBouns) {
            mURLDrawableReference = new WeakReference<>(urlDrawable);
            mUrl = new String(url);
            mIsLittleBouns = isLittleBouns;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            Bitmap bitmap = Commons.getNetworkImageWithCache(mContext, mUrl);

            if (bitmap == null) {
                if (mUrl.contains("nosdn")) {
                    mUrl = Commons.convertToScaledImgUrl(mUrl, 65536);
                } else if (!mUrl.endsWith(".thumb.jpg")) {
                    mUrl += ".thumb.jpg";
                } else {
                    mUrl = mUrl.replace(".thumb.jpg", "");
                }

                bitmap = Commons.getNetworkImageWithCache(mContext, mUrl);
            }

            BitmapDrawable bitmapDrawable  = null;

            // Returning null leaves the placeholder in place, since onPostExecute ignores null.
            if (bitmap == null) {
                bitmapDrawable = null;
            } else {
                bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);

                if (mIsLittleBouns) {
                    bitmapDrawable.setBounds(getLittleImageBounds(mContext));
                } else {
                    int bitmapWidth = bitmapDrawable.getIntrinsicWidth();
                    int bitmapHeight = bitmapDrawable.getIntrinsicHeight();

                    LogHelper.i(TAG, mUrl + "--" + bitmapWidth + "--" + bitmapHeight);

                    Rect bounds;
                    // Scales to the view width with integer division, e.g. width 600 and a 400x300
                    // bitmap give 600x450; a non-positive intrinsic size falls back to a square as
                    // wide as the view.
                    if ( bitmapHeight > 0 && bitmapWidth > 0) {
                        bounds = new Rect(0, 0, mTextViewWidth, (mTextViewWidth * bitmapHeight) / bitmapWidth);
                    } else {
                        bounds = getBigImageBounds(mContext);
                    }
                    // The outer drawable's bounds are what the text layout reserves for the span,
                    // so they are resized to match the loaded image.
                    if (mURLDrawableReference.get() != null) {
                        mURLDrawableReference.get().setBounds(bounds);
                    }
                    bitmapDrawable.setBounds(bounds);
                }
            }

            return bitmapDrawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                if (this.mURLDrawableReference.get() != null) {
                    this.mURLDrawableReference.get().drawable = result;
                }

                if (mTextViewReference.get() != null) {
                    mTextViewReference.get().setText(mTextViewReference.get().getText());
                }
            }
        }
    }

    public class URLDrawable extends BitmapDrawable {
        protected Drawable drawable;
        /**
         * Small images use ImageUtils' default icon in 25dp bounds; big ones use its default forum
         * image in a square as wide as the view.
         */
        public URLDrawable(Context context,boolean isLittleBouns) {
            Rect bounds = null;
            if (isLittleBouns) {
                bounds = getLittleImageBounds(context);
                drawable =  ImageUtils.getDefaultIconImage(context);
            } else {
                bounds = getBigImageBounds(context);
                drawable = ImageUtils.getDefaultForumImage(context);
            }

            setBounds(bounds);
            drawable.setBounds(bounds);
        }

        @Override
        public void draw(Canvas canvas) {
            // override the draw to facilitate refresh function later
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    public Rect getLittleImageBounds(Context context) {
        int width = Commons.converDpToPx(context, 25);
        int height = Commons.converDpToPx(context, 25);
        Rect defaultBounds = new Rect(0, 0, width, height);
        return defaultBounds;
    }

    public Rect getBigImageBounds(Context context) {
        // Square side is mTextViewWidth, used both for placeholders and when a bitmap reports no
        // size.
        Rect defaultBounds = new Rect(0, 0, mTextViewWidth, mTextViewWidth);
        return defaultBounds;
    }
}
