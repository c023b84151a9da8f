/*
 * Produces small preview bitmaps for stickers. loadThumbnail first checks an external bitmap cache
 * keyed by category, name and thumbSize; on a miss it builds the bitmap through
 * getStickerThumbnail and stores it. Built-in categories are read from APK assets and others from
 * sticker storage. A GIF contributes its preview frame, and resize then scales the decoded image
 * down by a factor of 1, 2 or 4.
 */
package com.netease.share.sticker.model;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.Log;

import com.netease.share.gif.GifDrawable;
import com.netease.share.sticker.util.BmpExternalCache;
import com.netease.share.sticker.util.DependentUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * 处理生成实际的Bitmap
 */
class StickerImageLoader {
    private final static int thumbSize = 100; // thumbnail size to identify

    public Bitmap loadThumbnail(Context context, String category, String name) {
        // For example, category "c" and name "n.gif" give the cache key "sticker_c_n.gif100".
        String cacheName = "sticker_" + category + '_' + name + String.valueOf(thumbSize);
        Bitmap bitmap = BmpExternalCache.loadBitmap(cacheName);
        if (bitmap == null) {
            bitmap = getStickerThumbnail(context, category, name);
            // A freshly built result is saved even when it is null.
            BmpExternalCache.saveBitmap(cacheName, bitmap);
        }
        return bitmap;
    }

    private Bitmap getStickerThumbnail(Context context, String categoryName, String name) {
        StickerManager manager = StickerManager.getInstance();
        // A category unknown to StickerManager produces null.
        StickerCategory category = manager.getCategory(categoryName);
        if (category == null) {
            return null;
        }
        String thumbName = name;
        // Animated categories keep png thumbnails, so a name not ending in ".png" is replaced by
        // its DependentUtils.getFileNameNoEx form with ".png" appended.
        if (category.thumbnail()) {
            if (!name.endsWith(".png")) {
                thumbName = DependentUtils.getFileNameNoEx(name) + ".png";
            }
        }
        // The system test uses the requested name, while the asset paths use category.getName().
        if (StickerHelper.isSystem(categoryName)) {
            String path;
            if (category.thumbnail()) {
                path = "sticker/" + category.getName() + "/thumbnail/" + thumbName;
            } else {
                path = "sticker/" + category.getName() + "/" + thumbName;
            }
            Bitmap bitmap = loadAsAsset(context, path);
            return resize(bitmap, thumbSize);
        } else {
            String filePath = null;
            if (category.thumbnail()) {
                filePath = DependentUtils.getReadPath(category.getName() + "/thumbnail/" + thumbName, DependentUtils.StorageType.Sticker);
            }
            // When the category is not animated, or no thumbnail path resolves, the original name
            // (not thumbName) is looked up in the category folder.
            if (TextUtils.isEmpty(filePath)) {
                filePath = DependentUtils.getReadPath(category.getName() + "/" + name, DependentUtils.StorageType.Sticker);
            }
            Bitmap bitmap = loadAsLocal(filePath);
            return resize(bitmap, thumbSize);
        }
    }

    private Bitmap loadAsAsset(Context context, String path) {
        Bitmap bitmap = null;
        AssetManager am = context.getAssets();
        try {
            // GIF assets are opened through a file descriptor for GifDrawable, and the preview
            // frame is taken before recycle releases the drawable.
            if (path.endsWith(".gif")) {
                AssetFileDescriptor afd = am.openFd(path);
                GifDrawable gifDrawable = new GifDrawable(afd);
                bitmap = gifDrawable.getPreview();
                gifDrawable.recycle();
            } else {
                InputStream is = am.open(path);
                bitmap = BitmapFactory.decodeStream(is);
            }
        } catch (IOException e) {
            Log.i("StickerImageLoader", e.toString());
        }
        return bitmap;
    }

    private Bitmap loadAsLocal(String filePath) {
        Bitmap bitmap = null;
        try {
            // Every local file is tried as a GIF first; an IOException from that attempt falls
            // back to decoding it as an ordinary image.
            GifDrawable gifDrawable = new GifDrawable(filePath);
            bitmap = gifDrawable.getPreview();
            gifDrawable.recycle();
        } catch (IOException e) {
            bitmap = BitmapFactory.decodeFile(filePath);
        }
        return bitmap;
    }

    /**
     * 生成缩略图：thumbSize小于宽度的1/4时取1/4，小于宽度的3/4时取一半，否则保持原大小
     */
    private Bitmap resize(Bitmap bmp, int thumbSize) {
        if (bmp == null) {
            return null;
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int scaleConst = 1;
        // With thumbSize 100, a width of 480 gives scale 4 (100 < 120), a width of 200 gives scale
        // 2 (100 < 150), and a width of 120 or less leaves scale 1.
        if (thumbSize < width / 4) {
            scaleConst = 4;
        } else if (thumbSize < width * 3 / 4) {
            scaleConst = 2;
        } else if (thumbSize < width) {
            scaleConst = 1;
        }
        int heightRadio = width / scaleConst;
        int widthRadio = height / scaleConst;
        // With scale 1 both targets equal the original size, so the original bitmap is returned.
        // Otherwise ThumbnailUtils produces a width/scale by height/scale bitmap and recycles the
        // input.
        return heightRadio < width || widthRadio < height ?
                ThumbnailUtils.extractThumbnail(bmp, heightRadio, widthRadio,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
                : bmp;
    }
}
