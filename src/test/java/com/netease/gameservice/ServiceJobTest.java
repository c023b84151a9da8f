/*
 * End-to-end tests of the 客服 tab in Robolectric against the server behind AppHost.server().
 * startAs signs an account in through preferences and opens the tab. Each test then moves through
 * screens by visible text or view id with AppHost and checks both the screen and what ServiceArea
 * recorded on the server. Spoken input is steered through the iflytek.heard system property, set
 * just before a speech control is used and cleared right after, so no other step hears it.
 */
package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.model.ChatMessageEntity;
import com.netease.gameservice.ui.activity.GmBindPhoneActivity;
import com.netease.gameservice.ui.activity.ImageViewerActivity;
import com.netease.gameservice.ui.activity.ManagerDynamicActivity;
import com.netease.gameservice.ui.activity.ManagerOnlineActivity;
import com.netease.gameservice.ui.activity.MyGmProfileActivity;
import com.netease.gameservice.ui.activity.QuestionDetailActivity;
import com.netease.gameservice.ui.activity.QuestionListActivity;
import com.netease.gameservice.ui.activity.ServiceHotlineActivity;
import com.netease.gameservice.ui.activity.ServiceOnlineActivity;
import com.netease.gameservice.ui.activity.SpriteActivity;
import com.netease.gameservice.ui.activity.SubmitEditActivity;
import com.netease.gameservice.ui.activity.SubmitQuestionActivity;
import com.netease.gameservice.ui.activity.SelectManagerActivity;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.ChatMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.ServiceArea;

/** Customer service from the main screen's 客服 tab: managers, chat, questions, hotline and help bot. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobTest {

    /** Logs in as the app's login stores it, with game 1 chosen, starts the app and opens the 客服 tab. */
    static AppHost startAs(String account) {
        AppHost host = new AppHost();
        AppDataHelper prefs = AppDataHelper.getInstance(host.getApp());
        // The token issued by the server for this account goes into the app's preferences together
        // with the account, so the app's requests are accepted as that user.
        prefs.put(AppHost.server().state().issueToken(account), "", account);
        prefs.putBoolean("isLogin", true);
        // Game 1 is the game whose manager, questions and hotline the server data answers for.
        prefs.putInt("select_game_id", 1);
        // launch may stop on GuideActivity, whose enter button must be pressed before the tabs
        // exist.
        if (host.launch() instanceof GuideActivity) {
            host.click("guide_enter_btn");
        }
        // click returns whether anything matched, so a missing tab fails here and not at a later,
        // less clear step.
        assertTrue(host.click("客服"));
        return host;
    }

    /**
     * Depth-first search in preorder: returns v itself if it has a click listener, otherwise the
     * first match found in its children in order, or null when none has one. It finds the tappable
     * picture inside a grid cell.
     */
    static View firstClickable(View v) {
        if (v.hasOnClickListeners()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = firstClickable(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Wraps the shared server so tests can queue manager messages and read the chat, files and
     * evaluations it holds.
     */
    static ServiceArea service() {
        return ServiceArea.of(AppHost.server());
    }

    @Test
    public void aNewPlayerChoosesAManagerSeesTheProfileAndVotesForAPost() {
        AppHost host = startAs("player@163.com");
        host.click("专属客服经理");
        assertEquals(SelectManagerActivity.class, host.current().getClass());
        assertNotNull(host.find("小海"));
        assertNotNull(host.find("小航"));

        // Choosing a manager opens a DialogNormal; its right button confirms the choice, and
        // settle lets the bind request and the screen change finish.
        host.click("btn_exclusive_manager_select");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DialogNormal) dialog).mRightButton.performClick();
        host.settle();
        assertEquals(MyGmProfileActivity.class, host.current().getClass());
        // The server now binds kf1001 to this player for game "1".
        assertEquals("kf1001", AppHost.server().state().vipManager("player@163.com", "1"));
        assertNotNull(host.find("小海"));

        host.click("rlayout_gmprofile_dynamic");
        assertEquals(ManagerDynamicActivity.class, host.current().getClass());
        assertNotNull(host.find("今晚八点新版本维护，记得提前下线哦。"));
        assertEquals("2026-12-12 18:00", ((TextView) host.find("tv_time")).getText().toString());
        assertEquals("3", ((TextView) host.find("tv_vote_count")).getText().toString());
        // A vote raises the count from 3 to 4 on the screen.
        host.click("llayout_vote");
        assertEquals("4", ((TextView) host.find("tv_vote_count")).getText().toString());
        firstClickable(host.find("gv_image")).performClick();
        host.settle();
        assertEquals(ImageViewerActivity.class, host.current().getClass());
    }

    @Test
    public void aVipChatsWithTheManagerByTextSpeechAndPictureThenRatesTheService() throws Exception {
        ServiceArea service = service();
        // Queues 21 numbered messages and then the greeting, 22 in all, so the first page of 20
        // starts at 第3条 and 第1条 and 第2条 are left for the pull.
        for (int i = 1; i <= 21; i++) {
            service.addManagerMessage("vip@163.com", "kf1001", "NOL", "第" + i + "条");
        }
        service.addManagerMessage("vip@163.com", "kf1001", "NOL", "您好，我是小海");
        AppHost host = startAs("vip@163.com");
        host.click("专属客服经理");
        // the VIP check at start knew the bound manager: straight to the profile, with the call row
        assertEquals(MyGmProfileActivity.class, host.current().getClass());
        assertNotNull(host.find("rlayout_gmprofile_call"));
        host.click("rlayout_gmprofile_send");
        assertEquals(ManagerOnlineActivity.class, host.current().getClass());
        // the newest 20 first; scrolled up, a pull brings the older ones in front, in order
        List<ChatMessageEntity> rows = ChatMessages.getInstance(host.getApp(), "vip@163.com");
        assertEquals(20, rows.size());
        assertEquals("第3条", rows.get(0).getText());
        assertEquals("您好，我是小海", rows.get(19).getText());
        PullToRefreshListView list = (PullToRefreshListView) host.find("chat_listview");
        // The pull only loads older messages when the list is at its top, hence the scroll to 0
        // and the pause.
        list.getRefreshableView().setSelection(0);
        host.run(300);
        // Press at y 0, drag down through 100 to 300, then release: a downward drag at the top
        // starts the refresh.
        for (int y : new int[] {0, 100, 300}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));
        host.settle();
        // The 2 older messages now sit in front, giving 22 rows in order.
        assertEquals(22, rows.size());
        assertEquals("第1条", rows.get(0).getText());
        assertEquals("第2条", rows.get(1).getText());
        assertEquals("您好，我是小海", rows.get(21).getText());

        // The speech button picks up this phrase and puts it into the input field.
        System.setProperty("iflytek.heard", "充值没到账");
        host.click("speech_button");
        System.clearProperty("iflytek.heard");
        assertEquals("充值没到账", ((TextView) host.find("message_edittext")).getText().toString());
        // The reply is queued before sending, so the send's answer reports an unread message. In
        // the server chat the 22 earlier messages take indexes 0 to 21, the reply 22 and the sent
        // text 23.
        service.addManagerMessage("vip@163.com", "kf1001", "NOL", "请稍等，我查一下");
        host.click("send_button");
        // the reply tells of the manager's unread message, which is fetched at once
        assertEquals("请稍等，我查一下", rows.get(rows.size() - 1).getText());
        List<JSONObject> chat = service.chat("vip@163.com", "kf1001");
        assertEquals("充值没到账", chat.get(23).getString("text"));

        // Writes a 40x30 JPEG to the cache to be returned as the picked picture.
        java.io.File picture = new java.io.File(host.getApp().getCacheDir(), "shot.jpg");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.FileOutputStream out = new java.io.FileOutputStream(picture);
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        host.click("more_button");
        host.click("pick_picture_button");
        Activity chatScreen = host.current();
        // Answers the chat screen's pick request with the file's uri, as a gallery would.
        shadowOf(chatScreen).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"),
                Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        host.settle();
        // Index 24 is the upload: its text is an [img ...] tag whose url points at the stored
        // copy.
        String sent = service.chat("vip@163.com", "kf1001").get(24).getString("text");
        assertTrue(sent, sent.startsWith("[img http://nos.example/gameservice/"));
        // Strips the host prefix and the closing bracket to get the stored file's key.
        assertNotNull(service.file(sent.substring("[img http://nos.example/".length(), sent.length() - 1)));

        host.click("emotion_button");
        GridView emotions = (GridView) host.find("emotion_gridview");
        // Tapping the first emotion sends it straight away; it becomes entry 25.
        emotions.performItemClick(emotions.getChildAt(0), 0, 0);
        host.settle();
        assertEquals("[emoji ajmd001_0_png]", service.chat("vip@163.com", "kf1001").get(25).getString("text"));

        host.click("titlebar_btn_3");
        boolean called = false;
        // Drains every started activity and looks for a call to the manager's number.
        for (Intent i; (i = shadowOf(host.getApp()).getNextStartedActivity()) != null; ) {
            called |= Intent.ACTION_CALL.equals(i.getAction()) && "tel:020-00001001".equals(i.getDataString());
        }
        assertTrue(called);

        // A PEN message queued before 再见 makes the reply to that send the evaluation invite, type
        // 7.
        service.addManagerMessage("vip@163.com", "kf1001", "PEN", "");
        host.type("message_edittext", "再见");
        host.click("send_button");
        assertEquals(7, rows.get(rows.size() - 1).getType());
        // Scrolls to the last row so the invite's evaluate button is laid out and can be clicked.
        list.getRefreshableView().setSelection(rows.size());
        host.run(300);
        assertTrue(host.click("evaluate_button"));
        assertNotNull(host.find("evaluate_layout"));
        // four stars of the rating form (the profile card above has stars of the same ids)
        host.find("evaluate_layout").findViewById(R.id.iv_gmprofile_star3).performClick();
        host.click("yes_button");
        host.click("willing_button");
        host.type("message_edittext", "很耐心");
        host.click("send_button");
        JSONObject rating = service.evaluations().get(service.evaluations().size() - 1);
        assertEquals("vip@163.com", rating.getString("account"));
        assertEquals("很耐心", rating.getString("content"));
        assertEquals(4, rating.getIntValue("star"));
    }

    @Test
    public void aPlayerAsksAQuestionAndFindsItInTheList() throws Exception {
        AppHost host = startAs("player@163.com");
        host.click("提问");
        assertEquals(SubmitQuestionActivity.class, host.current().getClass());
        // The player is not a VIP, so the exclusive channel is absent from the question types.
        assertNotNull(host.find("账号问题"));
        assertNull(host.find("专属通道"));
        host.click("账号问题");
        assertEquals(SubmitEditActivity.class, host.current().getClass());
        String page = shadowOf((WebView) host.find("webview")).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://service.example/csa/ask?type=1&token="));
        // the page's form sends the question
        String token = page.substring(page.indexOf("token=") + 6);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://service.example/csa/ask/submit?type=1&token=" + token + "&content="
                        + java.net.URLEncoder.encode("账号被盗了", "UTF-8")).openConnection();
        assertEquals(200, c.getResponseCode());
        // Two backs return to the tab; reopening 提问 then shows the new question as 1 unreplied.
        host.back();
        host.back();
        host.click("提问");
        assertEquals("1", ((TextView) host.find("unreplied_number_textview")).getText().toString());
        host.click("state_layout");
        assertEquals(QuestionListActivity.class, host.current().getClass());
        host.click("账号被盗了");
        assertEquals(QuestionDetailActivity.class, host.current().getClass());
    }

    @Test
    public void theHotlineOpensTheOnlineServiceTheHelpBotIsAskedAndPhoneBindingAsksForANumber() {
        AppHost host = startAs("player@163.com");
        host.click("客服热线");
        assertEquals(ServiceHotlineActivity.class, host.current().getClass());
        // The hotline screen lists the game's number.
        assertNotNull(host.find("020-00000000"));
        host.click("goto_customer_service_layout");
        assertEquals(ServiceOnlineActivity.class, host.current().getClass());
        host.back();
        host.back();
        host.click("客服精灵");
        assertEquals(SpriteActivity.class, host.current().getClass());
        System.setProperty("iflytek.heard", "怎么找回密码");
        View speech = host.find("speech_imageview");
        // A press and a release on the speech icon make one spoken question, and settle lets the
        // recognized text arrive.
        speech.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        speech.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        host.settle();
        System.clearProperty("iflytek.heard");
        host.click("btn_send");
        // Sending hands the recognized text to the page's askSpirit script.
        assertEquals("javascript:askSpirit(\"怎么找回密码\")",
                shadowOf((WebView) host.find("webview")).getLastLoadedUrl());
        host.back();
        ((ListView) host.find("service_listview")).setSelection(4);
        host.run(300);
        host.click("绑定手机");
        assertEquals(GmBindPhoneActivity.class, host.current().getClass());
        // Binding with an empty number is refused with a toast asking for the number.
        host.click("btn_bind_bind");
        assertEquals("请输入手机号码", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.content_textview)).getText().toString());
    }
}
