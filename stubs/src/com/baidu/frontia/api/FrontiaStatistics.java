/*
 * Stand-in for Baidu Frontia's statistics (com.baidu.frontia.api), a service that is not to
 * be had, not rebuilt: events and page views are written to the Android log (tag
 * "FrontiaStatistics") and nothing is sent.
 */
package com.baidu.frontia.api;

import android.content.Context;
import android.util.Log;

import com.baidu.mobstat.SendStrategyEnum;

public class FrontiaStatistics {
	private static final String TAG = "FrontiaStatistics";

	public static class Event {
		private final String eventId;
		private final String label;

		public Event(String eventId, String label) {
			this.eventId = eventId;
			this.label = label;
		}

		@Override
		public String toString() {
			return eventId + "/" + label;
		}
	}

	public FrontiaStatistics(Context context) {
	}

	public void setReportId(String reportId) {
		Log.d(TAG, "report id " + reportId);
	}

	public void setAppDistributionChannel(String channel) {
		Log.d(TAG, "channel " + channel);
	}

	public void enableExceptionLog() {
		Log.d(TAG, "exception log enabled");
	}

	public void start(SendStrategyEnum strategy, int initialDelay, int interval, boolean onlyWifi) {
		Log.d(TAG, "start " + strategy + " delay " + initialDelay + " interval " + interval
				+ " wifi only " + onlyWifi);
	}

	public void logEvent(Event event) {
		Log.d(TAG, "event " + event);
	}

	public void eventStart(Event event) {
		Log.d(TAG, "event start " + event);
	}

	public void eventEnd(Event event) {
		Log.d(TAG, "event end " + event);
	}

	public void pageviewStart(Object page, String pageName) {
		Log.d(TAG, "page start " + pageName);
	}

	public void pageviewEnd(Object page, String pageName) {
		Log.d(TAG, "page end " + pageName);
	}
}
