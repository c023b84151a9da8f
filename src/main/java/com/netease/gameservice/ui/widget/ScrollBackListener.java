/*
 * Turns a fast rightward swipe on a view into a back press on the given activity. onTouch records
 * the raw start point on down and feeds moves to a VelocityTracker. On up it checks speed,
 * distance and direction before calling onBackPressed.
 */
package com.netease.gameservice.ui.widget;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.netease.gameservice.util.LogHelper;
import com.netease.share.sticker.util.ScreenUtil;

public class ScrollBackListener implements View.OnTouchListener {

	public ScrollBackListener(Activity a){
		mActivity = a;
	}
	
	/**
	 * Minimum rightward speed, in pixels per second, for a swipe to count.
	 */
	private static final int VELOCITYX = 100;
	private static final int VELOCITYY = 800;
	private float x1 = 0;
	private float y1 = 0;
	private float x2 = 0;
	private float y2 = 0;
	private final String TAG = ScrollBackListener.class.getSimpleName();
	private VelocityTracker vTracker = null;
	private Activity mActivity;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isConsumed = false;

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			LogHelper.i(TAG, "ACTION_DOWN");
			// The tracker is created once, on the first down, and kept for later gestures.
			if (vTracker == null) {
				vTracker = VelocityTracker.obtain();
				vTracker.addMovement(event);
			}
			x1 = event.getRawX();
			y1 = event.getRawY();
			
			break;
		case MotionEvent.ACTION_UP:
			LogHelper.i(TAG, "ACTION_UP");
			int velocX = 0;
			int velocY = 0;
			// Without a tracker the end point stays 0, so distX is minus the start x and never
			// passes the distance check.
			x2 = 0;
			y2 = 0;
			if (vTracker != null) {
				vTracker.addMovement(event);
				// pixels per second
				vTracker.computeCurrentVelocity(1000);
				velocX = (int) vTracker.getXVelocity();
				velocY = (int) vTracker.getYVelocity();
				x2 = event.getRawX();
				y2 = event.getRawY();
			}
			LogHelper.i(TAG, "velocX = " + velocX);
			LogHelper.i(TAG, "velocY = " + velocY);
			float distX = x2 - x1;
			float distY = y2 - y1;
			LogHelper.i(TAG, "distX = " + distX);
			LogHelper.i(TAG, "distY = " + distY);
			float absDistY = Math.abs(distY);
			// positive when the swipe is more to the right than vertical
			float Xselect = distX - absDistY;
			// a fast enough rightward swipe over a sixth of the screen width goes back
			float screenWidth = ScreenUtil.screenWidth;
			// On a 1080-pixel-wide screen, a swipe 300 right and 120 up at 500 px/s gives Xselect
			// 180 and beats the 180-pixel bar, so back is pressed.
			if (velocX > VELOCITYX && Xselect > 0 && (distX > screenWidth / 6)) {
				LogHelper.i(TAG, "scroll to right " + velocX);
				handleBackEvent();
				isConsumed = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			LogHelper.i(TAG, "ACTION_MOVE");
			if (vTracker != null) {
				vTracker.addMovement(event);
			}
			break;
		}

		// True only after a back press, so other touches still reach the view's own handling.
		return isConsumed;
	}
	
	private void handleBackEvent(){
		if(mActivity != null){
			mActivity.onBackPressed();
		}
	}
}
