package com.netease.share.sticker.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The emojis the picker offers: Unicode emojis of one char each (from the Basic Multilingual
 * Plane), since deleting takes one char before the cursor (ForumHelper.deleteEmotionInEditText)
 * and the forum stores three-byte UTF-8. An emoji is inserted as its text and shown by drawing
 * that text.
 */
public class EmojiUtil {
    /**
     * Two full pages of EmoticonView.EMOJI_PER_PAGE.
     */
    private static final String EMOJIS = "\u231a\u231b\u23f0\u23f3\u2614\u2615\u2648\u2649\u264a"
            + "\u264b\u264c\u264d\u264e\u264f\u2650\u2651\u2652\u2653\u267f\u2693\u26a1\u26aa"
            + "\u26ab\u26bd\u26be\u26c4\u26c5\u26ce\u26d4\u26ea\u26f2\u26f3\u26f5\u26fa\u26fd"
            + "\u2705\u270a\u270b\u2728\u274c\u274e\u2753\u2754\u2755\u2757\u2795\u2796\u2797"
            + "\u27b0\u27bf\u2b1b\u2b1c\u2b50\u2b55";
    /**
     * This counts chars, which equals the number of emojis only while each emoji is exactly one
     * char.
     */
    private static final int COUNT = EMOJIS.length();
    private static final float SIZE_DIP = 28;

    public static int getDisplayCount() {
        return COUNT;
    }

    public static String getDisplayText(int index) {
        // index must lie between 0 and COUNT - 1; substring throws outside that range.
        return EMOJIS.substring(index, index + 1);
    }

    public static Drawable getDisplayDrawable(Context context, int index) {
        float density = context.getResources().getDisplayMetrics().density;
        // The + 0.5f rounds to the nearest pixel: 28 dip at density 2.0 gives 56 px.
        return new EmojiDrawable(getDisplayText(index), (int) (SIZE_DIP * density + 0.5f));
    }

    /**
     * Draws one emoji's text centred in a square.
     */
    private static class EmojiDrawable extends Drawable {
        private final String text;
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        EmojiDrawable(String text, int size) {
            this.text = text;
            this.size = size;
            // Centre alignment makes the x passed to drawText the horizontal middle of the text.
            paint.setTextAlign(Paint.Align.CENTER);
            // The text takes 80% of the square to leave a margin: a 56 px square gets 44.8 px
            // text.
            paint.setTextSize(size * 0.8f);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative and descent positive, so subtracting their mean from the centre
            // places the glyph box vertically centred.
            float baseline = bounds.exactCenterY() - (fm.ascent + fm.descent) / 2;
            canvas.drawText(text, bounds.exactCenterX(), baseline, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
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
            // Only the glyph's pixels are drawn, and the rest of the square stays clear.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
