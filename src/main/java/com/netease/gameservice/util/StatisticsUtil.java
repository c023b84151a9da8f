/*
 * Forwards analytics calls to the Frontia statistics service while shielding callers from its
 * failures: each method fetches the statistics object anew, makes one call, and turns any
 * exception into an info-level log line. The start and end methods come in pairs for page views
 * and timed events. This class keeps no state, so matching each start with its end is up to the
 * caller.
 */
package com.netease.gameservice.util;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaStatistics;

public class StatisticsUtil {
	/**
	 * Builds a one-off Event from the id and label, unlike eventStart and eventEnd, which take an
	 * Event the caller has already built.
	 */
	public static void logEvent(String eventId, String label) {
		try {
			FrontiaStatistics statistics = Frontia.getStatistics();
			FrontiaStatistics.Event event = new FrontiaStatistics.Event(eventId, label);
			statistics.logEvent(event);
		} catch (Exception e) {
			LogHelper.i("StatisticsUtil", "fail to log event");
		}
	}

	public static void pageviewStart(Object context, String label) {
		try {
			FrontiaStatistics statistics = Frontia.getStatistics();
			statistics.pageviewStart(context, label);
		} catch (Exception e) {
			LogHelper.i("StatisticsUtil", "fail to log event");
		}
	}

	public static void pageviewEnd(Object context, String label) {
		try {
			FrontiaStatistics statistics = Frontia.getStatistics();
			statistics.pageviewEnd(context, label);
		} catch (Exception e) {
			LogHelper.i("StatisticsUtil", "fail to log event");
		}
	}

	public static void eventStart(FrontiaStatistics.Event event) {
		try {
			FrontiaStatistics statistics = Frontia.getStatistics();
			statistics.eventStart(event);
		} catch (Exception e) {
			LogHelper.i("StatisticsUtil", "fail to log event");
		}
	}

	/**
	 * Meant to close the Event passed to eventStart; nothing in this class checks that the two
	 * calls match.
	 */
	public static void eventEnd(FrontiaStatistics.Event event) {
		try {
			FrontiaStatistics statistics = Frontia.getStatistics();
			statistics.eventEnd(event);
		} catch (Exception e) {
			LogHelper.i("StatisticsUtil", "fail to log event");
		}
	}
}
