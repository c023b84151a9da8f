/*
 * Robolectric tests that drive the account part of the app through an AppHost, tapping views by id
 * or text and checking the screens, AppDataHelper preferences, the local database and the state of
 * the server returned by AppHost.server(). The private helpers chain into a login. meTab starts a
 * fresh app and opens the me tab, openCaptcha submits the credentials, shown waits for the captcha
 * and returns its images, issued reads the code the server stored for the session's sid, and pick
 * taps those tiles. The host field is set only by meTab or login, so the other helpers need one of
 * them to run first in each test.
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
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.netease.gameservice.ui.activity.AboutActivity;
import com.netease.gameservice.ui.activity.LoginActivity;
import com.netease.gameservice.ui.activity.MessageDetailActivity;
import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.ui.activity.NicknameActivity;
import com.netease.gameservice.ui.activity.RegisterActivity;
import com.netease.gameservice.ui.activity.SettingActivity;
import com.netease.gameservice.ui.activity.UserInfoActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.VerifyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The account: login with the captcha, register pages, profile, settings, feedback, messages. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

    /**
     * Set by meTab for each test, then used by every helper that is not static; it stays null
     * until meTab runs.
     */
    private AppHost host;

    /** Starts the app as a new user and opens the me tab. */
    private AppDataHelper meTab() {
        // A new host for each run, so no screen or back stack carries over from an earlier test.
        host = new AppHost();
        host.launch();
        // A fresh install shows the guide first, so it is dismissed before the tab bar can be
        // reached.
        host.click("guide_enter_btn");
        host.click("我");
        // Returns the preferences of this host's app, which the tests read for login state and
        // write to set up cases.
        return AppDataHelper.getInstance(host.getApp());
    }

    /** From the me tab: the login screen, account and password typed, the captcha shown. */
    private void openCaptcha(String account, String password) {
        // On the me tab, the login text view opens LoginActivity while no one is logged in.
        host.click("user_login_textview");
        ((TextView) host.find("et_login_account")).setText(account);
        ((TextView) host.find("et_login_pwd")).setText(password);
        // Submitting the form brings up the image captcha instead of logging in at once.
        host.click("btn_login_login");
    }

    /** The code the server issued for this app's session: the tiles that show the target. */
    private String issued() {
        // The server's captcha table is keyed by session id, and the app's sid preference picks
        // the entry for this run; the stored value is the string of tile digits.
        return AppHost.server().data().getJSONObject("account").getJSONObject("captchas")
                .getString(AppDataHelper.getInstance(host.getApp()).getString("sid", null));
    }

    /** Taps the tiles of the code on the captcha's grid, as the user would. */
    private void pick(String code) {
        GridView grid = (GridView) host.find("gv_security_code_images");
        for (char c : code.toCharArray()) {
            // Each digit names a tile counted from 1, so c - '1' gives its adapter position. For
            // the code "3172", the taps go to positions 2, 0, 6 and 1 in that order.
            View item = grid.getAdapter().getView(c - '1', null, grid);
            // Clicking the tile's image view works like a user tap; a click on the grid row itself
            // would not reach it.
            item.findViewById(R.id.security_code_item_image).performClick();
        }
        // Lets the check sent after the last tap, and its reply, finish before the caller asserts.
        host.settle();
    }

    /** The captcha the screen shows, as the program slices it: target, then the nine tiles. */
    private List<Bitmap> shown() {
        // Polls up to 20 rounds of 500 for the captcha image, because the captcha is fetched after
        // the login button is tapped.
        for (int i = 0; i < 20 && host.find("iv_security_code") == null; i++) {
            host.run(500);
        }
        ImageView target = (ImageView) host.find("iv_security_code");
        // On failure, host.describe() is used as the assertion message.
        assertNotNull(host.describe(), target);
        GridView grid = (GridView) host.find("gv_security_code_images");
        List<Bitmap> images = new java.util.ArrayList<Bitmap>();
        // Index 0 is the target image, and the grid's tiles follow in adapter order, so a full
        // captcha is 1 + 9 = 10 bitmaps.
        images.add(((BitmapDrawable) target.getDrawable()).getBitmap());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // getView is called with a null convertView, so each call inflates a fresh row and
            // does not depend on what the grid has laid out.
            ImageView iv = (ImageView) grid.getAdapter().getView(i, null, grid)
                    .findViewById(R.id.security_code_item_image);
            images.add(((BitmapDrawable) iv.getDrawable()).getBitmap());
        }
        return images;
    }

    /**
     * A full login with the fixture account: meTab, the captcha, then the code the server issued.
     * It returns the preferences for later checks.
     */
    private AppDataHelper login() {
        AppDataHelper prefs = meTab();
        openCaptcha("player@163.com", "player123");
        // Ten images means the target and all nine tiles were sliced before any tile is picked.
        assertEquals(10, shown().size());
        pick(issued());
        return prefs;
    }

    /**
     * Returns null when no toast has been shown. Otherwise it reads the text of the app's own
     * toast layout, not the standard message view.
     */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : String.valueOf(((TextView) t.getView().findViewById(R.id.content_textview)).getText());
    }

    /**
     * Taps the right-hand button of the most recent dialog, which these screens use to confirm. A
     * dialog must already be showing.
     */
    private static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rlayout_right).performClick();
    }

    @Test
    public void loginWithTheCaptchaStoresTheSessionShowsTheNicknameAndBindsPush() {
        AppDataHelper prefs = login();
        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals(AppHost.server().user("player@163.com").getString("nickname"),
                ((TextView) host.find("user_login_textview")).getText().toString());
        assertTrue(prefs.getBoolean("isLogin", false));
        assertEquals("player@163.com", prefs.getString("account", null));
        // The token stored on the phone has to be one the server issued and still accepts for that
        // account.
        assertTrue(AppHost.server().state().tokenValid("player@163.com", prefs.getString("loginToken", null)));
        assertEquals("player@163.com", AppHost.server().state().session(prefs.getString("sid", null)).account);
        assertEquals(AppHost.server().user("player@163.com").getString("avatar"), prefs.getString("avatar_url", null));
        // Push binding happens after login, so the host runs before the server is checked for a
        // signature under this device's UDID.
        host.run(1000);
        assertNotNull(AppHost.server().state().signature(Commons.getUDID(host.getApp())));
    }

    @Test
    public void wrongCaptchaKeepsThePickerAndWrongPasswordClosesItWithoutLogin() {
        AppDataHelper prefs = meTab();
        openCaptcha("player@163.com", "wrong-password");
        List<Bitmap> images = shown();
        assertEquals(10, images.size());
        // The target image keeps a width of 120, and each of the nine tiles is 30 wide.
        assertEquals(120, images.get(0).getWidth());
        // An unknown session id makes getCodeBitmapList return null.
        assertNull(VerifyUtils.getCodeBitmapList(host.getApp(), "no-such-sid"));
        assertEquals(30, images.get(1).getWidth());
        String right = issued();
        assertEquals(4, right.length());
        // Swapping the first two digits gives a wrong order of the same tiles. For example, "3172"
        // becomes "1372".
        String wrong = right.charAt(1) + "" + right.charAt(0) + right.substring(2);
        pick(wrong);
        assertEquals("验证码错误", toast());
        // After a wrong code the picker stays open, so the user can try again.
        assertNotNull(host.find("gv_security_code_images"));

        pick(right); // the server keeps the captcha it issued until the next one
        assertEquals(host.getApp().getString(R.string.login_error), toast());
        // A right code with a wrong password closes the picker and shows the login error, and the
        // user stays on LoginActivity.
        assertNull(host.find("gv_security_code_images"));
        assertEquals(LoginActivity.class, host.current().getClass());
        assertFalse(prefs.getBoolean("isLogin", false));
    }

    @Test
    public void registerAndForgottenPasswordPagesOpenFromLogin() {
        AppDataHelper prefs = meTab();
        host.click("user_login_textview");
        host.click("titlebar_right_text");
        assertEquals(RegisterActivity.class, host.current().getClass());
        assertEquals("注册", ((TextView) host.find("titlebar_title")).getText().toString());
        // The register page loads the URL held in the register_url preference.
        assertEquals(prefs.getString("register_url", null), shadowOf(webView(host.current())).getLastLoadedUrl());
        host.back();
        host.click("btn_forgot_pwd");
        assertEquals("找回密码", ((TextView) host.find("titlebar_title")).getText().toString());
        // The forgotten-password page is a WebView page on the account host, checked by its URL
        // prefix and title.
        assertPageShown("https://account.example/", "找回密码");
        // back on the page from another screen, it is not loaded again, so what was typed stays
        int loads = NewsRulesTest.times("account.example/");
        // Opening another screen and coming back must not start a new load, so the load count for
        // the account host stays the same.
        host.start(new Intent(host.getApp(), AboutActivity.class));
        host.back();
        assertEquals(loads, NewsRulesTest.times("account.example/"));
    }

    /** The register screen shows the page (https from the code) it loaded, not the failure. */
    private void assertPageShown(String url, String pageTitle) {
        // Polls up to 20 rounds of 250 until the web view is on screen.
        for (int i = 0; i < 20 && host.find("wv_register_registerwebview") == null; i++) {
            host.run(250);
        }
        WebView web = webView(host.current());
        // Compares the URL by prefix, because the loaded URL can carry more than the base address.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(url));
        assertEquals(pageTitle, web.getTitle());
        assertNotNull(host.describe(), host.find("wv_register_registerwebview"));
        // No view with the loading-failure text may be present.
        assertNull(host.find(host.getApp().getString(R.string.loading_fail)));
    }

    private static WebView webView(Activity a) {
        // Searches the whole window from its decor view, so a WebView nested inside a custom
        // widget is still found.
        return find(a.getWindow().getDecorView(), WebView.class);
    }

    /**
     * A depth-first, pre-order search that returns the first view of the given class, or null if
     * there is none. The view passed in is tested before its children.
     */
    private static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void profileChangesNicknameAndAvatarOnTheServerThenLogsOut() {
        AppDataHelper prefs = login();
        host.click("user_head_image");
        assertEquals(UserInfoActivity.class, host.current().getClass());
        // The nickname row opens NicknameActivity. Saving there returns to UserInfoActivity with
        // the new name shown and stored on the server.
        host.click("rlayout_userinfo_nickname");
        assertEquals(NicknameActivity.class, host.current().getClass());
        host.type("et_nickname_nickname", "新昵称");
        host.click("btn_nickname_save");
        assertEquals(UserInfoActivity.class, host.current().getClass());
        assertEquals("新昵称", ((TextView) host.find("tv_userinfo_nickname")).getText().toString());
        JSONObject user = AppHost.server().user("player@163.com");
        assertEquals("新昵称", user.getString("nickname"));

        // avatar from the gallery: the phone's picker and cropper answer
        Activity info = host.current();
        host.click("rlayout_userinfo_avatar");
        // In the avatar dialog the right button is the gallery, which starts an ACTION_PICK
        // intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlayout_right).performClick();
        Intent pickIntent = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        // The test answers the picker with a content URI, which makes the screen start the CROP
        // intent.
        shadowOf(info).receiveResult(pickIntent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap photo = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The crop result carries a 128×128 bitmap in the "data" extra. Uploading it sets a server
        // avatar URL, which is also copied to the avatar_url preference.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        host.settle();
        assertTrue(user.getString("avatar").startsWith("http://service.example/i/avatar/"));
        assertEquals(user.getString("avatar"), prefs.getString("avatar_url", null));

        String token = prefs.getString("loginToken", null);
        // The account row asks before logging out. After confirming, the app shows LoginActivity
        // and the old token is no longer valid on the server.
        host.click("rlayout_userinfo_account");
        confirm();
        host.settle();
        assertEquals(LoginActivity.class, host.current().getClass());
        assertFalse(prefs.getBoolean("isLogin", true));
        assertFalse(AppHost.server().state().tokenValid("player@163.com", token));
    }

    @Test
    public void settingsSwitchImageTypeClearCacheAboutLogoutAndFeedback() {
        AppDataHelper prefs = login();
        String sid = prefs.getString("sid", null);
        String nickname = prefs.getString("nickname", null);
        host.click("setting_layout");
        assertEquals(SettingActivity.class, host.current().getClass());
        // a sound switched off stays off when the settings open again
        host.click("btn_setting_soundswitch");
        host.back();
        host.click("setting_layout");
        assertFalse(prefs.getBoolean("sound", true));
        assertFalse(((CompoundButton) host.find("btn_setting_soundswitch")).isChecked());
        // The send switch turns off both the notify and the vibrate preferences.
        host.click("btn_setting_sendswitch");
        assertFalse(prefs.getBoolean("notify", true));
        assertFalse(prefs.getBoolean("vibrate", true));
        host.click("rlayout_forum_image_type");
        // The third menu item stores 3 in forum_image_types, and the row then shows "低".
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_item3_layout).performClick();
        assertEquals(3, prefs.getInt("forum_image_types", 1));
        assertEquals("低", ((TextView) host.find("tv_forum_image_type")).getText().toString());
        host.click("rlayout_setting_clearcachelayout");
        confirm();
        // After the cache is cleared, the news_list table must hold no rows.
        Cursor c = DBHelper.getDatabase(host.getApp()).rawQuery("select count(*) from news_list", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
        host.click("rlayout_setting_versionchecklayout"); // the server's version is this one
        assertEquals("当前已是最新版本，么么哒", toast());
        host.click("rlayout_setting_aboutlayout");
        assertEquals(AboutActivity.class, host.current().getClass());
        host.click("tv_about_protocol");
        assertEquals(RegisterActivity.class, host.current().getClass());
        assertPageShown("https://assistant.example/", "用户协议");
        host.back();
        host.back();

        // a logout the server refuses (it no longer knows the token) clears nothing
        String token = prefs.getString("loginToken", null);
        // With the token dropped on the server, logout fails. The app shows the network-failure
        // toast and keeps isLogin and the token.
        AppHost.server().state().dropToken("player@163.com");
        host.click("btn_setting_logout");
        assertEquals(host.getApp().getString(R.string.network_failed), toast());
        assertTrue(prefs.getBoolean("isLogin", false));
        assertEquals(token, prefs.getString("loginToken", null));

        // one it accepts clears the login but keeps sid and nickname
        String fresh = AppHost.server().state().issueToken("player@163.com");
        prefs.putString("loginToken", fresh);
        host.click("btn_setting_logout");
        assertFalse(prefs.getBoolean("isLogin", true));
        // A logout the server accepts sets loginToken and account to empty strings rather than
        // removing them.
        assertEquals("", prefs.getString("loginToken", null));
        assertEquals("", prefs.getString("account", null));
        assertEquals(sid, prefs.getString("sid", null));
        assertEquals(nickname, prefs.getString("nickname", null));
        assertFalse(AppHost.server().state().tokenValid("player@163.com", fresh));
        assertNull(host.find("btn_setting_logout"));
        host.back();
        assertEquals(host.getApp().getString(R.string.login_right_now),
                ((TextView) host.find("user_login_textview")).getText().toString());

        // Feedback is sent while logged out. The server stores the text under "advice", together
        // with os "android".
        host.click("rlayout_userfragment_feedbacklayout");
        host.type("et_feedback_opinion", "希望增加夜间模式");
        host.click("btn_feedback_submit");
        assertEquals(MainActivity.class, host.current().getClass());
        JSONObject kept = AppHost.server().data().getJSONObject("account").getJSONArray("feedback").getJSONObject(0);
        assertEquals("希望增加夜间模式", kept.getString("advice"));
        assertEquals("android", kept.getString("os"));
    }

    @Test
    public void messagesShowTheNewestTenOpenDetailAndDelete() {
        AppDataHelper prefs = meTab();
        android.database.sqlite.SQLiteDatabase db = DBHelper.getDatabase(host.getApp());
        // Twelve unread messages are inserted with times 10:11 to 10:22, so 消息12 is the newest
        // one.
        for (int i = 1; i <= 12; i++) {
            ContentValues cv = new ContentValues();
            cv.put("title", "消息" + i);
            cv.put("digest", "内容" + i);
            cv.put("ptime", "2026-12-13 10:" + (10 + i));
            cv.put("read", 0);
            cv.put("type", 0);
            db.insert("my_message", null, cv);
        }
        // Clearing readMessage first lets the test see that opening a message sets it again.
        prefs.putBoolean("readMessage", false);
        host.click("我");
        host.click("my_message_layout");
        assertEquals(MyMessageActivity.class, host.current().getClass());
        // Only the newest ten rows are listed, so 内容1 and 内容2 are not among them.
        assertEquals(10, ((android.widget.ListView) host.find("lv_mymessage_msglist")).getAdapter().getCount());
        assertNotNull(host.find("内容12"));

        host.click("内容12");
        assertTrue(prefs.getBoolean("readMessage", false));
        assertEquals(MessageDetailActivity.class, host.current().getClass());
        assertEquals(host.getApp().getString(R.string.message_title),
                ((TextView) host.find("titlebar_title")).getText().toString());
        assertEquals("内容12", ((TextView) host.find("message_detail_text")).getText().toString());
        host.back();
        // Opening the detail screen marks the message as read in the database.
        Cursor c = db.rawQuery("select read from my_message where title=?", new String[] { "消息12" });
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();

        // The title bar's right text switches the list to edit mode, where a row is picked and
        // then deleted from both the table and the list.
        host.click("titlebar_right_text");
        host.click("内容11");
        host.click("delete_button");
        c = db.rawQuery("select count(*) from my_message where title=?", new String[] { "消息11" });
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
        assertNull(host.find("内容11"));
    }
}
