/*
 * Drives the app end to end under Robolectric through an AppHost to check the news feed, article
 * viewers, favourites and comments. Each test builds a fresh host, usually through mainScreen,
 * then acts through view ids or visible text. The helpers find the pager page now in view, read
 * its list rows without header and footer views, fake finger drags and taps, and read the last
 * toast. They check outcomes in the requests recorded by AppHost's server and in the app's SQLite
 * tables. The expected counts, ids and titles come from that server's canned data.
 */
package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.model.CommentItem;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.activity.CommentListViewActivity;
import com.netease.gameservice.ui.activity.MyCollectActivity;
import com.netease.gameservice.ui.activity.NewsViewerActivity;
import com.netease.gameservice.ui.activity.NewsViewerNoTitleBarActivity;
import com.netease.gameservice.ui.activity.NewsViewerWithTitleBarActivity;
import com.netease.gameservice.ui.activity.WebAppActivity;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.NewsListView;
import com.netease.gameservice.util.AppDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The news: the feed, articles, likes, favourites, comments and sharing. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobTest {

    /** A new user on the main screen's news tab. */
    static AppHost mainScreen() {
        AppHost host = new AppHost();
        host.launch();
        // Pressing guide_enter_btn leaves the first-run guide, and the assertion stops the test
        // early if that did not land on MainActivity.
        host.click("guide_enter_btn");
        assertEquals(MainActivity.class, host.current().getClass());
        return host;
    }

    /** The news tab's page now shown. */
    static NewsListView page(AppHost host) {
        // The cast throws ClassCastException when the pager is showing a tab whose page is not a
        // NewsListView.
        return (NewsListView) shownPage(host);
    }

    /** The page the screen's tab pager (tab_content_pager) shows. */
    static View shownPage(AppHost host) {
        // The pager lays its pages out side by side and scrolls to the current one, so the page
        // whose left edge equals scrollX is the one in view. If no page matches, for example
        // before layout, an AssertionError is thrown.
        ViewPager pager = (ViewPager) host.find("tab_content_pager");
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    static PullToRefreshListView list(NewsListView page) {
        return (PullToRefreshListView) page.findViewById(R.id.news_content_list);
    }

    /** The news rows (the banner header left out). */
    static NewsItem row(NewsListView page, int i) {
        ListView list = list(page).getRefreshableView();
        // The header count is added so that index 0 means the first news item and not the banner
        // header row.
        return (NewsItem) list.getAdapter().getItem(i + list.getHeaderViewsCount());
    }

    static int rows(NewsListView page) {
        ListView list = list(page).getRefreshableView();
        // For example, 22 adapter entries with one header and one footer give 20 news rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** A finger drag of dy pixels down (positive) or up (negative) over the view. */
    static void drag(AppHost host, View v, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        // The drag starts 10 px inside the top edge when moving down and 10 px inside the bottom
        // edge when moving up, so the whole drag stays on the view.
        float y = dy > 0 ? 10 : v.getHeight() - 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // There are ten moves 20 ms apart, each a tenth further. With dy = -400, each step
            // moves 40 px up and the last reaches y - 400.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        // The UP event comes at 220 ms at the full offset, and settle lets the refresh or load it
        // set off finish.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + dy, 0));
        host.settle();
    }

    /** A tap on a button that only changes this screen: no page to wait for. */
    static void tap(AppHost host, String id) {
        // performClick returns true only if a click listener ran, and the id is the failure
        // message. run(800) then advances the clock enough for toasts and counts to update.
        assertTrue(id, host.find(id).performClick());
        host.run(800);
    }

    static boolean requested(String part) {
        // Every recorded request is matched by substring, so any piece of a URL, even an unencoded
        // tag, can be passed.
        for (String r : AppHost.server().state().requests()) {
            if (r.contains(part)) {
                return true;
            }
        }
        return false;
    }

    static int count(AppHost host, String sql, String... args) {
        // The query must return one row whose first column is an int, such as count(*). The result
        // of moveToFirst is not checked, so an empty result fails at getInt.
        Cursor c = ((GameServiceApplication) host.getApp()).getDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** The text of the last toast, plain or the app's own (GSToast). */
    static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        // GSToast carries its text in a custom view's content_textview. When the latest toast has
        // no such view, the plain toast text is used instead.
        TextView v = t == null || t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.content_textview);
        return v != null ? v.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Shows the banner's item with this id and taps it. */
    static void tapBanner(AppHost host, NewsListView page, int id) {
        ViewPager banner = page.getBanner().getViewPager();
        for (int i = 1; i < Math.max(2, banner.getAdapter().getCount() - 1); i++) {
            // Moving without animation lets getCurrentItem report the new item straight away.
            banner.setCurrentItem(i, false);
            if (page.getBanner().getCurrentItem().id == id) {
                page.getBanner().performClick();
                host.settle();
                return;
            }
        }
        // The message names the page's left edge and the host state, so a failure shows which tab
        // was searched.
        throw new AssertionError("no banner " + id + " on page " + page.getLeft() + " of " + host.describe());
    }

    @Test
    public void theFeedShowsThreeTabsOfNewsWithBannersAndLoadsMore() {
        AppHost host = mainScreen();
        TabWidget tabs = (TabWidget) host.find("tabs");
        assertEquals(3, tabs.getTabCount());
        // Each tab ends at or before the next one starts, so the three sit side by side without
        // overlapping.
        assertTrue(tabs.getChildTabViewAt(0).getRight() <= tabs.getChildTabViewAt(1).getLeft());
        assertTrue(tabs.getChildTabViewAt(1).getRight() <= tabs.getChildTabViewAt(2).getLeft());
        // The first load of the featured list asks for page fields with an empty fourth field, as
        // in the refresh URL form checked in NewsRulesTest.
        assertTrue(requested("cms.example/xiaomei/news_list/_1_20__首页.html"));

        NewsListView featured = page(host);
        assertEquals(20, rows(featured));
        assertEquals("云梦剑歌赛季更新公告", row(featured, 0).title);
        assertEquals(2, featured.getBanner().getViewPager().getAdapter().getCount() - 2);

        ListView lv = list(featured).getRefreshableView();
        // Selecting the last adapter position puts the list at its end, so the upward drag that
        // follows triggers a load-more rather than a scroll.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        host.run(300);
        drag(host, list(featured), -400);
        // The load-more URL carries 103 in the field that was empty on the first load.
        assertTrue(requested("news_list/_1_20_103_首页.html"));
        assertEquals(22, rows(featured));
        // Two rows are appended after the first 20, and the last of them has id 101.
        assertEquals(101, row(featured, 21).id);

        host.click("手游");
        NewsListView mobile = page(host);
        assertEquals(11, rows(mobile));
        for (int i = 0; i < rows(mobile); i++) {
            // After switching tabs, every row on this tab has an odd game_id in the server's data.
            assertEquals(1, Integer.parseInt(row(mobile, i).game_id) % 2);
        }
        assertEquals(92, mobile.getBanner().getCurrentItem().id);
        // Banners are cached in news_list with is_banner set to '1', and at least the two featured
        // ones are there.
        assertTrue(count(host, "select count(*) from news_list where is_banner='1'") >= 2);
    }

    @Test
    public void aRowOpensTheArticleAndIsMarkedReadABannerOpensItOrAsksToLogIn() {
        AppHost host = mainScreen();
        NewsListView featured = page(host);
        NewsItem first = row(featured, 0);
        // The row is opened by clicking its title text, which goes through the row's click
        // handling.
        host.click(first.title);
        assertEquals(NewsViewerWithTitleBarActivity.class, host.current().getClass());
        assertTrue(requested("cms.example/xiaomei/news/" + first.id + ".html"));
        assertEquals(View.VISIBLE, host.find("webview").getVisibility());
        // Opening an article writes one news_state row for its id, and after going back that shows
        // as news_is_read on the same row.
        assertEquals(1, count(host, "select count(*) from news_state where news_id=?", "" + first.id));
        host.back();
        assertTrue(row(featured, 0).news_is_read);

        // Banner 91 tapped while logged out shows the login prompt dialog instead of opening a
        // screen, and its left button is pressed before the retry.
        tapBanner(host, featured, 91);
        DialogNormal dialog = (DialogNormal) ShadowDialog.getLatestDialog();
        assertEquals("请先登录后再进入", dialog.mContentTextView.getText().toString());
        dialog.mLeftButton.performClick();

        // once logged in (as the login screen leaves it), the same banner opens the web app with the sid
        AppDataHelper prefs = AppDataHelper.getInstance(host.getApp());
        prefs.putBoolean("isLogin", true);
        tapBanner(host, featured, 91);
        assertEquals(WebAppActivity.class, host.current().getClass());
        // The web app URL has the stored sid put into it.
        assertTrue(requested("portal.example/webapp/event.html?sid=" + prefs.getString("sid", null)));
        // a banner without sid=%s opens the article with its actions: see the next test
    }

    @Test
    public void theArticleIsLikedCollectedAndShared() {
        AppHost host = mainScreen();
        tapBanner(host, page(host), 90);
        assertEquals(NewsViewerNoTitleBarActivity.class, host.current().getClass());
        assertTrue(requested("cms.example/xiaomei/news/90.html"));
        // one like kept by the server before
        assertEquals("1", ((TextView) host.find("tv_newsviewer_favour_num")).getText().toString());
        tap(host, "rlayout_newsviewer_favour");
        assertTrue(requested("cms.example/comment/favour?newsid=90&sid="));
        assertEquals("点赞成功", toast());
        assertEquals("2", ((TextView) host.find("tv_newsviewer_favour_num")).getText().toString());

        tap(host, "rlayout_newsviewer_collect");
        assertEquals("收藏成功", toast());
        // Collecting stores a my_collect row keyed by the news id together with the article's game
        // name.
        assertEquals(1, count(host, "select count(*) from my_collect where news_id=90 and game='星海远航'"));

        host.click("rlayout_newsviewer_share");
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first entry of the share chooser is picked, and after 1 s the resulting toast
        // carries both the article title and its URL.
        share.getListView().performItemClick(share.getListView(), 0, 0);
        host.run(1000);
        assertTrue(toast().contains("年终盛典开幕"));
        assertTrue(toast().contains("http://cms.example/xiaomei/news/90.html"));

    }

    @Test
    public void favouritesListNewestFirstDeleteTheChosenAndOpenOneAgain() {
        AppHost host = mainScreen();
        // two articles collected in the viewer (as the test above does), 92 the later
        SQLiteDatabase db = ((GameServiceApplication) host.getApp()).getDatabase();
        String[][] collected = { { "90", "星海远航", "年终盛典开幕" }, { "92", "铁甲纷争", "手游新品推荐" } };
        for (int i = 0; i < 2; i++) {
            ContentValues cv = new ContentValues();
            cv.put("news_id", Integer.parseInt(collected[i][0]));
            cv.put("game", collected[i][1]);
            cv.put("title", collected[i][2]);
            // The collect_time values are 60 s and 59 s ago, so 92 is the later one and must head
            // the list.
            cv.put("collect_time", System.currentTimeMillis() - 60000 + i * 1000);
            cv.put("url", "http://cms.example/xiaomei/news/" + collected[i][0] + ".html");
            cv.put("type", 0);
            db.insert("my_collect", null, cv);
        }

        host.click("我");
        host.click("my_collect_layout");
        assertEquals(MyCollectActivity.class, host.current().getClass());
        ListView list = (ListView) host.find("lv_mycollect_collectlist");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("手游新品推荐", ((TextView) list.getChildAt(0).findViewById(R.id.tv_mycollect_theme)).getText());

        tap(host, "titlebar_btn_1");
        // Position 1 is article 90, the older one. After titlebar_btn_1, choosing it and pressing
        // delete removes it from both the list and the my_collect table.
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.run(300);
        tap(host, "rlayour_collect_delete");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, count(host, "select count(*) from my_collect where news_id=90"));

        host.click("手游新品推荐");
        assertEquals(NewsViewerNoTitleBarActivity.class, host.current().getClass());
        tap(host, "rlayout_newsviewer_collect");
        // Two collect taps on an article that is already collected still leave exactly one row for
        // 92.
        tap(host, "rlayout_newsviewer_collect");
        assertEquals(1, count(host, "select count(*) from my_collect where news_id=92 and game='铁甲纷争'"));
    }

    @Test
    public void commentsAreListedNewestFirstAndOneIsPosted() {
        AppHost host = mainScreen();
        tapBanner(host, page(host), 90);
        host.click("rlayout_newsviewer_comment");
        assertEquals(CommentListViewActivity.class, host.current().getClass());
        assertTrue(requested("cms.example/comment/list?newsid=90&"));
        ListView list = ((PullToRefreshListView) host.find("lv_comment_list")).getRefreshableView();
        assertTrue(list.getAdapter().getCount() >= 2);
        assertTrue(host.current().findViewById(R.id.speech_imageview).isEnabled());
        List<CommentItem> shown = new java.util.ArrayList<CommentItem>();
        // Only CommentItem entries are gathered, because the adapter may hold other kinds of rows.
        // Their ids must strictly fall, newest first.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof CommentItem) {
                shown.add((CommentItem) list.getAdapter().getItem(i));
            }
        }
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.get(i - 1).id > shown.get(i).id);
        }

        EditText text = (EditText) host.find("et_comment_text");
        text.requestFocus();
        text.setText("写得真好");
        host.click("btn_comment_send");
        assertTrue(requested("cms.example/comment/add?archiveId=90&msg="));
        // The posted comment appears at once with 待审核 in its time field, before any reload. After
        // back and reopen it is still listed.
        assertEquals("待审核", ((TextView) host.find("comment_item_time_tv")).getText().toString());
        assertEquals("写得真好", ((TextView) host.find("comment_item_text_tv")).getText().toString());

        host.back();
        host.click("rlayout_newsviewer_comment");
        assertEquals("写得真好", ((TextView) host.find("comment_item_text_tv")).getText().toString());
    }

    @Test
    public void theOlderViewerOpensAnArticleWithItsGameName() {
        AppHost host = new AppHost();
        host.launch();
        NewsItem item = new NewsItem();
        item.id = 105;
        item.game_id = "5";
        item.title = "卡牌物语新版本前瞻";
        item.url = "http://cms.example/xiaomei/news/105.html";
        // The older viewer takes its article as the NewsItem extra "news_item". It shows the game
        // name for game_id 5 in the title bar, and titlebar_btn_2 collects it under that name.
        host.start(new Intent(host.getApp(), NewsViewerActivity.class).putExtra("news_item", item));
        assertEquals("卡牌物语", ((TextView) host.find("titlebar_title")).getText().toString());
        assertEquals(View.VISIBLE, host.find("webview").getVisibility());
        host.click("titlebar_btn_2");
        assertEquals(1, count(host, "select count(*) from my_collect where news_id=105 and game='卡牌物语'"));
        // an article of a game that is not in the game list loads too
        item.game_id = "99";
        host.start(new Intent(host.getApp(), NewsViewerActivity.class).putExtra("news_item", item));
        // The web view's last loaded URL must equal item.url.
        assertEquals(item.url, shadowOf(((GSWebView) host.find("webview")).getWebView()).getLastLoadedUrl());
    }
}
