package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.netease.gameservice.util.AppDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: splash, init with the server, the first-run guide, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void firstStartStoresTheServersGamesAndTagsThenTheGuideLeadsToTheMainScreen() {
        AppHost host = new AppHost();
        assertEquals(GuideActivity.class, host.launch().getClass());

        GameServiceApplication app = (GameServiceApplication) host.getApp();
        int games = AppHost.server().data().getJSONArray("games").size();
        assertEquals(games, app.getGameList().size());
        Cursor tags = app.getDatabase().rawQuery("select count(*) from tag_list", null);
        tags.moveToFirst();
        assertEquals(AppHost.server().data().getJSONArray("tags").size(), tags.getInt(0));
        tags.close();
        AppDataHelper prefs = AppDataHelper.getInstance(app);
        assertTrue(prefs.getString("sid", "").length() > 0);
        assertEquals("http://cms.example/xiaomei/game_list", prefs.getString("cms_gamelist", null));

        host.click("guide_enter_btn");
        assertEquals(MainActivity.class, host.current().getClass());

        // a second start skips the guide
        assertEquals(MainActivity.class, new AppHost().launch().getClass());
    }
}
