package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A vertical index of letters beside a sorted list. Touching or sliding over a letter shows it in
 * the text view given to setTextView and reports it to the listener.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        public void onTouchingLetterChanged(String s);
    }

    /** The letters shown, top to bottom; callers refill it and call invalidate(). */
    public List<String> mLetterStrings = new ArrayList<String>(Arrays.asList("A", "B", "C", "D",
            "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
            "V", "W", "X", "Y", "Z", "#"));

    private OnTouchingLetterChangedListener mListener;
    private TextView mTextDialog;
    private int mChoose = -1;
    private Paint mPaint = new Paint();

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView textDialog) {
        mTextDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mLetterStrings.size();
        if (count == 0) {
            return;
        }
        int width = getWidth();
        float singleHeight = (float) getHeight() / count;
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < count; i++) {
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(Math.min(12 * density, singleHeight));
            mPaint.setColor(i == mChoose ? Color.parseColor("#3399ff") : Color.GRAY);
            mPaint.setFakeBoldText(i == mChoose);
            String letter = mLetterStrings.get(i);
            float x = width / 2f - mPaint.measureText(letter) / 2f;
            float y = singleHeight * i + singleHeight;
            canvas.drawText(letter, x, y, mPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int count = mLetterStrings.size();
        int c = (int) (event.getY() / getHeight() * count);
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mChoose = -1;
            invalidate();
            if (mTextDialog != null) {
                mTextDialog.setVisibility(View.INVISIBLE);
            }
            break;
        default:
            setBackgroundDrawable(new ColorDrawable(0x22000000));
            if (c != mChoose && c >= 0 && c < count) {
                String letter = mLetterStrings.get(c);
                if (mListener != null) {
                    mListener.onTouchingLetterChanged(letter);
                }
                if (mTextDialog != null) {
                    mTextDialog.setText(letter);
                    mTextDialog.setVisibility(View.VISIBLE);
                }
                mChoose = c;
                invalidate();
            }
            break;
        }
        return true;
    }
}
