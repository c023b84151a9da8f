/*
 * Keeps a push flag with two backgrounds and two images, and every setter calls refresh to apply
 * the pair the flag selects, so the setters can be called in any order.
 */
package com.netease.share.sticker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

/**
 * A tab button that stays pushed: pushed, it shows the pressed background and the pushed image;
 * otherwise the normal ones.
 */
public class PushImageButton extends ImageButton {
    private boolean push = false;
    /**
     * Zero means unset; refresh then keeps whatever background is already shown.
     */
    private int normalBkResId;
    private int pressedBkResId;
    private Drawable normalImage;
    private Drawable pushedImage;

    public PushImageButton(Context context) {
        super(context);
    }

    public void setNormalBkResId(int resId) {
        normalBkResId = resId;
        refresh();
    }

    public void setPressedBkResId(int resId) {
        pressedBkResId = resId;
        refresh();
    }

    public void setNormalImageId(int resId) {
        normalImage = getResources().getDrawable(resId);
        refresh();
    }

    public void setPushedImageId(int resId) {
        pushedImage = getResources().getDrawable(resId);
        refresh();
    }

    public void setNormalImage(Bitmap bitmap) {
        normalImage = new BitmapDrawable(getResources(), bitmap);
        refresh();
    }

    public void setPushedImage(Bitmap bitmap) {
        pushedImage = new BitmapDrawable(getResources(), bitmap);
        refresh();
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
        refresh();
    }

    private void refresh() {
        int bk = push ? pressedBkResId : normalBkResId;
        // A zero id is skipped, so pushing with no pressed background set leaves the normal
        // background in place.
        if (bk != 0) {
            setBackgroundResource(bk);
        }
        // A null image clears the button's image.
        setImageDrawable(push ? pushedImage : normalImage);
    }
}
