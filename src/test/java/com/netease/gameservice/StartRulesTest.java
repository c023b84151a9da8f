/*
 * Robolectric tests of three rules checked against the server's data: how
 * CMSHelper.doGetGameConfig stores a game's config in game_config, how UpdateUtils.versionIsNew
 * compares versions, and whether a start keeps a stored login. The config test writes the prefs
 * and reads the database directly, without launching the app.
 */
package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.UpdateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the start rests on: the game-config grouping, the version comparison, the login at init. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    /**
     * Counts the game_config rows that match the where clause, with each ? bound to the next of
     * args; the cursor is closed before the count is returned.
     */
    private static int count(SQLiteDatabase db, String where, String... args) {
        Cursor c = db.rawQuery("select count(*) from game_config where " + where, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void gameConfigIsStoredByGroupWithChildrenUnderTheirParentAndForumsOnlyForForumApps() {
        AppHost.server();
        android.app.Application app = RuntimeEnvironment.getApplication();
        AppDataHelper prefs = AppDataHelper.getInstance(app);
        // Points the config fetch at the URL in the server's init data, so the fetch can run
        // without a launch.
        prefs.putString("cms_gameconfig", AppHost.server().data().getJSONObject("init")
                .getJSONObject("http").getString("cms_gameconfig"));
        SQLiteDatabase db = DBHelper.getDatabase(app);
        com.alibaba.fastjson.JSONObject config = AppHost.server().data().getJSONObject("game_configs").getJSONObject("1");

        // Top-level entries are stored one row each with parent_id 0, and with app_type 3 no 论坛
        // row is stored at all.
        prefs.putInt("app_type", 3);
        assertTrue(CMSHelper.doGetGameConfig(1, app));
        assertEquals(config.getJSONArray("发现").size(), count(db, "game_id=1 and parent_id=0 and type=?", "发现"));
        assertEquals(config.getJSONArray("客服").size(), count(db, "game_id=1 and parent_id=0 and type=?", "客服"));
        assertEquals(0, count(db, "type=?", "论坛"));
        // Takes the last 客服 entry that has items; the test data must hold one, or parent stays
        // null. Its items must be stored with parent_id equal to its id.
        com.alibaba.fastjson.JSONObject parent = null;
        for (Object o : config.getJSONArray("客服")) {
            if (((com.alibaba.fastjson.JSONObject) o).containsKey("items")) {
                parent = (com.alibaba.fastjson.JSONObject) o;
            }
        }
        assertEquals(parent.getJSONArray("items").size(), count(db, "game_id=1 and parent_id=?", parent.getString("id")));

        prefs.putInt("app_type", 1);
        assertTrue(CMSHelper.doGetGameConfig(1, app));
        assertEquals(config.getJSONArray("论坛").size(), count(db, "game_id=1 and parent_id=0 and type=?", "论坛"));

        // a game the server does not know, with nothing stored, fails; a failed fetch keeps the stored rows
        assertFalse(CMSHelper.doGetGameConfig(999, app));
        // This address cannot be reached, yet the call still returns true because game 1's rows
        // are already stored, and they stay.
        prefs.putString("cms_gameconfig", "http://nowhere.invalid/");
        assertTrue(CMSHelper.doGetGameConfig(1, app));
        assertTrue(count(db, "game_id=1") > 0);
    }

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(UpdateUtils.versionIsNew("1.1", "1.0"));
        // 1.10 is newer than 1.9 only when each dot-separated part is compared as a number, not as
        // text.
        assertTrue(UpdateUtils.versionIsNew("1.10", "1.9"));
        assertFalse(UpdateUtils.versionIsNew("1.0", "1.0"));
        assertFalse(UpdateUtils.versionIsNew("1.0", "1.1"));
        assertFalse(UpdateUtils.versionIsNew(null, "1.0"));
    }

    @Test
    public void initKeepsTheLoginOnlyForATokenTheServerIssuedAndTheVipCheckRecordsTheManager() {
        AppHost.server();
        AppDataHelper prefs = AppDataHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.putInt("select_game_id", 1);
        prefs.put(AppHost.server().state().issueToken("vip@163.com"), "", "vip@163.com");
        new AppHost().launch();
        assertTrue(prefs.getBoolean("isLogin", false));
        assertEquals("贵宾玩家", prefs.getString("nickname", null));
        // The VIP check records account, game id, VIP flag and manager, joined by commas.
        assertEquals("vip@163.com,1,true,kf1001", prefs.getString("account_gameid_isvip", null));

        // The same account with a token the server never issued: the next start must drop the
        // login.
        prefs.put("not-a-token", "", "vip@163.com");
        new AppHost().launch();
        assertFalse(prefs.getBoolean("isLogin", true));
    }
}
