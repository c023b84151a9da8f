/*
 * ImageView that loads a sticker thumbnail off the UI thread. loadImage skips work when the
 * id/name key matches the last load. Otherwise an AsyncTask gets the bitmap from StickerManager in
 * the background and sets it on the UI thread. Each replaced BitmapDrawable has its bitmap
 * recycled, so bitmaps shown here must not be shared elsewhere. On detach it cancels the task,
 * clears the image and resets the key, so a later attach loads again.
 */
package com.netease.share.sticker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.netease.share.sticker.model.StickerManager;

public class StickerThumbImageView extends ImageView {

    public StickerThumbImageView(Context context) {
        super(context);
    }

    public StickerThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerThumbImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * "id/name" of the loaded thumbnail; null before any load and after detach.
     */
    private String key;
    private LoadTask loadTask;

    public void loadImage(String id, String name) {
        if (!loaded(id, name)) {
            loadTask = new LoadTask();
            loadTask.execute(id, name);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable preDraw = getDrawable();
        super.setImageDrawable(drawable);
        // Recycles only after super has swapped drawables, so the view never draws a recycled
        // bitmap.
        if (preDraw != null && preDraw instanceof BitmapDrawable) {
            ((BitmapDrawable) preDraw).getBitmap().recycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (loadTask != null) {
            // cancel(false) lets a running background load finish, but AsyncTask then skips
            // onPostExecute.
            loadTask.cancel(false);
        }

        setImageDrawable(null);
        key = null;
        super.onDetachedFromWindow();
    }

    private boolean loaded(String id, String name) {
        String key = keyOf(id, name);
        return key.equals(this.key);
    }

    private String keyOf(String id, String name) {
        // For id "a" and name "b" the key is "a/b".
        return id + '/' + name;
    }

    private class LoadTask extends AsyncTask<String, Void, Drawable> {
        @Override
        protected Drawable doInBackground(String... params) {
            // Fewer than two parameters returns null, and onPostExecute then clears the image.
            if (params != null && params.length >= 2) {
                String id = params[0];
                String name = params[1];
                StickerManager manager = StickerManager.getInstance();
                Bitmap bitmap = manager.loadThumbnail(getContext(), id, name);
                BitmapDrawable stickerImage = new BitmapDrawable(getResources(), bitmap);
                // Recording the key makes later loadImage calls for the same pair return early.
                key = keyOf(id, name);
                return stickerImage;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            setImageDrawable(result);
        }
    }
}
