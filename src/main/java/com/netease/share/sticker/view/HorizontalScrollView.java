/*
 * Frame layout that lets its first child, when wider than itself, be dragged sideways, then
 * settles with a fling or springs back past either edge. Children get an unspecified width, so
 * they report their full natural width. onInterceptTouchEvent claims a gesture once horizontal
 * travel passes the touch slop, and onTouchEvent moves the position. On release, onTouchEnd reads
 * the velocity and snapToScroll starts a Scroller, which computeScroll steps frame by frame.
 * getScrollPos and scrollTo(int) keep the offset on this view when the child fits and on the child
 * itself when it is wider.
 */
package com.netease.share.sticker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class HorizontalScrollView extends FrameLayout {

    private Context mContext           = null;
    private Scroller mScroller         = null;
    /**
     * Obtained lazily on the first touch event and recycled and nulled in onTouchEnd, so each
     * gesture gets a fresh tracker.
     */
    protected VelocityTracker mVelocityTracker;
    /**
     * Cap in pixels per second on the velocity read at release.
     */
    private int mMaximumVelocity;

    private int mTouchSlop             = 0;
    /**
     * X of the previous event; each move's delta is measured from it.
     */
    private float mLastX               = 0;

    private final int TOUCH_STATE_NONE = 0;
    private final int TOUCH_STATE_SCROLLING = 1;
    /**
     * Becomes SCROLLING once a drag passes the slop or a DOWN lands during a running animation;
     * onTouchEnd resets it.
     */
    private int mTouchState = TOUCH_STATE_NONE;

    public HorizontalScrollView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();

        int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, 0, lp.height);
        // An unspecified width lets the child measure wider than this view, which is what makes it
        // scrollable; height still follows the parent's rules.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec,
            int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, lp.topMargin + lp.bottomMargin
                + heightUsed, lp.height);
        // The margins only serve as the size hint of an UNSPECIFIED spec, so they do not cap the
        // child's width.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin,
                MeasureSpec.UNSPECIFIED);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // When the child becomes narrower, its own offset is cleared, because from then on the
        // offset lives on this view.
        if (getChildAt(0).getWidth() < getWidth()) {
            getChildAt(0).scrollTo(0, 0);
        }
    }

    private void init() {
        mScroller = new Scroller(mContext);
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Clamps the target to the range from zero to childWidth minus width, at 2 ms per pixel; y is
     * ignored. Example: child 1000, view 400, x=900 clamps to 600; from position 100, dx=500 over
     * 1000 ms.
     */
    public void smoothScrollTo(int x, int y) {
        int dx = 0;
        int childWdith = getChildAt(0).getWidth()  - getWidth();
        if (x > childWdith) {
            x = childWdith;
        }

        // If the child is narrower, the clamp above goes negative, and this branch scrolls back to
        // zero.
        if (x < 0) {
            dx = 0 - getScrollPos();
        } else {
            dx = x - getScrollPos();
        }

        mScroller.startScroll(getScrollPos(), 0, dx, 0, Math.abs(dx) * 2);
        // The redraw triggers computeScroll, which drives the animation.
        postInvalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // keep intercepting moves while a scroll is already in progress
        boolean intercepted = true;

        // The mask strips the pointer index, so secondary-pointer actions reach the default
        // branch.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // A MOVE arriving while already scrolling skips the checks and keeps the default true.
        if ((action != MotionEvent.ACTION_MOVE) || (mTouchState == TOUCH_STATE_NONE)) {
            final float x = ev.getX();

            switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                // Touching down on a moving animation intercepts at once, so the finger catches
                // the scroll.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_NONE : TOUCH_STATE_SCROLLING;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal travel counts toward the slop.
                int xDif = (int) Math.abs(mLastX - x);
                if (xDif > mTouchSlop) {
                    mTouchState = TOUCH_STATE_SCROLLING;
                }

                break;
            default:
                break;
            }
            intercepted = mTouchState != TOUCH_STATE_NONE;
        }

        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Every event, DOWN included, is recorded, so the velocity covers the whole gesture.
        mVelocityTracker.addMovement(event);

        final float x = event.getX();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if ((mScroller != null) && !mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }

                mLastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left gives a positive delta, which raises the scroll position.
                int detaX = (int) (mLastX - x);
                int ps = getScrollPos() + detaX;
                scrollTo(ps);
                mLastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchEnd();
                break;
        }

        // Always consumes, so this view keeps receiving the rest of the gesture.
        return true;
    }

    private void onTouchEnd() {
        int velocityX = 0;
        if (mVelocityTracker != null) {
            // The units of 1000 give pixels per second, capped at the maximum fling velocity.
            mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
            velocityX = (int) mVelocityTracker.getXVelocity();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        snapToScroll(velocityX);
        mTouchState = TOUCH_STATE_NONE;
    }

    @Override
    public void computeScroll() {
        // Returns false once the animation ends; until then it applies the current x and requests
        // another frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX());
            postInvalidate();
        }
    }

    private void snapToScroll(int velocity) {

        // Past either edge, it animates back at 2 ms per pixel; x=-50 gives dx 50 over 100 ms.
        // Inside the range, the fling distance is speed/10, clamped to the room left, and a
        // positive velocity heads toward zero. Example: velocity 3000 at x=200 gives 300, clamped
        // to 200, reaching 0 in 400 ms. Zero velocity starts nothing.
        int x    = getScrollPos();
        int max = getChildAt(0).getWidth() - getWidth();
        // A child narrower than the view leaves no room, so max is held at zero.
        if (max <= 0)
            max = 0;
        if (x < 0) {
            mScroller.startScroll(x, 0, -x, 0, x * -2);
        } else if (x > max) {
            mScroller.startScroll(x, 0, max - x, 0, (x - max) * 2);
        } else {
            int maxdx = Math.abs(velocity) / 10;
            if (velocity > 0) {
                maxdx = Math.min(maxdx, x);
                mScroller.startScroll(x, 0, -maxdx, 0, maxdx * 2);
            } else if(velocity < 0) {
                maxdx = Math.min(maxdx, max - x);
                mScroller.startScroll(x, 0, maxdx, 0, maxdx * 2);
            }
        }

        postInvalidate();
    }

    private int getScrollPos() {
        View child = getChildAt(0);
        if (child != null) {
            // Must match scrollTo(int) on where the offset is stored, or drags and snaps would
            // read and write different views.
            return child.getWidth() <= getWidth() ? getScrollX() : child.getScrollX();
        }
        return 0;
    }

    private void scrollTo(int x) {
        View child = getChildAt(0);
        if (child != null) {
            if (child.getWidth() <= getWidth()) {
                // Calls View's two-argument scrollTo, not this method.
                scrollTo(x, 0);
            } else {
                child.scrollTo(x, 0);
            }
        }
    }
}
