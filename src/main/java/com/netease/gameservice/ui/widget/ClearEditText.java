/*
 * Shows a clear icon in the right compound-drawable slot only while the box is focused and holds
 * text, and empties the box when a touch lifts over that slot. init takes the icon out of the slot
 * and hides it. onFocusChanged and onTextChanged then recompute its visibility, with mHasFocus
 * carrying the focus state into the text callback.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear icon at its right end. The icon shows while the box has focus and
 * text; touching it empties the box. The icon is the right compound drawable given in the layout,
 * or the platform's clear icon.
 */
public class ClearEditText extends EditText implements TextWatcher {

    /**
     * The only reference used to put the icon back, since hiding it empties the slot.
     */
    private Drawable mClearDrawable;
    /**
     * Last value passed to onFocusChanged; onTextChanged gets no focus state of its own.
     */
    private boolean mHasFocus;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Index 2 is the right drawable; it must be read before setClearIconVisible(false) nulls
        // that slot.
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here: the
        // intrinsic size when known, else a text-sized square, e.g. a 42 px text size gives bounds
        // 0,0,42,42.
        int size = (int) getTextSize();
        if (mClearDrawable.getIntrinsicWidth() > 0 && mClearDrawable.getIntrinsicHeight() > 0) {
            mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        } else {
            mClearDrawable.setBounds(0, 0, size, size);
        }
        setClearIconVisible(false);
        addTextChangedListener(this);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        mHasFocus = focused;
        setClearIconVisible(focused && getText().length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The right slot is filled only while the icon shows, so a lift over the hidden icon's
        // area clears nothing.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // Only x is tested: with width 400, paddingRight 10 and total right padding 60, a lift
            // strictly between 340 and 390 clears.
            int left = getWidth() - getTotalPaddingRight();
            int right = getWidth() - getPaddingRight();
            if (event.getX() > left && event.getX() < right) {
                // This fires onTextChanged, which hides the icon since the length is now 0.
                setText("");
            }
        }
        return super.onTouchEvent(event);
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] d = getCompoundDrawables();
        setCompoundDrawables(d[0], d[1], visible ? mClearDrawable : null, d[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int count, int after) {
        if (mClearDrawable != null) {
            setClearIconVisible(mHasFocus && s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
