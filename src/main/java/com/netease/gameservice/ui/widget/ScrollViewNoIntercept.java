package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that never takes touch events away from its children; it scrolls only with the
 * events its children leave unhandled.
 */
public class ScrollViewNoIntercept extends ScrollView {

    public ScrollViewNoIntercept(Context context) {
        super(context);
    }

    public ScrollViewNoIntercept(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewNoIntercept(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
