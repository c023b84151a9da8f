package com.netease.gameservice.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from local files into ImageViews. Each file is decoded on a pool of worker
 * threads, scaled down to about the view's size, kept in a memory cache, and set on the UI thread
 * if the view still wants that file. With Type.LIFO the most recently asked picture is decoded
 * first (what the user is looking at after a fling); with FIFO in order of asking.
 */
public class ImageNativeLoader {

    public enum Type {
        FIFO, LIFO
    }

    private static ImageNativeLoader mInstance;

    private final LruCache<String, Bitmap> mLruCache;
    private final ExecutorService mThreadPool;
    private final LinkedList<Runnable> mTasks = new LinkedList<Runnable>();
    private final Type mType;
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    /** The path each view was last asked to show; a late decode for an older path is dropped. */
    private final Map<ImageView, String> mWanted =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private ImageNativeLoader(int threadCount, Type type) {
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        mLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
        mThreadPool = Executors.newFixedThreadPool(threadCount);
        mType = type;
    }

    /** The one loader; the thread count and order of the first call are kept. */
    public static ImageNativeLoader getInstance(int threadCount, Type type) {
        if (mInstance == null) {
            synchronized (ImageNativeLoader.class) {
                if (mInstance == null) {
                    mInstance = new ImageNativeLoader(threadCount, type);
                }
            }
        }
        return mInstance;
    }

    public void loadImage(final String path, final ImageView imageView) {
        if (path == null || imageView == null) {
            return;
        }
        mWanted.put(imageView, path);
        Bitmap bm = mLruCache.get(path);
        if (bm != null) {
            imageView.setImageBitmap(bm);
            return;
        }
        final int[] size = getImageViewSize(imageView);
        addTask(new Runnable() {
            @Override
            public void run() {
                if (!path.equals(mWanted.get(imageView))) {
                    return;
                }
                Bitmap bitmap = mLruCache.get(path);
                if (bitmap == null) {
                    bitmap = decodeSampledBitmapFromPath(path, size[0], size[1]);
                    if (bitmap == null) {
                        return;
                    }
                    mLruCache.put(path, bitmap);
                }
                final Bitmap result = bitmap;
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(mWanted.get(imageView))) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    private void addTask(Runnable task) {
        synchronized (mTasks) {
            mTasks.add(task);
        }
        // Each submission runs one queued task, taken from the end the Type names.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Runnable next;
                synchronized (mTasks) {
                    next = mType == Type.LIFO ? mTasks.pollLast() : mTasks.pollFirst();
                }
                if (next != null) {
                    try {
                        next.run();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /** Width and height to decode for: the view's size, its layout size, or a quarter screen. */
    private int[] getImageViewSize(ImageView imageView) {
        DisplayMetrics dm = imageView.getContext().getResources().getDisplayMetrics();
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        if (width <= 0 && lp != null) {
            width = lp.width;
        }
        if (height <= 0 && lp != null) {
            height = lp.height;
        }
        if (width <= 0) {
            width = dm.widthPixels / 4;
        }
        if (height <= 0) {
            height = dm.widthPixels / 4;
        }
        return new int[] {width, height};
    }

    private static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        int inSampleSize = 1;
        if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
            int widthRatio = Math.round((float) options.outWidth / reqWidth);
            int heightRatio = Math.round((float) options.outHeight / reqHeight);
            inSampleSize = Math.max(1, Math.min(widthRatio, heightRatio));
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return decodeFile(path, options);
    }

    /** Decodes from a stream this class opens and closes itself; null when the file can't be read. */
    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
