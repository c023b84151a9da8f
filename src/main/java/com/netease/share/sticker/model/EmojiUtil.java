package com.netease.share.sticker.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The emojis the picker offers: the Unicode emoticon faces U+1F600 onward, in code point order.
 * An emoji is inserted as its Unicode text and shown by drawing that text.
 */
public class EmojiUtil {
    private static final int FIRST_CODE_POINT = 0x1F600;
    /**
     * Two full pages of EmoticonView.EMOJI_PER_PAGE.
     */
    private static final int COUNT = 54;
    private static final float SIZE_DIP = 28;

    public static int getDisplayCount() {
        return COUNT;
    }

    public static String getDisplayText(int index) {
        return new String(Character.toChars(FIRST_CODE_POINT + index));
    }

    public static Drawable getDisplayDrawable(Context context, int index) {
        float density = context.getResources().getDisplayMetrics().density;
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
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size * 0.8f);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            Paint.FontMetrics fm = paint.getFontMetrics();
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
            return PixelFormat.TRANSLUCENT;
        }
    }
}
