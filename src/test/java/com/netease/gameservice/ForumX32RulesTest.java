/*
 * Checks three rules of the X3.2 forum on their own. Choosing a game decides the forum kind and
 * its stored host settings. ForumPostDetailX32 appends the image attachments that a post's message
 * lacks. doHttpWithCookieAndTry asks for a new forum cookie only when a logged-in app session is
 * answered as a guest. The cookie test changes the preferences and the server's session step by
 * step, and each request shows its effect on the reply's member_uid and on the stored cookie.
 */
package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.gameservice.model.ForumPostDetailX32;
import com.netease.gameservice.ui.activity.ForumActivity;
import com.netease.gameservice.ui.activity.ForumInWebActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumUrlHelperX32;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the X3.2 forum rests on: which forum a game gets, reading a post, the forum cookie's renewal. */
@RunWith(RobolectricTestRunner.class)
public class ForumX32RulesTest {

    @Test
    public void aGameOfTheOldListGetsTheOldForumAndAnUnlistedGameTheWebForum() {
        AppHost host = new AppHost();
        AppDataHelper.getInstance(host.getApp()).putString("guidance_shown_version",
                Commons.getAppVersionName(host.getApp()));
        host.launch();
        host.click("论坛");
        // This game gets the old forum, stored with its own host and the "mf_" cookie prefix; the
        // next game gets the web forum.
        host.click("幻境奇谈");
        assertEquals(ForumActivity.class, host.current().getClass());
        AppDataHelper prefs = AppDataHelper.getInstance(host.getApp());
        assertEquals("http://mobile.forum.example/mobile.php?", prefs.getString("forum_host_url", null));
        assertEquals("mf_", prefs.getString("forum_cookiepre", null));
        host.back();
        host.click("铁甲纷争");
        assertEquals(ForumInWebActivity.class, host.current().getClass());
    }

    @Test
    public void imageAttachmentsThatTheMessageLacksAreAddedInAttachmentOrder() throws Exception {
        // Attachment 2 is already in the message and 3 is not an image, so only 5 and 9 are
        // appended: in ascending aid order, although the JSON lists 9 before 5.
        JSONObject post = new JSONObject("{\"pid\":7,\"message\":\"看图 <img src=\\\"http://h/a/2.jpg\\\" />\","
                + "\"attachments\":{\"9\":{\"aid\":\"9\",\"isimage\":\"1\",\"url\":\"http://h/\",\"attachment\":\"a/9.jpg\"},"
                + "\"2\":{\"aid\":\"2\",\"isimage\":\"1\",\"url\":\"http://h/\",\"attachment\":\"a/2.jpg\"},"
                + "\"3\":{\"aid\":\"3\",\"isimage\":\"0\",\"url\":\"http://h/\",\"attachment\":\"a/3.zip\"},"
                + "\"5\":{\"aid\":\"5\",\"isimage\":\"1\",\"url\":\"http://h/\",\"attachment\":\"a/5.jpg\"}}}");
        ForumPostDetailX32 detail = new ForumPostDetailX32(post, "主题");
        assertEquals("看图 <img src=\"http://h/a/2.jpg\" /><img src=\"http://h/a/5.jpg\" /><img src=\"http://h/a/9.jpg\" />",
                detail.message);
        assertEquals("主题", detail.subject);
    }

    @Test
    public void aLoggedInUserSeenAsAGuestGetsANewForumCookieAndTheRequestIsRepeated() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        AppDataHelper prefs = AppDataHelper.getInstance(host.getApp());
        prefs.putString("forum_host_url", "http://forum.example/api/mobile/index.php?");
        prefs.putString("forum_host", "forum.example");
        prefs.putString("forum_bintype", "1");
        prefs.putString("forum_cookiepre", "fx_");
        // The stored cookie has three parts separated by ';', the middle one marked expired.
        prefs.putString("forum_cookie_auth_ip", "old;expired;127.0.0.1");
        String url = ForumUrlHelperX32.profileUrl(host.getApp(), 0);

        // not logged into the app: the guest's reply stands, no cookie is asked for
        String guest = ForumUrlHelperX32.doHttpWithCookieAndTry(host.getApp(), url, null, ForumUrlHelperX32.HTTP_GET);
        assertEquals("0", new JSONObject(guest).getJSONObject("Variables").getString("member_uid"));
        assertEquals("old;expired;127.0.0.1", prefs.getString("forum_cookie_auth_ip", null));

        // Logs the app in with a server token, keeping the current sid, while the server still
        // holds no account for that session.
        prefs.put(AppHost.server().state().issueToken("player@163.com"), prefs.getString("sid", ""), "player@163.com");
        prefs.putBoolean("isLogin", true);
        // the app's session never logged in on the server: it gets no forum cookie for the account
        String refused = ForumUrlHelperX32.doHttpWithCookieAndTry(host.getApp(), url, null, ForumUrlHelperX32.HTTP_GET);
        assertEquals("0", new JSONObject(refused).getJSONObject("Variables").getString("member_uid"));
        assertEquals("old;expired;127.0.0.1", prefs.getString("forum_cookie_auth_ip", null));

        // Now the server's session belongs to the account, so the cookie request succeeds and the
        // request is sent again.
        AppHost.server().state().session(prefs.getString("sid", null)).account = "player@163.com";
        String member = ForumUrlHelperX32.doHttpWithCookieAndTry(host.getApp(), url, null, ForumUrlHelperX32.HTTP_GET);
        JSONObject v = new JSONObject(member).getJSONObject("Variables");
        assertEquals("2", v.getString("member_uid"));
        assertEquals("星海旅人", v.getJSONObject("space").getString("username"));
        String[] cookie = prefs.getString("forum_cookie_auth_ip", "").split(";");
        assertEquals(3, cookie.length);
        // Still three parts, but the middle part is no longer "expired".
        assertFalse(cookie[1].equals("expired"));

        // the renewed cookie is used as it is: no new cookie is asked for
        int asked = cookieRequests();
        ForumUrlHelperX32.doHttpWithCookieAndTry(host.getApp(), url, null, ForumUrlHelperX32.HTTP_GET);
        assertEquals(asked, cookieRequests());
        assertTrue(asked > 0);
    }

    /**
     * Counts every request recorded by the server whose path holds the forum cookie endpoint.
     */
    private static int cookieRequests() {
        int n = 0;
        for (String r : AppHost.server().state().requests()) {
            n += r.contains("/i/forumcookie") ? 1 : 0;
        }
        return n;
    }
}
