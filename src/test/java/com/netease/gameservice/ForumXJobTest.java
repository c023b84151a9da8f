package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.netease.gameservice.model.ForumPost;
import com.netease.gameservice.ui.widget.ForumListViewTopItem;
import com.netease.gameservice.util.AppDataHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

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
        assertEquals(host.describe(), screen, host.current().getClass().getSimpleName());
    }

    /** Waits (up to ten seconds) for a list's rows to come from the server. */
    private static void waitFor(AppHost host, String idOrText) {
        for (int i = 0; i < 20 && host.find(idOrText) == null; i++) {
            host.run(500);
        }
    }

    private static String text(AppHost host, String id) {
        return String.valueOf(((TextView) host.find(id)).getText());
    }

    /** Waits (up to ten seconds) for a web view's page to come from the server; gives the page's title. */
    private static String page(AppHost host, android.webkit.WebView web) {
        for (int i = 0; i < 20 && String.valueOf(web.getUrl()).equals(web.getTitle()); i++) {
            host.run(500);
        }
        return web.getTitle();
    }

    @Test
    public void aGameInNeitherNativeListOpensTheWebForumFromItsConfig() {
        AppHost host = started();
        host.click("论坛");
        assertTrue(host.click("rlayout_forum_hot_item7")); // six hot games: the seventh slot is empty
        assertEquals(MainActivity.class, host.current().getClass());
        openForum(host, "铁甲纷争", "ForumInWebActivity");
        assertEquals("铁甲纷争论坛", text(host, "titlebar_title"));
        // this build (app_type 3) stores no forum config, so there is no page yet
        assertNotNull(host.find("敬请期待!"));
        host.back();
        // a forum-first build (app_type 2) stores the game's forum config and opens its page
        AppDataHelper.getInstance(host.getApp()).putInt("app_type", 2);
        openForum(host, "tv_forum_hot_gamename3", "ForumInWebActivity");
        String page = AppHost.server().data().getJSONObject("game_configs").getJSONObject("3")
                .getJSONArray("论坛").getJSONObject(0).getString("link");
        com.netease.gameservice.ui.widget.GSWebView web = (com.netease.gameservice.ui.widget.GSWebView)
                host.current().findViewById(R.id.forum_webview);
        assertEquals(page, web.getWebView().getUrl());
        assertEquals("games.example/3.html", page(host, web.getWebView())); // the page came (its title)
        assertEquals(View.VISIBLE, web.getVisibility());                      // shown, no "load failed"
        host.click("titlebar_btn_3");
        assertEquals("SelectGameActivity", host.current().getClass().getSimpleName());
    }

    @Test
    public void theForumFirstHomeFromTheForumPicker() {
        AppHost host = loggedIn();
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
        host.click("rlayout_to_special");              // more than ten subjects: the header opens them all
        assertEquals("ForumSubjectListActivity", screen(host));
        assertEquals("新手专题", text(host, "titlebar_title"));
        host.click("新手专题：论坛报到帖");            // a subject on a forum thread opens the thread
        assertEquals("ForumThreadDetailActivity", screen(host));
        host.back();
        host.back();
        host.click("rlayout_item_1");                  // essence "版本前瞻": the game's page
        assertEquals("NewsViewerWithTitleBarActivity", screen(host));
        assertEquals("games.example/2.html", page(host, ((com.netease.gameservice.ui.widget.GSWebView)
                host.current().findViewById(R.id.webview)).getWebView()));
        assertNotNull(host.find("webview"));           // shown, no "load failed"
        host.back();
        host.click("rlayout_item_2");                  // essence "721_3": the thread
        assertEquals("ForumThreadDetailActivity", host.current().getClass().getSimpleName());
        host.back();
        host.click("rlayout_notice");                  // the forum's notices (logged in)
        assertEquals("ForumRemindActivity", screen(host));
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
        // switch to 星海远航, whose config has no banner, assistant, essence, subject or post rows
        host.type("et_forum_search", "无此游戏");
        assertNotNull(host.find("tv_forum_search_nothing_hint"));
        host.type("et_forum_search", "星海");
        assertNull(host.find("tv_forum_search_nothing_hint")); // matches show: the hint goes
        host.click("星海远航");
        waitFor(host, "综合讨论");                     // its sections from the forum server
        assertEquals(MainForumActivity.class, host.current().getClass());
        assertEquals("星海远航", text(host, "tv_title"));
        assertNull(host.find("llayout_group_1"));      // the last game's essence cards are gone
        assertNull(host.find("幻境新人报到"));         // and so are its post section's posts
    }

    /** A game switch whose config cannot be had keeps the last game; a post section without a forum id is skipped. */
    @Test
    public void aGameSwitchFallsBackOrSkipsWhatItCannotShow() {
        AppHost host = loggedIn();
        AppDataHelper.getInstance(host.getApp()).putInt("app_type", 2);
        host.start(new Intent(host.getApp(), SelectForumActivity.class));
        host.click("riv_icon2");
        com.alibaba.fastjson.JSONObject configs = AppHost.server().data().getJSONObject("game_configs");
        com.alibaba.fastjson.JSONObject kept = (com.alibaba.fastjson.JSONObject) configs.remove("1");
        try {
            switchTo(host, "星海远航");                // the server has no config for it
            assertEquals("幻境奇谈", text(host, "tv_title"));
            assertEquals("新版本内容抢先看", text(host, "tv_item_content_1"));
            com.alibaba.fastjson.JSONObject changed = com.alibaba.fastjson.JSON.parseObject(kept.toJSONString());
            changed.getJSONArray("论坛").add(com.alibaba.fastjson.JSON.parseObject("{\"id\":191,\"link\":\"\",\"type\":\"论坛\","
                    + "\"name\":\"帖子\",\"detail\":{\"template\":\"帖子\"},\"items\":[{\"id\":1911,\"link\":\"\","
                    + "\"type\":\"论坛\",\"name\":\"待定\",\"detail\":{\"template\":\"帖子\"}}]}"));
            configs.put("1", changed);
            switchTo(host, "星海远航");
            assertEquals(MainForumActivity.class, host.current().getClass());
            assertEquals("星海远航", text(host, "tv_title"));
        } finally {
            configs.put("1", kept);
        }
    }

    private static void switchTo(AppHost host, String game) {
        host.click("rlayout_user");
        host.current().findViewById(R.id.rlayout_more_forum).performClick();
        host.settle();
        host.type("et_forum_search", game.substring(0, 2)); // the whole name would match the search box too
        host.click(game);
    }

    @Test
    public void aSubjectListThatFailsToLoadLoadsAgainOnATouch() {
        AppHost host = loggedIn();
        AppDataHelper prefs = AppDataHelper.getInstance(host.getApp());
        prefs.putInt("forum_game_id", 2);
        prefs.putString("cms_newslist", "http://cms.example/gone/"); // the list cannot be had
        host.start(new Intent(host.getApp(), com.netease.gameservice.ui.activity.ForumSubjectListActivity.class)
                .putExtra("tagid", 7).putExtra("tagname", "新手专题"));
        assertNotNull(host.find(host.getApp().getString(R.string.loading_fail)));
        prefs.putString("cms_newslist", null);
        View loading = host.find("loading_view");
        loading.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.settle();
        waitFor(host, "新手专题：论坛报到帖");
        assertNotNull(host.find("新手专题：论坛报到帖"));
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

    private static String screen(AppHost host) {
        return host.current().getClass().getSimpleName();
    }

    private static com.alibaba.fastjson.JSONArray kept(String list) {
        return AppHost.server().data().getJSONObject("forum").getJSONArray(list);
    }

    private static boolean keptHas(String list, String key, Object value, String key2, Object value2) {
        for (Object o : kept(list)) {
            com.alibaba.fastjson.JSONObject j = (com.alibaba.fastjson.JSONObject) o;
            if (String.valueOf(value).equals(j.getString(key)) && String.valueOf(value2).equals(j.getString(key2))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theOlderForumReadReplyFavouriteSharePost() {
        AppHost host = loggedIn();
        host.click("论坛");
        openForum(host, "幻境奇谈", "ForumActivity");
        assertNotNull(host.find("江湖闲谈"));
        host.click("幻境新人报到");
        assertEquals("ForumThreadDetailActivity", screen(host));
        assertNotNull(host.find("欢迎来到幻境奇谈论坛。"));
        host.type("content_edittext", "报到回复");
        host.click("send_button");
        assertNotNull(host.find("报到回复"));
        assertTrue(keptHas("posts", "message", "报到回复", "authorid", 2));
        host.click("titlebar_right_layout2");
        assertTrue(keptHas("favorites", "tid", 3, "uid", 2));
        host.click("titlebar_right_layout1");
        assertEquals("ForumThreadDetailActivity", screen(host));
        host.back(); // closes the share dialog
        host.back();
        host.click("titlebar_right_4");
        assertEquals("ForumPostThreadActivity", screen(host));
        host.click("section_layout");
        assertEquals("ForumSelectSectionActivity", screen(host));
        host.click("江湖闲谈");                        // the section, then its thread type
        host.click("讨论");
        assertEquals("ForumPostThreadActivity", screen(host));
        host.type("title_edittext", "新帖标题");
        host.type("body_edittext", "新帖内容");
        host.click("titlebar_right_textview1");
        assertTrue(keptHas("threads", "subject", "新帖标题", "typeid", 1));
    }

    @Test
    public void theOlderForumNoticesMessagesAndUserCentre() {
        AppHost host = loggedIn();
        AppDataHelper.getInstance(host.getApp()).putString("forum_logined_user_uid", ""); // as a logout leaves it
        standin.ForumData forum = standin.ForumData.of(AppHost.server());
        forum.reply(forum.newThread(721, 2, "我的报到", "新人来了", 0).getIntValue("tid"), 1, "欢迎");
        host.click("论坛");
        openForum(host, "幻境奇谈", "ForumActivity");
        host.click("titlebar_right_3");
        assertEquals("ForumRemindActivity", screen(host));
        assertEquals("星海版主", text(host, "tv_post_author"));     // a reply to the user's thread
        assertTrue(text(host, "tv_post_time").endsWith("分钟前"));
        assertEquals("新人来了", text(host, "tv_post_reply"));       // the user's post that was replied to
        assertEquals("欢迎", text(host, "tv_post_subject"));         // and the reply
        assertNull(host.find("loading_view"));                       // no spinner over the loaded list
        assertNotNull(host.find("iv_forum_remind_item_top_icon").getBackground()); // 系统消息's icon
        host.click("系统消息");
        assertEquals("ForumSystemMsgActivity", screen(host));
        assertNotNull(host.find("欢迎加入星海远航论坛"));
        host.back();
        host.click("新的好友");
        assertEquals("ForumNewFriendsActivity", screen(host));
        host.click("星海版主");                        // the friend's profile and threads
        assertEquals("ForumUserDetailActivity", screen(host));
        host.click("titlebar_right_1");                // 发消息, logged in again after a logout
        assertEquals("ForumChatDetailActivity", screen(host));
        host.back();
        host.click("rlayout_forum_user_detail_posts");
        assertEquals("ForumTaPostActivity", screen(host));
        waitFor(host, "幻境新人报到");
        assertNotNull(host.describe(), host.find("幻境新人报到"));   // the friend's threads
        assertNotNull(host.find("论坛规则（必读）"));
        host.back();
        host.back();
        host.back();
        host.click("rlayout_forum_inform_chat");
        waitFor(host, "你好，欢迎来到论坛！");
        // the conversation shows the time of its latest message
        long sent = kept("pms").getJSONObject(0).getLongValue("dateline") * 1000;
        assertTrue(text(host, "time_textview").endsWith(new java.text.SimpleDateFormat("HH:mm").format(sent)));
        host.click("星海版主");
        assertEquals("ForumChatDetailActivity", screen(host));
        assertNotNull(host.find("你好，欢迎来到论坛！"));
        host.type("content_edittext", "收到，谢谢");
        host.click("send_button");
        assertTrue(keptHas("pms", "message", "收到，谢谢", "to", 1));
        assertEquals("", text(host, "content_edittext"));   // sent: the box is emptied
        assertNotNull(host.find("收到，谢谢"));               // and the message is in the chat
        host.click("titlebar_right_layout1");
        assertEquals("ForumChatFriendActivity", screen(host));
        host.back();
        host.back();
        host.back();
        host.click("titlebar_right_2");
        assertEquals("ForumUserCenterActivity", screen(host));
        assertNotNull(host.find("星海旅人"));
        host.click("rlayout_forum_user_center_user");
        assertEquals("ForumUserDetailActivity", screen(host));
        assertNotNull(host.find("UID: 2"));
        host.back();
        host.click("rlayout_forum_user_center_my_posts");
        assertEquals("ForumMyPostsActivity", screen(host));
        host.click("rlayout_forum_my_posts_replies");
        waitFor(host, "原帖：新版本舰船图鉴");
        assertNotNull(host.find("原帖：新版本舰船图鉴"));    // the member's reply, by its thread

        host.back();
        host.click("rlayout_forum_user_center_my_collect");
        assertEquals("ForumMyCollectActivity", screen(host));
    }

    @Test
    public void screensNothingOpensWorkWithTheirExtras() {
        AppHost host = started();
        android.app.Application app = host.getApp();
        host.start(new Intent(app, com.netease.gameservice.ui.activity.GameForumActivity.class)
                .putExtra("name", "幻境奇谈").putExtra("forum_url", "http://mobile.forum.example/"));
        assertEquals("论坛", text(host, "titlebar_title"));
        android.webkit.WebView web = ((com.netease.gameservice.ui.widget.GSWebView) host.find("forum_webview")).getWebView();
        assertEquals("http://mobile.forum.example/", web.getUrl());
        assertEquals("mobile.forum.example/", page(host, web));
        host.click("titlebar_back_btn");

        host.start(new Intent(app, com.netease.gameservice.ui.activity.ForumWebActivity.class)
                .putExtra("url", "http://forum.example/"));
        web = ((com.netease.gameservice.ui.widget.WebViewForFroumWeb) host.current().findViewById(R.id.app_webview)).getWebView();
        assertEquals("http://forum.example/", web.getUrl());
        assertEquals("forum.example/", page(host, web));
        assertEquals(View.GONE, host.current().findViewById(R.id.loading_view).getVisibility());
        host.click("titlebar_back_btn");

        // its list comes from forum.example's older API; the thread screen takes the forum's address
        // from what entering a forum stored
        AppDataHelper.getInstance(app).putString("forum_host_url", "http://forum.example/mobile.php?");
        AppDataHelper.getInstance(app).putString("forum_host", "forum.example");
        host.start(new Intent(app, com.netease.gameservice.ui.activity.ForumSectionActivity.class)
                .putExtra("name", "星海远航"));
        host.click("titlebar_btn_3");
        host.click("综合讨论");
        host.click("新版本舰船图鉴");
        assertEquals("ForumThreadDetailActivity", screen(host));
        // its text and picture
        ForumX32JobTest.openPicture(host, "新舰船一览：\n\uFFFC", "http://images.example/standin/game1.png");
        host.back();
        assertNotNull(host.find("期待新舰船！"));
        host.back();
        host.back();

        host.start(new Intent(app, com.netease.gameservice.ui.VideoActivity.class));
        android.widget.VideoView video = (android.widget.VideoView) host.find("video_view");
        assertTrue(video.isPlaying());
        assertEquals("http://v.youku.com/v_show/id_XOTYyMjQ3OTk2.html?f=23822859",
                org.robolectric.Shadows.shadowOf(video).getVideoURIString());

        host.click("titlebar_back_btn");
        assertEquals(MainActivity.class, host.current().getClass());
    }

    /** The older forum's pinned threads sit in a list in the thread list's header, sized to its rows. */
    @Test
    public void pinnedThreadsListIsAsTallAsItsRows() throws Exception {
        ForumListViewTopItem top = new ForumListViewTopItem(Robolectric.buildActivity(Activity.class).setup().get());
        top.init(Arrays.asList(new ForumPost(new JSONObject("{\"subject\":\"版规\"}")),
                new ForumPost(new JSONObject("{\"subject\":\"公告\"}"))));
        assertTrue(top.findViewById(R.id.lv_forum_post_top).getLayoutParams().height > 0);
    }
}
