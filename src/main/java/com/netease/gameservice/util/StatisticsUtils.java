/*
 * Thin wrappers that log events and page views through Baidu Frontia statistics. Each call fetches
 * the statistics instance afresh and catches any Exception, logging the same message, so a failure
 * inside the statistics library never reaches the caller.
 */
package com.netease.gameservice.util;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaStatistics;

public class StatisticsUtils {
    public static void logEvent(String eventId, String eventLabel) {
        try {
            FrontiaStatistics statIns = Frontia.getStatistics();
            // Builds the event from the id and label and logs it in one call, whereas eventStart
            // and eventEnd take an Event the caller has already built.
            FrontiaStatistics.Event event = new FrontiaStatistics.Event(
                    eventId, eventLabel);
            statIns.logEvent(event);
        } catch (Exception e) {
            LogHelper.i("StatisticsUtil", "fail to log event");
        }
    }

    /**
     * Opens a page view for obj under pageName; pageviewEnd takes the same pair of arguments to
     * close it.
     */
    public static void pageviewStart(Object obj, String pageName) {
        try {
            FrontiaStatistics statIns = Frontia.getStatistics();
            statIns.pageviewStart(obj, pageName);
        } catch (Exception e) {
            LogHelper.i("StatisticsUtil", "fail to log event");
        }
    }

    public static void pageviewEnd(Object obj, String pageName) {
        try {
            FrontiaStatistics statIns = Frontia.getStatistics();
            statIns.pageviewEnd(obj, pageName);
        } catch (Exception e) {
            LogHelper.i("StatisticsUtil", "fail to log event");
        }
    }

    public static void eventStart(FrontiaStatistics.Event event) {
        try {
            FrontiaStatistics statIns = Frontia.getStatistics();
            statIns.eventStart(event);
        } catch (Exception e) {
            LogHelper.i("StatisticsUtil", "fail to log event");
        }
    }

    public static void eventEnd(FrontiaStatistics.Event event) {
        try {
            FrontiaStatistics statIns = Frontia.getStatistics();
            statIns.eventEnd(event);
        } catch (Exception e) {
            LogHelper.i("StatisticsUtil", "fail to log event");
        }
    }

}
