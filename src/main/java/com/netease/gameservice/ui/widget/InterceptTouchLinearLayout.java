/*
 * A LinearLayout that passes every intercepted touch event to an optional listener and never takes
 * the gesture from its children.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class InterceptTouchLinearLayout extends LinearLayout{
	
	private OnInterceptTouchListener mOnInterceptTouchListener;
	
	public InterceptTouchLinearLayout(Context context) {
		super(context);
	}
	public InterceptTouchLinearLayout(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	
    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
    	if (mOnInterceptTouchListener != null) {
    		mOnInterceptTouchListener.onInterceptTouchEvent(ev);
		}
		// Returning false lets events keep flowing to the children, so the listener can only watch
		// them.
		return false;
	}
    public void setOnInterceptTouchListener(OnInterceptTouchListener onInterceptTouchListener){
    	this.mOnInterceptTouchListener = onInterceptTouchListener;
    }
    
	public static interface OnInterceptTouchListener{
    	public void onInterceptTouchEvent(MotionEvent ev);
    }
}
