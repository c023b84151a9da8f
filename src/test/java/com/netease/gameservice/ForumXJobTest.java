package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.netease.gameservice.util.AppDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web forum, the forum-first home and the older forum (X). */
@RunWith(RobolectricTestRunner.class)
public class ForumXJobTest {

    private static AppHost started() {
        AppHost host = new AppHost();
        if (host.launch() instanceof GuideActivity) {
            host.click("guide_enter_btn");
        }
        return host;
    }

    /** Taps a game of the forum tab; the list slides away (a view animation) before the forum opens. */
    private static void openForum(AppHost host, String game, String screen) {
        host.click(game);
        for (int i = 0; i < 20 && !host.current().getClass().getSimpleName().equals(screen); i++) {
            host.run(500);
        }
        host.settle();
        assertEquals(screen, host.current().getClass().getSimpleName());
    }

    private static String text(AppHost host, String id) {
        return String.valueOf(((TextView) host.find(id)).getText());
    }

    @Test
    public void aGameInNeitherNativeListOpensTheWebForumFromItsConfig() {
        AppHost host = started();
        host.click("论坛");
        openForum(host, "铁甲纷争", "ForumInWebActivity");
        assertEquals("铁甲纷争论坛", text(host, "titlebar_title"));
        // this build (app_type 3) stores no forum config, so there is no page yet
        assertNotNull(host.find("敬请期待!"));
        host.back();
        // a forum-first build (app_type 2) stores the game's forum config and opens its page
        AppDataHelper.getInstance(host.getApp()).putInt("app_type", 2);
        openForum(host, "铁甲纷争", "ForumInWebActivity");
        String page = AppHost.server().data().getJSONObject("game_configs").getJSONObject("3")
                .getJSONArray("论坛").getJSONObject(0).getString("link");
        assertEquals(page, ((com.netease.gameservice.ui.widget.GSWebView) host.find("forum_webview"))
                .getWebView().getUrl());
        host.click("titlebar_btn_3");
        assertEquals("SelectGameActivity", host.current().getClass().getSimpleName());
    }

    @Test
    public void theForumFirstHomeFromTheForumPicker() {
        AppHost host = started();
        // a forum-first build (app_type 2); StartActivity of this one always sets 3
        AppDataHelper.getInstance(host.getApp()).putInt("app_type", 2);
        host.start(new Intent(host.getApp(), SelectForumActivity.class));
        host.click("riv_icon2");
        assertEquals(MainForumActivity.class, host.current().getClass());
        assertEquals("幻境奇谈", text(host, "tv_title"));
        assertEquals("新版本内容抢先看", text(host, "tv_item_content_1"));
        assertNotNull(host.find("官网"));              // assistant grid
        assertNotNull(host.find("江湖闲谈"));          // sections from the forum server
        assertNotNull(host.find("幻境新人报到"));      // posts of the configured section
        host.click("rlayout_item_2");                  // essence "721_3": the thread
        assertEquals("ForumThreadDetailActivity", host.current().getClass().getSimpleName());
        host.back();
        host.click("rlayout_user");
        // the drawer slides in only as it is drawn, which this host does not do: tap its rows directly
        host.current().findViewById(R.id.rlayout_service).performClick();
        host.settle();
        assertEquals("ServiceActivity", host.current().getClass().getSimpleName());
        host.back();
        host.current().findViewById(R.id.rlayout_more_forum).performClick();
        host.settle();
        assertEquals("ForumMoreActivity", host.current().getClass().getSimpleName());
        System.out.println(host.describe());
    }

    /** A player who logged in before (account player@163.com, forum member 星海旅人). */
    private static AppHost loggedIn() {
        AppHost host = new AppHost();
        String token = AppHost.server().state().issueToken("player@163.com");
        AppDataHelper prefs = AppDataHelper.getInstance(host.getApp());
        prefs.putString("account", "player@163.com");
        prefs.putString("loginToken", token);
        if (host.launch() instanceof GuideActivity) {
            host.click("guide_enter_btn");
        }
        return host;
    }

    @Test
    public void theOlderForumReadReplyFavouritePost() {
        AppHost host = loggedIn();
        host.click("论坛");
        openForum(host, "幻境奇谈", "ForumActivity");
        System.out.println(host.describe());
        host.click("幻境新人报到");
        System.out.println(host.describe());
        host.type("content_edittext", "报到回复");
        host.click("send_button");
        System.out.println(host.describe());
        host.click("titlebar_right_layout2");
        host.click("titlebar_right_layout1");
        System.out.println(host.describe());
        host.back();
        host.back();
        host.click("titlebar_right_4");
        System.out.println(host.describe());
        host.type("title_edittext", "新帖标题");
        host.type("body_edittext", "新帖内容");
        host.click("titlebar_right_textview1");
        System.out.println(host.describe());
        System.out.println(AppHost.server().data().getJSONObject("forum").getJSONArray("threads"));
        System.out.println(AppHost.server().data().getJSONObject("forum").getJSONArray("favorites"));
    }

    @Test
    public void theOlderForumNoticesAndUserCentre() {
        AppHost host = loggedIn();
        host.click("论坛");
        openForum(host, "幻境奇谈", "ForumActivity");
        host.click("titlebar_right_3");
        System.out.println(host.describe());
        host.back();
        host.click("titlebar_right_2");
        System.out.println(host.describe());
    }

    @Test
    public void screensNothingOpensWorkWithTheirExtras() {
        AppHost host = started();
        android.app.Application app = host.getApp();
        host.start(new Intent(app, com.netease.gameservice.ui.activity.GameForumActivity.class)
                .putExtra("name", "幻境奇谈").putExtra("forum_url", "http://mobile.forum.example/"));
        assertEquals("论坛", text(host, "titlebar_title"));
        assertEquals("http://mobile.forum.example/", ((com.netease.gameservice.ui.widget.GSWebView)
                host.find("forum_webview")).getWebView().getUrl());
        host.click("titlebar_back_btn");

        host.start(new Intent(app, com.netease.gameservice.ui.activity.ForumWebActivity.class)
                .putExtra("url", "http://forum.example/thread-1.html"));
        assertEquals("http://forum.example/thread-1.html", ((com.netease.gameservice.ui.widget.WebViewForFroumWeb)
                host.current().findViewById(R.id.app_webview)).getWebView().getUrl());
        host.click("titlebar_back_btn");

        host.start(new Intent(app, com.netease.gameservice.ui.activity.ForumSectionActivity.class)
                .putExtra("name", "星海远航"));
        host.click("titlebar_btn_3");
        System.out.println(host.describe());
        host.click("综合讨论");
        System.out.println(host.describe());
        host.click("论坛规则（必读）");
        System.out.println(host.describe());
        host.back();
        host.back();

        host.start(new Intent(app, com.netease.gameservice.ui.VideoActivity.class));
        System.out.println(host.describe());
        host.click("titlebar_back_btn");
        assertEquals(MainActivity.class, host.current().getClass());
    }
}
