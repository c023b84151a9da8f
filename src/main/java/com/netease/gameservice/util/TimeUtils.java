package com.netease.gameservice.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class TimeUtils {

	/**
	 * Checks checkIfDone() on the main thread every interval ms, starting at once, and calls
	 * onDone() there the first time it returns true. Gives up silently after timeout ms.
	 */
	public static abstract class WaitTill {
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private final long mInterval;
		private final long mDeadline;

		public WaitTill(long interval, long timeout) {
			mInterval = interval;
			// Uses the same clock as Handler delays, so wall-clock changes do not move the
			// deadline.
			mDeadline = SystemClock.uptimeMillis() + timeout;
			mHandler.post(mCheck);
		}

		private final Runnable mCheck = new Runnable() {
			@Override
			public void run() {
				if (checkIfDone()) {
					onDone();
				} else if (SystemClock.uptimeMillis() < mDeadline) {
					mHandler.postDelayed(this, mInterval);
				}
			}
		};

		public abstract boolean checkIfDone();

		public abstract void onDone();
	}
}
