/*
 * Robolectric tests that start the app through AppHost and check what it stores and shows against
 * the data and state of the server that AppHost.server() returns. The first test follows a first
 * start from the guide to the main screen, then starts again. The second raises the server's init
 * version, takes the offered update and counts the APK fetches. The server's data is changed in
 * place, so the second test puts its version back in a finally block for the tests that follow.
 */
package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.netease.gameservice.util.AppDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: splash, init with the server, the first-run guide, the main screen, the update offer. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void firstStartStoresTheServersGamesAndTagsThenTheGuideLeadsToTheMainScreen() {
        AppHost host = new AppHost();
        assertEquals(GuideActivity.class, host.launch().getClass());

        GameServiceApplication app = (GameServiceApplication) host.getApp();
        AppDataHelper prefs = AppDataHelper.getInstance(app);
        // the server decrypted the request and kept the app's RC4 key; the reply, under that key, set the prefs
        assertEquals(prefs.getString("rc4Key", null), AppHost.server().state().deviceKey(prefs.getString("udid", "unknown")));
        assertTrue(prefs.getString("sid", "").length() > 0);
        assertEquals("http://cms.example/xiaomei/game_list", prefs.getString("cms_gamelist", null));
        // The default asked for is true, so this passes only if init wrote false: a first start
        // with no stored login ends logged out.
        assertFalse(prefs.getBoolean("isLogin", true));

        int games = AppHost.server().data().getJSONArray("games").size();
        assertEquals(games, app.getGameList().size());
        Cursor tags = app.getDatabase().rawQuery("select count(*) from tag_list", null);
        tags.moveToFirst();
        assertEquals(AppHost.server().data().getJSONArray("tags").size(), tags.getInt(0));
        tags.close();

        host.click("guide_enter_btn");
        assertEquals(MainActivity.class, host.current().getClass());

        // a second start skips the guide
        assertEquals(MainActivity.class, new AppHost().launch().getClass());
    }

    @Test
    public void aNewerServerVersionIsOfferedAndItsApkFetched() {
        AppHost.server().data().getJSONObject("init").put("version", "1.1");
        try {
            AppHost host = new AppHost();
            host.launch();
            host.click("guide_enter_btn");
            assertEquals(MainActivity.class, host.current().getClass());
            // The count is taken just before the click, so fetches by earlier tests do not matter;
            // exactly one more is expected.
            int before = AppHost.server().state().apkDownloads();
            assertTrue(host.describe(), host.click("升级"));
            // Lets the app's queued work run so that the APK request reaches the server before the
            // count is read again.
            host.run(2000);
            assertEquals(before + 1, AppHost.server().state().apkDownloads());
        } finally {
            AppHost.server().data().getJSONObject("init").put("version", "1.0");
        }
    }
}
