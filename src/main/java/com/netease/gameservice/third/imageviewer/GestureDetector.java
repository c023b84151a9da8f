/*
 * Consumes touch events and reports scaling state and gestures to one listener.
 */
package com.netease.gameservice.third.imageviewer;

import android.view.MotionEvent;

public interface GestureDetector {

	boolean onTouchEvent(MotionEvent ev);
	
	boolean isScaling();
	
	void setOnGestureListener(OnGestureListener listener);
}
