/*
 * Lets the user drag grid cells to new places while edit mode is on. A touch on a cell, or
 * startEditMode with a position, captures the cell as a semi-transparent bitmap, hides the real
 * cell and records where the finger was. Each move shifts that bitmap by the distance the finger
 * has travelled. When the finger is over another cell that can be reordered, the adapter moves the
 * item there and the listener is told. Lifting the finger, a cancel or stopEditMode ends the drag
 * and makes every cell visible again. The adapter must implement DynamicGridAdapterInterface, or
 * the cast in getAdapterInterface throws ClassCastException.
 */
package com.netease.gameservice.third.dynamicgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView whose cells can be dragged to new places in edit mode. While a cell is dragged, a
 * picture of it follows the finger and the real cell is hidden; when the finger passes over
 * another cell the adapter (a DynamicGridAdapterInterface) moves the item there and the listener
 * is told. In edit mode a touch on a cell starts dragging it; stopEditMode ends the mode.
 */
public class DynamicGridView extends GridView {

    public interface OnDragListener {
        public void onDragStarted(int position);

        public void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private static final int INVALID_POSITION = -1;

    private boolean mIsEditMode = false;
    private OnDragListener mDragListener;

    private int mDragPosition = INVALID_POSITION;
    private BitmapDrawable mHoverCell;
    private Rect mHoverCellOriginalBounds;
    private Rect mHoverCellCurrentBounds;
    private int mDownX;
    private int mDownY;
    private int mLastX;
    private int mLastY;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDragListener(OnDragListener dragListener) {
        mDragListener = dragListener;
    }

    /** Enters edit mode; a position of a cell starts dragging that cell at once. */
    public void startEditMode(int position) {
        mIsEditMode = true;
        if (position != INVALID_POSITION) {
            startDragAtPosition(position);
        }
    }

    public void stopEditMode() {
        mIsEditMode = false;
        endDrag();
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    private DynamicGridAdapterInterface getAdapterInterface() {
        return (DynamicGridAdapterInterface) getAdapter();
    }

    private void startDragAtPosition(int position) {
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible position; a cell scrolled off screen gives null and no drag starts.
        View cell = getChildAt(position - getFirstVisiblePosition());
        if (cell == null || !getAdapterInterface().canReorder(position)) {
            return;
        }
        mDragPosition = position;
        mHoverCell = getHoverCell(cell);
        // The drag starts from the last recorded touch point; when startEditMode is called outside
        // a touch, that is wherever the last down or move event was.
        mDownX = mLastX;
        mDownY = mLastY;
        cell.setVisibility(View.INVISIBLE);
        if (mDragListener != null) {
            mDragListener.onDragStarted(position);
        }
        invalidate();
    }

    private BitmapDrawable getHoverCell(View v) {
        // Clamped to at least 1 because createBitmap rejects a zero width or height, as a cell
        // that is not yet laid out would have.
        int w = Math.max(1, v.getWidth());
        int h = Math.max(1, v.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // Grid coordinates of the cell, e.g. a 100x80 cell at (120,40) gives Rect(120,40,220,120);
        // moves offset a copy of this rectangle and leave this one unchanged.
        mHoverCellOriginalBounds = new Rect(v.getLeft(), v.getTop(), v.getLeft() + w, v.getTop() + h);
        mHoverCellCurrentBounds = new Rect(mHoverCellOriginalBounds);
        drawable.setBounds(mHoverCellCurrentBounds);
        drawable.setAlpha(200);
        return drawable;
    }

    private void endDrag() {
        mDragPosition = INVALID_POSITION;
        mHoverCell = null;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mLastX = (int) event.getX();
            mLastY = (int) event.getY();
            if (mIsEditMode && isEnabled()) {
                int position = pointToPosition(mLastX, mLastY);
                if (position != INVALID_POSITION) {
                    startDragAtPosition(position);
                    // Returning true consumes the down event, so the following moves and the up
                    // come to this drag instead of starting a click or a scroll.
                    return true;
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            mLastX = (int) event.getX();
            mLastY = (int) event.getY();
            if (mDragPosition != INVALID_POSITION && mHoverCell != null) {
                // The bitmap moves by the finger's travel since the drag began, e.g. original left
                // 120, down at x 150, now at x 190 gives left 160.
                mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left + mLastX - mDownX,
                        mHoverCellOriginalBounds.top + mLastY - mDownY);
                mHoverCell.setBounds(mHoverCellCurrentBounds);
                invalidate();
                handleCellSwitch();
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDragPosition != INVALID_POSITION) {
                endDrag();
                return true;
            }
            break;
        }
        return super.onTouchEvent(event);
    }

    /** Moves the dragged item to the cell under the finger, if that cell may take it. */
    private void handleCellSwitch() {
        int target = pointToPosition(mLastX, mLastY);
        if (target == INVALID_POSITION || target == mDragPosition) {
            return;
        }
        DynamicGridAdapterInterface adapter = getAdapterInterface();
        if (!adapter.canReorder(mDragPosition) || !adapter.canReorder(target)) {
            return;
        }
        int old = mDragPosition;
        // mDragPosition then follows the item to its new place. BaseDynamicGridAdapter's
        // reorderItems calls notifyDataSetChanged, and the relayout that follows hides the cell
        // now at that position.
        adapter.reorderItems(old, target);
        mDragPosition = target;
        if (mDragListener != null) {
            mDragListener.onDragPositionsChanged(old, target);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Cells are rebound after every move; keep only the dragged one hidden.
        for (int i = 0; i < getChildCount(); i++) {
            // The child index plus the first visible position gives the adapter position.
            boolean dragged = getFirstVisiblePosition() + i == mDragPosition;
            getChildAt(i).setVisibility(dragged ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the dragged bitmap appears on top of them.
        super.dispatchDraw(canvas);
        if (mHoverCell != null) {
            mHoverCell.draw(canvas);
        }
    }
}
