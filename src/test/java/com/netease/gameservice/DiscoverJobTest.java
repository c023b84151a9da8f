/*
 * Drives the app end to end through AppHost against the server that AppHost.server() starts, which
 * lives for the whole JVM. Each test builds a host and seeds the preferences before the screens
 * read them: the chosen game, the guide's shown version and a login token. It then clicks rows by
 * their text or id name. It checks the activity on top, texts on screen or in the latest dialog or
 * toast, the URLs the web views loaded, and the requests the server recorded.
 */
package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.model.GiftBagItem;
import com.netease.gameservice.ui.activity.CardRecommendActivity;
import com.netease.gameservice.ui.activity.GameDetailActivity;
import com.netease.gameservice.ui.activity.GameGiftBagActivity;
import com.netease.gameservice.ui.activity.GameGiftBagDetailActivity;
import com.netease.gameservice.ui.activity.GameGuidanceActivity;
import com.netease.gameservice.ui.activity.GameMenuActivity;
import com.netease.gameservice.ui.activity.GameNewsActivity;
import com.netease.gameservice.ui.activity.GameRecommendActivity;
import com.netease.gameservice.ui.activity.HeartStoneLiveActivity;
import com.netease.gameservice.ui.activity.ImageViewerActivity;
import com.netease.gameservice.ui.activity.RecommendDetailActivity;
import com.netease.gameservice.ui.activity.VideoLiveDetailActivity;
import com.netease.gameservice.ui.activity.WebAppActivity;
import com.netease.gameservice.ui.activity.WebAppLandscapeActivity;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


/** Discover: the game's 发现 rows and the screens they open (game news, guides, gifts, web apps, decks, video, recommended games). */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobTest {

    /** A user who has seen the guide and chosen 星海远航 before: the start fetches its config; then the 发现 tab. */
    private static AppHost atDiscover() {
        // Game 1 is the game the first test picks by the name 星海远航 and then finds stored as
        // select_game_id 1.
        return atDiscover(new AppHost(), 1);
    }

    private static AppHost atDiscover(AppHost host, int game) {
        AppDataHelper prefs = AppDataHelper.getInstance(host.getApp());
        // Both values are written before launch(), so the start already sees a chosen game and a
        // guide marked as shown for the running app's version.
        prefs.putInt("select_game_id", game);
        prefs.putString("guidance_shown_version", Commons.getAppVersionName(host.getApp()));
        host.launch();
        // click settles before returning, so the caller gets a host already resting on the tab.
        host.click("发现");
        return host;
    }

    /** The logged-in state as the app's login stores it, with a token the server issued. */
    private static void login(AppHost host, String account) {
        AppDataHelper prefs = AppDataHelper.getInstance(host.getApp());
        // The token comes from the server's own state for this account, and the sid already stored
        // is kept, or is empty if none is stored.
        prefs.put(AppHost.server().state().issueToken(account), prefs.getString("sid", ""), account);
        prefs.putBoolean("isLogin", true);
    }

    private static boolean requested(String part) {
        // Matches by substring over every request the shared server has logged, so a request made
        // by an earlier test in the same JVM also counts.
        for (String r : AppHost.server().state().requests()) {
            if (r.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static String text(View root, int id) {
        // A missing view or one that is not a TextView throws here, which fails the test at that
        // point rather than returning null.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static WebView web(AppHost host) {
        View web = host.find("app_webview");
        // Web app screens hold app_webview and the deck detail holds recommend_detail_webview, and
        // find gives null for whichever is absent.
        return ((GSWebView) (web != null ? web : host.find("recommend_detail_webview"))).getWebView();
    }

    @Test
    public void newUserChoosesAGameAndOpensItsNews() {
        AppHost host = new AppHost();
        host.launch();
        host.click("guide_enter_btn");
        host.click("发现");
        // Before any game is chosen, the tab shows this prompt in place of the game's rows.
        assertNotNull(host.find("请先选择游戏"));
        host.click("discover_switch_game");
        host.click("mobile_game_button");
        host.click("星海远航");
        assertEquals(1, AppDataHelper.getInstance(host.getApp()).getInt("select_game_id", -1));
        assertEquals("星海远航", text(host.current().getWindow().getDecorView(), R.id.titlebar_title));

        host.click("新闻");
        assertEquals(GameNewsActivity.class, host.current().getClass());
        assertNotNull(host.find("game_news_view"));
        // Checks that the app actually asked the server for the news list, not only that the
        // screen opened.
        assertTrue(requested("cms.example/xiaomei/news_list/1__20__"));
    }

    @Test
    public void guidesShowATabPerGuideTagOfTheGame() {
        AppHost host = atDiscover();
        host.click("攻略");
        assertEquals(GameGuidanceActivity.class, host.current().getClass());
        assertNotNull(host.find("新手"));
        assertNotNull(host.find("进阶"));
        assertTrue(requested("cms.example/xiaomei/news_list/_21_20__"));
    }

    @Test
    public void aLoggedInUserGetsAGiftCodeCopiesItAndFindsItUnderMine() {
        AppHost host = atDiscover();
        // Logging in after reaching the tab works because the preferences are read when the gift
        // screen opens, with no relaunch.
        login(host, "player@163.com");
        host.click("礼包");
        assertEquals(GameGiftBagActivity.class, host.current().getClass());
        assertNotNull(host.find("新手礼包"));
        assertEquals(null, host.find("开服礼包"));
        host.click("新手礼包");
        host.click("get_gift_bag_btn");
        // click has already settled, so the latest dialog is the popup the fetch showed.
        Dialog popup = ShadowDialog.getLatestDialog();
        String code = text(popup.getWindow().getDecorView(), R.id.giftbag_code_textview);
        // The code is passed as the message, so a failure prints what the popup held.
        assertTrue(code, code.startsWith("XHNEW"));
        popup.findViewById(R.id.giftbag_window_copy).performClick();
        ClipboardManager clip = (ClipboardManager) host.getApp().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("查看礼包", text(host.current().getWindow().getDecorView(), R.id.get_gift_bag_btn));

        // The popup is dismissed first because AppHost.back sends the key to a showing dialog,
        // which would only close the popup and not leave the screen.
        popup.dismiss();
        host.back();
        host.click("code_box_btn");
        assertNotNull(host.find("新手礼包"));
        host.click("新手礼包");
        assertEquals("我的", text(host.current().getWindow().getDecorView(), R.id.titlebar_title));
    }

    @Test
    public void webAppsOpenTheirPagesShowImagesAndGoBackByLink() {
        AppHost host = atDiscover();
        host.click("工具箱");
        assertEquals(WebAppActivity.class, host.current().getClass());
        assertNotNull(host.find("app_webview"));
        // find skips views that are not shown, so null means the loading view is hidden.
        assertNull(host.find("loading_view")); // the page came from the stand-in
        WebView web = web(host);
        assertEquals("http://portal.example/webapp/1.html", shadowOf(web).getLastLoadedUrl());
        // a tap on an image asks the page for its images; the page answers with their list
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://images.example/standin/a.png"));
        assertEquals("javascript:getAllImg()", shadowOf(web).getLastLoadedUrl());
        // The URL carries the page's image list after ";ImageList=". With two entries and the
        // tapped image first, the viewer shows "1/2".
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://images.example/standin/a.png;ImageList=http://images.example/standin/a.png,http://images.example/standin/b.png");
        // Calling the client directly bypasses the host, so settle is needed to let the host open
        // the activity the client started.
        host.settle();
        assertEquals(ImageViewerActivity.class, host.current().getClass());
        assertEquals("1/2", text(host.current().getWindow().getDecorView(), R.id.image_viewer_index));
        host.back();
        // The first back leaves the image viewer and the second leaves the web app, back to the
        // tab.
        host.back();

        host.click("地图");
        assertEquals(WebAppLandscapeActivity.class, host.current().getClass());
        web = web(host);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "url://GoBack");
        // run keeps stepping the looper and the host for 300 ms, long enough for the host to pop
        // the finishing web app.
        host.run(300);
        assertEquals(MainActivity.class, host.current().getClass());
    }

    @Test
    public void deckRecommendationsListDecksPerTagAndOpenADeckAndHearthStoneLiveOpens() {
        AppHost host = atDiscover();
        host.click("卡组");
        assertEquals(CardRecommendActivity.class, host.current().getClass());
        assertNotNull(host.find("热门"));
        assertNotNull(host.find("最新"));
        host.click("冰火快攻法");
        assertEquals(RecommendDetailActivity.class, host.current().getClass());
        assertEquals("冰火快攻法", text(host.current().getWindow().getDecorView(), R.id.titlebar_title));
        assertEquals("http://games.example/deck/page/1.html", shadowOf(web(host)).getLastLoadedUrl());
        host.back();
        // Leaves the deck detail, then the deck list, to reach the 直播 row.
        host.back();

        host.click("直播");
        assertEquals(HeartStoneLiveActivity.class, host.current().getClass());
    }

    @Test
    public void liveVideoPlaysOnceItsSurfaceIsThere() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source gets a 60000 ms length and no preparation delay, so the player
                // can prepare whatever URL the screen sets.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        AppHost host = atDiscover();
        host.click("视频");
        assertEquals(VideoLiveDetailActivity.class, host.current().getClass());
        assertTrue(host.find("progress_loading").isShown());
        SurfaceView surface = (SurfaceView) host.find("surface");
        SurfaceHolder holder = surface.getHolder();
        // Robolectric's fake surface is never created by itself, so the test calls each registered
        // callback to announce it.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        host.run(300);
        // Once the surface exists and playback runs, the spinner is hidden and find no longer
        // returns it.
        assertNull(host.find("progress_loading"));
    }

    @Test
    public void recommendedGamesOpenTheirDetailAndDownloadTheApk() {
        AppHost host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with its storage
        // Starts the screen directly, with no launch and so no chosen game or guide preferences.
        host.start(new Intent(host.getApp(), GameRecommendActivity.class));
        assertNotNull(host.find("铁甲纷争"));
        host.click("星海远航");
        assertEquals(GameDetailActivity.class, host.current().getClass());
        assertEquals("星海远航", text(host.current().getWindow().getDecorView(), R.id.tv_gamedetail_name));
        host.click("btn_gamedetail_download_or_start");
        // Two seconds of stepping let the download's request reach the server before the log is
        // checked.
        host.run(2000);
        assertTrue(requested("games.example/apk/xinghai.apk"));
    }

    private static Intent giftDetail(AppHost host, int index, int action) throws Exception {
        // The gift comes from the server's data and is rebuilt as an org.json object from its
        // text, because GiftBagItem takes that type rather than fastjson's.
        JSONObject gift = AppHost.server().data().getJSONObject("discover").getJSONArray("gifts").getJSONObject(index);
        return new Intent(host.getApp(), GameGiftBagDetailActivity.class).putExtra("action", action)
                .putExtra("giftbag_item", new GiftBagItem(new org.json.JSONObject(gift.toJSONString())));
    }

    private static String popupText(int id) {
        // Reads from the latest dialog, which is the popup that the last click opened.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    @Test
    public void giftCodesNeedLoginAreGivenOncePerAccountRunOutAndArePickedAgain() throws Exception {
        AppHost host = new AppHost();
        host.launch(); // the init gives the session whose key encrypts the requests
        host.start(giftDetail(host, 1, 2));
        host.click("get_gift_bag_btn");
        Dialog ask = ShadowDialog.getLatestDialog();
        // Without a login, the button asks the user to log in instead of fetching a code.
        assertEquals("登录即可领取，登吗？", text(ask.getWindow().getDecorView(), R.id.content_textview));
        // Dismissed so that the next latest dialog is the code popup.
        ask.dismiss();

        login(host, "first@163.com");
        host.start(giftDetail(host, 1, 2));
        host.click("get_gift_bag_btn");
        assertEquals("XHVIP1", popupText(R.id.giftbag_code_textview));
        host.start(giftDetail(host, 1, 2)); // asked again, the same account gets its same code
        host.click("get_gift_bag_btn");
        assertEquals("XHVIP1", popupText(R.id.giftbag_code_textview));
        login(host, "second@163.com");
        host.start(giftDetail(host, 1, 2));
        host.click("get_gift_bag_btn");
        // The first account has already taken this gift's code, so a second account gets the
        // run-out text where a code would go.
        assertEquals("小手一慢,礼包被领光了╮(╯3╰)╭", popupText(R.id.giftbag_code_textview));

        host.start(giftDetail(host, 2, 3));
        host.click("get_gift_bag_btn");
        String first = popupText(R.id.giftbag_code_textview);
        assertTrue(first.startsWith("XHOPEN"));
        // Gift 2 counts how often its code has been fetched and shows the count beside the code.
        assertEquals("已被获取1次", popupText(R.id.fetch_count_textview));
        // The click bypasses the host, so settle lets the new fetch finish and refresh the popup.
        ShadowDialog.getLatestDialog().findViewById(R.id.giftbag_pick_again).performClick();
        host.settle();
        assertFalse(first.equals(popupText(R.id.giftbag_code_textview)));
    }

    @Test
    public void discoverRowsOpenByTemplateHideDataRowsAndAskForLoginWhereNeeded() {
        AppHost host = new AppHost();
        // Edits the shared server's in-memory data for game 6 before the app fetches it. The guard
        // keeps a later test in the same JVM from adding the rows twice.
        com.alibaba.fastjson.JSONArray rows = AppHost.server().data().getJSONObject("game_configs")
                .getJSONObject("6").getJSONArray("发现");
        if (!rows.toJSONString().contains("未来模板")) {
            // Both %s in the link are filled later, with the row's tips and then the stored sid,
            // as the check at the end of the test shows.
            rows.add(JSONObject.parseObject("{id:691,img:'',link:'http://portal.example/webapp/event.html?tips=%s&sid=%s',"
                    + "name:'活动',tips:'t1',type:'发现',detail:{template:'页面2'}}"));
            rows.add(JSONObject.parseObject("{id:692,img:'',link:'',name:'新玩法',tips:'',type:'发现',detail:{template:'未来模板'}}"));
            rows.add(JSONObject.parseObject("{id:693,img:'',link:'',name:'数据',tips:'',type:'发现',detail:{template:'接口'}}"));
        }
        atDiscover(host, 6);
        // A row whose template is 接口 is not listed on the tab at all.
        assertEquals(null, host.find("数据"));
        host.click("新玩法");
        // An unknown template leaves the user on MainActivity with a toast instead of opening a
        // screen.
        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals("此版本暂不支持此功能，建议升级到最新版本",
                text(ShadowToast.getLatestToast().getView(), R.id.content_textview));
        host.click("活动");
        // This row's page needs a login, so without one a dialog explains why it will not open.
        assertEquals("未登录不能使用该功能，请先登录再进入使用。",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.content_textview));
        ShadowDialog.getLatestDialog().dismiss();
        login(host, "player@163.com");
        host.click("活动");
        assertEquals(WebAppActivity.class, host.current().getClass());
        String sid = AppDataHelper.getInstance(host.getApp()).getString("sid", null);
        // The URL carries the row's tips t1 and the sid held in the preferences at the time of the
        // click.
        assertEquals("http://portal.example/webapp/event.html?tips=t1&sid=" + sid,
                shadowOf(web(host)).getLastLoadedUrl());
        host.back();

        // the game menu, which nothing in the app opens, lists the same game's rows
        host.start(new Intent(host.getApp(), GameMenuActivity.class)
                .putExtra("game_item", Commons.getSelectedGameItem(host.current())));
        // The menu opened for the same selected game lists the same rows, so 礼包 opens the gift
        // screen here too.
        host.click("礼包");
        assertEquals(GameGiftBagActivity.class, host.current().getClass());
    }
}
