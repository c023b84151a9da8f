package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PushBroker;

/**
 * The push service: at start it connects to the broker and binds the device's account; what the
 * broker pushes reaches My messages and the manager screens, with acks back.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    static final String DOMAIN = "yxzs.163.com";

    /** Runs the app until the account is bound on the broker (at most 15 s); returns the udid. */
    static String bound(AppHost host) {
        String udid = AppDataHelper.getInstance(host.getApp()).getString("udid", null);
        for (int i = 0; i < 150 && AppHost.server().push.boundDevice(DOMAIN, udid) == null; i++) {
            host.run(100);
        }
        assertNotNull("bound on the push server", AppHost.server().push.boundDevice(DOMAIN, udid));
        return udid;
    }

    static int messages(AppHost host, String digest) {
        Cursor c = DBHelper.getDatabase(host.getApp()).rawQuery(
                "select count(*) from my_message where digest = ?", new String[] {digest});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void aMessagePushedOnTheBrokerShowsInMyMessages() {
        AppHost host = new AppHost();
        host.launch();
        bound(host);
        AppHost.server().push.push(DOMAIN, "broadcast", null,
                "title=新版本上线;digest=快来看看;img_url=http://images.example/a.png;url=http://cms.example/a.html");
        host.run(1000);

        host.click("guide_enter_btn");
        host.click("我");
        host.click("my_message_layout");
        assertEquals(MyMessageActivity.class, host.current().getClass());
        assertNotNull(host.find("新版本上线"));
        assertNotNull(host.find("快来看看"));
    }

    /** Specify messages: a chat is noted and acked, a status is saved and acked, repeats are dropped. */
    @Test
    public void managerMessagesAreAckedOnceAndRepeatsAreDropped() {
        AppHost host = new AppHost();
        host.launch();
        String udid = bound(host);
        PushBroker push = AppHost.server().push;
        AppDataHelper prefs = AppDataHelper.getInstance(host.getApp());

        com.alibaba.fastjson.JSONObject sent = push.push(DOMAIN, "specify", udid,
                "{\"type\":\"CHAT\",\"content\":\"你好\",\"admin\":\"gm7\"}");
        String chat = sent.getString("msgId");
        host.run(1500);
        assertEquals("0,gm7,true", prefs.getString("have_message_from_manager2", null));
        assertTrue(push.acked(chat));

        // the same message again (same msgId) is not handed to the app a second time
        prefs.putString("have_message_from_manager2", "");
        push.publish(DOMAIN + "/specify", "[" + sent.toJSONString() + "]");
        host.run(1500);
        assertEquals("", prefs.getString("have_message_from_manager2", null));

        String status = push.push(DOMAIN, "specify", udid, "{\"type\":\"STATUS\",\"content\":\"BUSY\"}")
                .getString("msgId");
        host.run(1500);
        assertEquals("BUSY", Commons.queryCommon(host.getApp(), "gameid_kfid_0_null"));
        assertTrue(push.acked(status));

        // a broadcast delivered twice is stored once
        String text = "[{\"msgId\":\"dup1\",\"timestamp\":1,\"message\":{\"content\":\"只存一次\"}}]";
        push.publish(DOMAIN + "/broadcast", text);
        push.publish(DOMAIN + "/broadcast", text);
        host.run(1500);
        assertEquals(1, messages(host, "只存一次"));
    }
}
