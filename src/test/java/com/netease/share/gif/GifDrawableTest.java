/*
 * Robolectric tests of GifDrawable on a sticker asset. They read which frame it draws by catching
 * the bitmap it hands to a Canvas, and drive playback by running the runnables it schedules
 * through its Drawable.Callback instead of waiting. The first test plays the three frames and
 * wraps back to the first, checking each 300 ms delay and the preview. The second opens the GIF by
 * file path and expects GifIOException for a PNG renamed .gif, a missing path and a PNG asset
 * descriptor.
 */
package com.netease.share.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** GIF frames as GifDrawable decodes and plays them, and the sources it refuses. */
@RunWith(RobolectricTestRunner.class)
public class GifDrawableTest {
    // ajmd010.gif: 32x32, three frames of 300 ms, looping forever; its centre is blue, red, green
    private static final int BLUE = 0xFF3A8EE6, RED = 0xFFD8382E, GREEN = 0xFF2FA24A;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each runnable the drawable schedules, in order; delays holds, at the same index, the ms from
     * scheduling until it is due.
     */
    private final List<Runnable> scheduled = new ArrayList<Runnable>();
    private final List<Long> delays = new ArrayList<Long>();

    /** The centre pixel of the frame the drawable draws. */
    private int centreOf(Drawable gif) {
        // The draw is caught only through drawBitmap(Bitmap, Rect, Rect, Paint), so drawn[0] stays
        // null if GifDrawable draws some other way. Pixel 16,16 is the centre of the 32x32 frame.
        final Bitmap[] drawn = new Bitmap[1];
        gif.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn[0] = bitmap;
            }
        });
        return drawn[0].getPixel(16, 16);
    }

    @Test
    public void anAssetGifPlaysItsFramesInTurnAndLoops() throws IOException {
        AssetFileDescriptor asset = context.getAssets().openFd("sticker/ajmd/ajmd010.gif");
        GifDrawable gif = new GifDrawable(asset);
        asset.close(); // all is read while opening
        gif.setBounds(0, 0, 32, 32);
        gif.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { }
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                scheduled.add(what);
                // when is an uptime in ms, so subtracting the current uptime leaves the frame's
                // delay.
                delays.add(when - android.os.SystemClock.uptimeMillis());
            }
            public void unscheduleDrawable(Drawable who, Runnable what) { }
        });
        assertEquals(32, gif.getIntrinsicWidth());
        assertEquals(32, gif.getIntrinsicHeight());

        // The fourth draw expects blue again: after the third frame the next-frame runnable wraps
        // back to the first.
        int[] expected = {BLUE, RED, GREEN, BLUE};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("frame " + i, expected[i], centreOf(gif));
            // Each draw must schedule exactly one new runnable, and running it moves to the next
            // frame.
            assertEquals(i + 1, scheduled.size());
            assertEquals(300L, (long) delays.get(i));
            scheduled.get(i).run();
        }
        // the preview is the first frame whatever is showing, and outlives the drawable
        Bitmap preview = gif.getPreview();
        gif.recycle();
        assertEquals(BLUE, preview.getPixel(16, 16));
    }

    @Test
    public void aGifFileOpensByPathAndOtherFilesAreRefusedAsIOException() throws IOException {
        File gifFile = copy("sticker/ajmd/ajmd010.gif", "a.gif");
        GifDrawable gif = new GifDrawable(gifFile.getPath());
        assertNotNull(gif.getPreview());
        gif.recycle();

        String[] refused = {copy("sticker/ajmd/ajmd001.png", "b.gif").getPath(),
                new File(context.getCacheDir(), "missing.gif").getPath()};
        for (String path : refused) {
            try {
                new GifDrawable(path);
                fail(path);
            } catch (GifIOException expectedError) {
            }
        }
        AssetFileDescriptor png = context.getAssets().openFd("sticker/ajmd/ajmd001.png");
        try {
            new GifDrawable(png);
            fail("png asset");
        } catch (GifIOException expectedError) {
        }
        png.close();
    }

    /**
     * Copies an asset into the cache directory under the given name, overwriting any file there,
     * and returns that file; the loop stops once read returns no bytes.
     */
    private File copy(String asset, String name) throws IOException {
        File out = new File(context.getCacheDir(), name);
        InputStream in = context.getAssets().open(asset);
        FileOutputStream os = new FileOutputStream(out);
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            os.write(buf, 0, n);
        }
        os.close();
        in.close();
        return out;
    }
}
