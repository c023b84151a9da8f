package com.netease.share.sticker.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen sizes in pixels and dip conversion. The fields start from the system display and are
 * set again from the application's display by init.
 */
public class ScreenUtil {
    public static int screenWidth;
    public static int screenHeight;
    public static int screenMin;
    public static float density;

    static {
        // This gives usable values to code that runs before init is called.
        setMetrics(Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Called once by the application in onCreate.
     */
    public static void init(Context context) {
        setMetrics(context.getResources().getDisplayMetrics());
    }

    private static void setMetrics(DisplayMetrics metrics) {
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // For example, 1080x1920 gives 1080 in either orientation.
        screenMin = Math.min(screenWidth, screenHeight);
        density = metrics.density;
    }

    public static int dip2px(float dipValue) {
        // The + 0.5f rounds positive values to the nearest pixel: 3 dip at density 1.5 gives 4.5 +
        // 0.5 = 5.
        return (int) (dipValue * density + 0.5f);
    }
}
