package com.netease.share.gif;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A drawable that plays a GIF decoded by GifImageNative.
 *
 * The natives fill metaData (3 ints) with {width, height, frame count} when opening, return a
 * handle, and throw GifIOException when the source is not a readable GIF. seekToFrame writes the
 * frame's ARGB pixels (width * height ints); getDuration gives a frame's delay in ms; getLoopCount
 * gives the loop count, 0 for forever. openFd reads from the descriptor's current position, at
 * most length bytes: the descriptor is moved to the asset's start first.
 */
public class GifDrawable extends Drawable {
    /**
     * 0 means the decoder has been freed. Every path checks it before a native call, and volatile
     * makes recycle's reset visible to other threads.
     */
    private volatile int gifInfo;
    private final int width;
    private final int height;
    private final int frameCount;
    private final int loopCount;
    /**
     * One buffer of width * height ints is reused for every frame, so no array is allocated per
     * frame.
     */
    private final int[] colors;
    private Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int frameIndex = 0;
    private int loopsDone = 0;
    private boolean scheduled = false;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // This is cleared first so the next draw can schedule the frame after this one.
            scheduled = false;
            // A run still pending after recycle does nothing.
            if (gifInfo == 0) {
                return;
            }
            // When the index wraps to 0, one full loop is counted.
            frameIndex++;
            if (frameIndex == frameCount) {
                frameIndex = 0;
                loopsDone++;
            }
            showFrame(frameIndex);
            invalidateSelf();
        }
    };

    public GifDrawable(String filePath) throws IOException {
        this(openFile(filePath));
    }

    public GifDrawable(Resources res, int id) throws IOException {
        this(res.openRawResourceFd(id));
    }

    public GifDrawable(AssetFileDescriptor afd) throws IOException {
        this(openFd(afd));
    }

    /**
     * @param opened {width, height, frame count, handle}
     */
    private GifDrawable(int[] opened) {
        width = opened[0];
        height = opened[1];
        frameCount = opened[2];
        gifInfo = opened[3];
        // This must follow the assignment of gifInfo, since it queries the handle.
        loopCount = GifImageNative.getLoopCount(gifInfo);
        // For example, a 100x50 GIF takes 5000 ints here and a 20000-byte ARGB_8888 bitmap.
        colors = new int[width * height];
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        showFrame(0);
    }

    private static int[] openFile(String filePath) throws IOException {
        int[] meta = new int[3];
        int handle = GifImageNative.openFile(meta, filePath);
        return new int[] {meta[0], meta[1], meta[2], handle};
    }

    private static int[] openFd(AssetFileDescriptor afd) throws IOException {
        FileDescriptor fd = afd.getFileDescriptor();
        // The stream only moves the shared descriptor; closing it would close the asset's fd.
        new FileInputStream(fd).getChannel().position(afd.getStartOffset());
        int[] meta = new int[3];
        int handle = GifImageNative.openFd(meta, fd, afd.getLength());
        return new int[] {meta[0], meta[1], meta[2], handle};
    }

    private void showFrame(int index) {
        GifImageNative.seekToFrame(gifInfo, index, colors);
        // The stride is width because the rows in colors are packed with no padding.
        frame.setPixels(colors, 0, width, 0, 0, width, height);
    }

    /**
     * A copy of the first frame, which stays valid after recycle.
     */
    public Bitmap getPreview() {
        if (gifInfo == 0) {
            return null;
        }
        // A separate buffer keeps frame 0 out of colors and out of the bitmap on screen.
        int[] first = new int[width * height];
        GifImageNative.seekToFrame(gifInfo, 0, first);
        // Reading frame 0 moved the decoder away from the frame on screen, so it seeks back unless
        // frame 0 is the one shown.
        if (frameIndex != 0) {
            showFrame(frameIndex);
        }
        // This bitmap is new and separate from frame, so recycle does not invalidate it.
        return Bitmap.createBitmap(first, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Frees the native decoder and the frame; the drawable then draws nothing.
     */
    public void recycle() {
        // The pending frame is unscheduled first so that it cannot run on a freed handle.
        unscheduleSelf(nextFrame);
        scheduled = false;
        int info = gifInfo;
        // The handle is zeroed before it is freed, so draw and nextFrame already see 0 and stop.
        gifInfo = 0;
        if (info != 0) {
            GifImageNative.free(info);
        }
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
    }

    /**
     * Gives the memory back when the system runs low.
     */
    public void onLowMemory() {
        recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        if (gifInfo == 0 || frame == null) {
            return;
        }
        canvas.drawBitmap(frame, null, getBounds(), paint);
        // Only a GIF of two or more frames animates, and only while loops remain. With loopCount
        // 2, playback stops when loopsDone reaches 2, on frame 0.
        boolean more = frameCount > 1 && (loopCount == 0 || loopsDone < loopCount);
        // draw may run many times per frame, and this flag keeps only one next frame pending.
        if (more && !scheduled) {
            scheduled = true;
            int delay = GifImageNative.getDuration(gifInfo, frameIndex);
            // The 10 ms floor keeps frames with a delay of 0 from rescheduling immediately.
            scheduleSelf(nextFrame, SystemClock.uptimeMillis() + Math.max(delay, 10));
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // A GIF may hold transparent pixels, and the alpha can be changed.
        return PixelFormat.TRANSLUCENT;
    }
}
