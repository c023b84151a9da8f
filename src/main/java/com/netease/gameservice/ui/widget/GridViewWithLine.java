/*
 * Draws grid lines over a GridView's children: two vertical lines split the width into thirds, and
 * horizontal lines at the same spacing follow the scroll position tracked by its own scroll
 * listener.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.netease.gameservice.R;

public class GridViewWithLine extends GridView implements AbsListView.OnScrollListener {

    private Paint mPaint = new Paint();
    private boolean mShowLine = true;
    private int mStartPos;

    public GridViewWithLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers itself to track scrolling; another setOnScrollListener call would replace this
        // and stop the horizontal lines from moving.
        this.setOnScrollListener(this);

    }
    
    public void setShowLine(boolean show) {
        mShowLine = show;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mShowLine) {
            mPaint.setColor(getResources().getColor(R.color.gridview_line_color));
            mPaint.setStyle(Paint.Style.FILL);

            int width = this.getWidth();
            int height = this.getHeight();

            // The cell edge is a third of the width. Width 300 gives 100 and vertical lines at x
            // 99 and 199; height 350 then gives 3 rows, so four horizontal lines at mStartPos plus
            // 0, 100, 200 and 300.
            int edgeLength = (int) (getWidth() / 3f);
            // 画竖线
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(i * edgeLength - 1, 0, i * edgeLength - 1, height, mPaint);
            }

            // 画横线
            int numOfRow = height / edgeLength;
            for (int i = 0; i <= numOfRow; ++i) {
                canvas.drawLine(0, mStartPos + edgeLength * i, width, mStartPos + edgeLength * i, mPaint);
            }
        }

    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View v = view.getChildAt(0);
        if(v != null){
            // Bottom of the first visible child, so the horizontal lines start at that row's lower
            // edge and move with scrolling.
            mStartPos = v.getBottom();
        }
    }

}
