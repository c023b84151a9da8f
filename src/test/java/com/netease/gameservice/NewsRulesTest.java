/*
 * Checks the rules under the news list. It covers how CMSHelper forms list URLs, and when
 * NewsListView shows cached rows or fetches again. times counts recorded server requests matching
 * a URL piece, and each test compares counts taken before and after an action, so earlier loads do
 * not matter. The refresh tests store a last-refresh time under "#" plus the tag in AppDataHelper
 * to place it before or after a threshold.
 */
package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.netease.gameservice.ui.widget.NewsListView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the news rests on: the news list's URL form, the cache, the refresh times. */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {

    static int times(String part) {
        int n = 0;
        for (String r : AppHost.server().state().requests()) {
            // This counts every match, unlike NewsJobTest.requested, which stops at the first, so
            // one extra fetch is visible.
            n += r.contains(part) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void newsUrlsKeepEmptyFieldsAndTheStoredBase() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String base = "http://cms.example/xiaomei/news_list/";
        String home = "%E9%A6%96%E9%A1%B5";
        // A list URL is five underscore-separated fields followed by a percent-encoded UTF-8 type.
        // A field with no value stays empty, so two underscores sit together, as in "_1_20__" on a
        // refresh with no last id.
        assertEquals(base + "_1_20__" + home + ".html", CMSHelper.refreshNewsByTagAndType(a, "首页", "1", 20));
        assertEquals(base + "_1_20_103_" + home + ".html", CMSHelper.loadMoreNewsByTagAndType(a, "首页", "1", 20, 103));
        assertEquals(base + "3__20__%E6%96%B0%E9%97%BB.html", CMSHelper.refreshNewsByGameAndType(a, "3", "新闻", 20));
        assertEquals(base + "3__20_7_%E6%96%B0%E9%97%BB.html", CMSHelper.loadMoreNewsByGameAndType(a, "3", "新闻", 20, 7));
        // This call fills the first two fields and leaves the type empty, which gives
        // "3_5_20__.html".
        assertEquals(base + "3_5_20__.html", CMSHelper.refreshForumSubjectUrl(a, 3, 5, 20));
        AppDataHelper.getInstance(a).putString("cms_newslist", "http://cms.example/other/");
        // Storing cms_newslist replaces the base that every later URL starts with.
        assertEquals("http://cms.example/other/_2_20__" + home + ".html", CMSHelper.refreshNewsByTagAndType(a, "首页", "2", 20));
    }

    @Test
    public void cachedNewsShowsWithoutAFetchAndRefreshesOnlyAfterAnHour() {
        // The host is created for its recording server and its clock, even though the view lives
        // on a bare Activity.
        AppHost host = new AppHost();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SQLiteDatabase db = DBHelper.getDatabase(a);
        for (int id : new int[] { 6, 7, 8 }) {
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("title", "缓存" + id);
            cv.put("time", "2026-12-01 10:00:00");
            cv.put("link", "http://cms.example/xiaomei/news/" + id + ".html");
            cv.put("is_banner", id == 8 ? "1" : "0");
            cv.put("game_id", "1");
            // Row 6's tag set is "13,", which must keep it out of tag 3 even though that text ends
            // in "3,".
            cv.put("tag_id_set", id == 6 ? "13," : "3,"); // 6 is of another tag
            cv.put("sort_set", "首页,");
            db.insert("news_list", null, cv);
        }
        String url = "news_list/_3_20__首页.html";
        int before = times(url);
        // A last refresh 30 minutes ago is within the hour, so refreshData must show the cache
        // without a request. Of rows 7 and 8, 8 is the banner, which leaves only 7 as a row.
        AppDataHelper.getInstance(a).putLong("#3", System.currentTimeMillis() - 30 * 60 * 1000);
        NewsListView view = new NewsListView(a);
        view.setBannerEnabled(true);
        view.initWithTagAndType("3", "首页");
        view.refreshData();
        host.run(1500);
        assertEquals(before, times(url));
        assertEquals(1, NewsJobTest.rows(view));
        assertEquals("缓存7", NewsJobTest.row(view, 0).title);
        assertEquals(8, view.getBanner().getCurrentItem().id);

        // A last refresh 61 minutes ago is past the hour, so exactly one fetch follows, and the
        // stored time is reset to within 5 s of now.
        AppDataHelper.getInstance(a).putLong("#3", System.currentTimeMillis() - 61 * 60 * 1000);
        view.refreshData();
        host.run(1500);
        assertEquals(before + 1, times(url));
        assertTrue(NewsJobTest.rows(view) > 1);
        assertTrue(System.currentTimeMillis() - AppDataHelper.getInstance(a).getLong("#3", 0) < 5000);
    }

    @Test
    public void aPullRefreshesAfterAMinuteElseSaysItIsNewest() {
        AppHost host = new AppHost();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String url = "news_list/_2_20__首页.html";
        NewsListView view = new NewsListView(a);
        view.initWithTagAndType("2", "首页");
        host.run(1500);
        int before = times(url);
        // Attaching the view lays it out so that it can receive the touch drag.
        a.setContentView(view);
        host.run(100);
        // Right after the initial load the refresh time is fresh, so a downward pull sends no
        // request.
        NewsJobTest.drag(host, NewsJobTest.list(view), 400);
        assertEquals(before, times(url));

        // With the time set 2 minutes back, past the one-minute limit, the next pull fetches
        // exactly once.
        AppDataHelper.getInstance(a).putLong("#2", System.currentTimeMillis() - 2 * 60 * 1000);
        NewsJobTest.drag(host, NewsJobTest.list(view), 400);
        assertEquals(before + 1, times(url));
    }
}
