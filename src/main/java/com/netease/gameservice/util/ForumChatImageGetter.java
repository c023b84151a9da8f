/*
 * Supplies drawables for img tags when HTML chat text is turned into spans, returning a 25dp
 * square placeholder at once. Emoticon GIF URLs are matched to PNGs in the app assets and shown
 * immediately; anything else is downloaded on an AsyncTask, which swaps the placeholder's inner
 * drawable and resets the TextView's text so it redraws.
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

import com.netease.gameservice.R;

import java.lang.ref.WeakReference;

public class ForumChatImageGetter implements Html.ImageGetter {
    Context mContext;
    /**
     * Held weakly so a pending download does not keep a closed view alive; the task checks it
     * before refreshing.
     */
    WeakReference<TextView> mTextViewReference;

    public ForumChatImageGetter(Context context, TextView textView) {
        mContext = context.getApplicationContext();
        mTextViewReference = new WeakReference<>(textView);
    }

    @Override
    public Drawable getDrawable(String url) {
        URLDrawable urlDrawable = new URLDrawable(mContext);
        //获取图片的id名
        //内置表情特殊处理
        Bitmap defaultBitmap = null;
        int index = url.lastIndexOf("/");
        if (index >= 0 && url.contains(".gif")) {
            String imageName = url.substring(index + 1).replace("gif","png");
            imageName = "emoticon/default/" + imageName;
            defaultBitmap = Commons.getAssetsImageWithCache(mContext, imageName);
        }

        if (defaultBitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(defaultBitmap);
            Rect bounds = getDefaultImageBounds(mContext);
            drawable.setBounds(bounds);
            urlDrawable.drawable = drawable;
        } else {
            new ImageGetterAsyncTask(urlDrawable).execute(url);//用于加载网络图片
        }
        return urlDrawable;
    }

    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable>{
        WeakReference<URLDrawable> mUrlDrawbleReference;
        public ImageGetterAsyncTask(URLDrawable urlDrawable) {
            this.mUrlDrawbleReference = new WeakReference<>(urlDrawable);
        }

        @Override
        protected Drawable doInBackground(String... params) {
            Bitmap bitmap = null;
            String url = params[0];

            // Downloads through Commons.getNetworkImageWithCache and sizes the result to the same
            // 25dp square as the placeholder; the returned drawable is never null, so
            // onPostExecute always swaps it in.
            bitmap = Commons.getNetworkImageWithCache(mContext, url);

            BitmapDrawable bitmapDrawable  = new BitmapDrawable(bitmap);
            Rect bounds = getDefaultImageBounds(mContext);
            bitmapDrawable.setBounds(bounds);
            return bitmapDrawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                if (this.mUrlDrawbleReference.get() != null) {
                    this.mUrlDrawbleReference.get().drawable = result;
                }

                if (mTextViewReference.get() != null) {
                    // Setting the same text again makes the TextView lay out and draw its spans
                    // anew, picking up the swapped drawable.
                    mTextViewReference.get().setText(mTextViewReference.get().getText());
                }
            }
        }

    }

    /**
     * Wrapper whose inner drawable can be replaced after Html has placed it; it starts with the
     * default_img_background resource and draw paints whatever the field holds at that moment.
     */
    public class URLDrawable extends BitmapDrawable {
        protected Drawable drawable;
        public URLDrawable(Context context) {
            setBounds(getDefaultImageBounds(context));
            drawable = context.getResources().getDrawable(R.drawable.default_img_background);
            drawable.setBounds(getDefaultImageBounds(context));
        }

        @Override
        public void draw(Canvas canvas) {
            // override the draw to facilitate refresh function later
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    /**
     * Width and height are both 25dp converted to pixels by Commons.converDpToPx.
     */
    public Rect getDefaultImageBounds(Context context) {
        int width = Commons.converDpToPx(context, 25);
        int height = Commons.converDpToPx(context, 25);
        Rect defaultBounds = new Rect(0, 0, width, height);
        return defaultBounds;
    }
}
