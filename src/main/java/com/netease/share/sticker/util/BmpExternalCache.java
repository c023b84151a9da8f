/*
 * Caches small bitmaps on external storage as raw pixel files so they can be reloaded without
 * decoding again. Each file is named by the key's MD5. It holds five 4-byte ints (version, bytes
 * per row, height, width, Config ordinal) followed by the pixel bytes. saveBitmap writes that
 * layout and loadBitmap reads it back into a new Bitmap; the MissHandler overload combines them as
 * read-through caching. Every public method is static synchronized on the class, which serializes
 * their shared use of intBuffer and thumbBuffer.
 */
package com.netease.share.sticker.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Bitmap的外存缓存，实现了所涉及的较小Bitmap的外存高效缓存，避免反复decode
 */
public class BmpExternalCache {
    private static final int CACHE_VERSION = 1;

    public interface MissHandler {
        Bitmap onMiss(String key);
    }
    /**
     * On a miss, the handler's bitmap is written through saveBitmap before it is returned, so the
     * next call for the same key reads it from disk. A null from the handler makes saveBitmap
     * throw internally, and its own catch absorbs that, so this call returns null.
     */
    public static synchronized Bitmap loadBitmap(String key, MissHandler missHandler) {
        Bitmap bmp = loadBitmap(key);
        if (bmp == null && missHandler != null) {
            bmp = missHandler.onMiss(key);
            saveBitmap(key, bmp);
        }
        return bmp;
    }

    /**
     * Returns null when the file is missing, unreadable or corrupt. Only corruption (wrong
     * version, a non-positive dimension or a Config index out of range) deletes the file, so a
     * later miss can rewrite it.
     */
    public static synchronized Bitmap loadBitmap(String key) {
        Bitmap bmp = null;
        InputStream inputStream = null;
        final String path = pathForKey(key);
        if (TextUtils.isEmpty(path)) {
            return bmp;
        }
        File toLoad = new File(path);
        if (!toLoad.exists()) {
            return bmp;
        }
        try {
            inputStream = new BufferedInputStream(new FileInputStream(toLoad));
            // intBuffer() rewinds the shared 4-byte buffer first, so this read fills it from index
            // 0 and the getInt below decodes exactly these bytes.
            inputStream.read(intBuffer().array());
            int version = intBuffer.getInt();
            if (version != CACHE_VERSION) {
                throw new CorruptedException("version");
            }
            // load meta data
            inputStream.read(intBuffer().array());
            int rowBytes = intBuffer.getInt();
            if (rowBytes <= 0) {
                throw new CorruptedException("bytes per row");
            }
            inputStream.read(intBuffer().array());
            int height = intBuffer.getInt();
            if (height <= 0) {
                throw new CorruptedException("height");
            }
            inputStream.read(intBuffer().array());
            int width = intBuffer.getInt();
            if (width <= 0) {
                throw new CorruptedException("width");
            }
            inputStream.read(intBuffer().array());
            int cfgIndex = intBuffer.getInt();
            if (cfgIndex < 0 || cfgIndex >= Config.values().length) {
                throw new CorruptedException("config");
            }
            Config config = Config.values()[cfgIndex];

            // load bitmap binary
            final int total = rowBytes * height;
            // Pixel data size is rowBytes times height. A 256x256 ARGB_8888 bitmap has 1024 bytes
            // per row and 262,144 bytes in all, under MAX. A 1024x1024 one needs 4,194,304 bytes
            // and is rejected before any Bitmap is created, so null is returned.
            if ((total) > MAX) {
                throw new OutOfMemoryError("exceed max buffer size");
            }
            // thumbBuffer only grows and is reused across calls; clear() puts its position back at
            // 0, so the pixel copy starts at the first byte.
            if (thumbBuffer == null || total > thumbBuffer.capacity()) {
                thumbBuffer = ByteBuffer.allocate(total);
            }
            thumbBuffer.clear();
            bmp = Bitmap.createBitmap(width, height, config);
            inputStream.read(thumbBuffer.array(), 0, total);
            bmp.copyPixelsFromBuffer(thumbBuffer);
        } catch (OutOfMemoryError e) {
            // ignore
        } catch (IOException e) {
            // ignore
        } catch (CorruptedException e) {
            toLoad.delete();
        } finally {
            // close out resource
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }


    /**
     * Writes the header ints in the order loadBitmap reads them, then the pixel bytes. The size
     * check runs before the file is opened, so an oversized bitmap leaves an existing file
     * untouched. Any exception deletes the target, so no partial file is left behind.
     */
    public static synchronized void saveBitmap(String key, Bitmap bmp) {
        final String path = pathForKey(key);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File toWrite = new File(path);
        OutputStream outputStream = null;
        try {
            final int total = bmp.getRowBytes() * bmp.getHeight();
            if ((total) > MAX) {
                throw new OutOfMemoryError("exceed max buffer size");
            }
            if (thumbBuffer == null || total > thumbBuffer.capacity()) {
                thumbBuffer = ByteBuffer.allocate(total);
            }
            thumbBuffer.clear();

            outputStream = new BufferedOutputStream(new FileOutputStream(toWrite));
            outputStream.write(intBuffer().putInt(CACHE_VERSION).array());
            outputStream.write(intBuffer().putInt(bmp.getRowBytes()).array());
            outputStream.write(intBuffer().putInt(bmp.getHeight()).array());
            outputStream.write(intBuffer().putInt(bmp.getWidth()).array());
            outputStream.write(intBuffer().putInt(bmp.getConfig().ordinal()).array());
            bmp.copyPixelsToBuffer(thumbBuffer);
            outputStream.write(thumbBuffer.array(), 0, total);
        } catch (OutOfMemoryError e) {
            // ignore
        } catch (Exception e) {
            toWrite.delete();
        }finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each header int must be preceded by a call here, so that reading or putting it starts at
     * index 0.
     */
    private static ByteBuffer intBuffer() {
        intBuffer.rewind();
        return intBuffer;
    }
    private static ByteBuffer intBuffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
    private static ByteBuffer thumbBuffer;
    private final static int MAX = 2 * 1024 * 1024;

    private static class CorruptedException extends Exception {
        private static final long serialVersionUID = -1083288218464440257L;

        public CorruptedException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * The key's MD5 hex becomes the file name inside the ExternalBmp directory, which getWritePath
     * creates if it is absent.
     */
    private static String pathForKey(String key) {
        final String md5 = MD5.getStringMD5(key);
        return DependentUtils.getWritePath(md5, DependentUtils.StorageType.ExternalBmp);
    }
}
