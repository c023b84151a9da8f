package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import android.database.Cursor;
import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;

import com.alibaba.fastjson.JSON;
import com.netease.pushservice.core.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import standin.PushBroker;

/**
 * The push service: at start it connects to the broker and binds the device's account; what the
 * broker pushes reaches My messages and the manager screens, with acks back.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    /**
     * The push domain. Topics, binding keys, pref keys and the service's broadcast action are all
     * built from it.
     */
    static final String DOMAIN = "yxzs.163.com";

    /** Runs the app until the account is bound on the broker (at most 15 s); returns the udid. */
    static String bound(AppHost host) {
        String udid = AppDataHelper.getInstance(host.getApp()).getString("udid", null);
        // Binding happens in the background after launch. This polls in 100 ms steps, at most 150
        // of them: 15 s.
        for (int i = 0; i < 150 && AppHost.server().push.boundDevice(DOMAIN, udid) == null; i++) {
            host.run(100);
        }
        assertNotNull("bound on the push server", AppHost.server().push.boundDevice(DOMAIN, udid));
        return udid;
    }

    /**
     * Counts stored My messages rows with this digest. Used to show a message is stored once, not
     * twice.
     */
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
        // The payload is key=value pairs split by semicolons. The title and digest are what the
        // list shows.
        AppHost.server().push.push(DOMAIN, "broadcast", null,
                "title=新版本上线;digest=快来看看;img_url=http://images.example/a.png;url=http://cms.example/a.html");
        host.run(1000);

        // A first launch shows the guide, which has to be left before the tabs can be used.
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
        // The chat set this value. The next steps check that other deliveries leave it unchanged.
        assertEquals("0,gm7,true", prefs.getString("have_message_from_manager2", null));
        assertTrue(push.acked(chat));

        // a message for another user does not reach this device
        String other = push.push(DOMAIN, "specify", "someone-else",
                "{\"type\":\"CHAT\",\"content\":\"不是你的\",\"admin\":\"gm8\"}").getString("msgId");
        host.run(1500);
        assertEquals("0,gm7,true", prefs.getString("have_message_from_manager2", null));
        assertFalse(push.acked(other));

        // the same message again (same msgId) is not handed to the app a second time
        prefs.putString("have_message_from_manager2", "");
        // Publishing the already-sent JSON repeats its msgId. Only the msgId check can stop this
        // delivery.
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

    /** Frontia's push: a message is stored and notified; the start re-tags with the chosen game. */
    @Test
    public void frontiaMessageIsStoredAndNotifiedAndTheTagIsTheChosenGame() {
        AppHost host = new AppHost();
        // a returning user: an earlier start kept the init's key, and a game was chosen in the forum
        AppDataHelper.getInstance(host.getApp()).putString("baidu_api_key",
                AppHost.server().data().getJSONObject("init").getString("baidu_api_key"));
        AppDataHelper.getInstance(host.getApp()).putInt("forum_game_id", 12);
        host.launch();
        assertEquals("12", host.getApp().getSharedPreferences("frontia_push", 0).getString("tags", null));
        assertTrue(AppDataHelper.getInstance(host.getApp()).getString("eqid", "").contains(","));

        host.getApp().sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE")
                .setPackage(host.getApp().getPackageName())
                .putExtra("message_string", "百度推送的消息").putExtra("custom_content", ""));
        host.run(300);
        assertEquals(1, messages(host, "百度推送的消息"));
        NotificationManager nm = (NotificationManager) host.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // a second notification gets its own tap: opening one leaves the other working
        host.getApp().sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE")
                .setPackage(host.getApp().getPackageName())
                .putExtra("message_string", "第二条消息").putExtra("custom_content", ""));
        host.run(300);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(2, shown.size());
        // Each notification must carry its own PendingIntent. If two were equal, one tap's target
        // would serve both.
        assertNotEquals(shown.get(0).contentIntent, shown.get(1).contentIntent);
    }

    /**
     * After a reboot the boot receiver starts the service on the saved broker (a push since the
     * start must not have changed it); reconnect sends the kept bindings and times, the server
     * keeps the one whose signature holds, drops the stale one (its keys go), and sends what was missed.
     */
    @Test
    public void afterABootTheServiceReconnectsWithTheKeptBindingsAndGetsWhatWasMissed() throws Exception {
        AppHost host = new AppHost();
        Context app = host.getApp();
        PushBroker push = AppHost.server().push;
        // Gives the service its broker address before the boot broadcast starts it.
        ServiceManager.getInstance().init("push.example", 1883, app);
        // A signature the server accepts for u-good, taken from element 1 of the returned array.
        String good = JSON.parseArray(read("http://service.example/i/pomelo/signature?uuid=u-good"))
                .getJSONObject(1).getString("signature");
        SharedPreferences pref = app.getSharedPreferences("NetEasePushService", 0);
        // Pref keys are prefix + domain + ":" + uuid. u-old gets a signature that will not hold,
        // so the server drops it.
        pref.edit().putString("com.netase.pomelo.signature_G5" + DOMAIN + ":u-good", good)
                .putString("com.netase.pomelo.timestamp_G5" + DOMAIN + ":u-good", "0")
                .putString("com.netase.pomelo.signature_G5" + DOMAIN + ":u-old", "stale")
                .putString("com.netase.pomelo.timestamp_G5" + DOMAIN + ":u-old", "0")
                .putString("LAST_RECEIVED_MESSAGE_TIMESTAMP", String.valueOf(System.currentTimeMillis() - 1))
                .commit();
        // A delivery before the reboot. Per the test's rule, it must not change the saved broker.
        app.sendBroadcast(new Intent(DOMAIN + "_G5").putExtra("topic", DOMAIN + "/broadcast")
                .putExtra("message", "[{\"msgId\":\"x1\",\"timestamp\":1,\"message\":{\"content\":\"关机前的\"}}]"));
        host.run(200);
        // Pushed while the service is down. It must arrive only through the reconnect.
        push.push(DOMAIN, "broadcast", null, "关机时错过的");

        int reconnects = push.received("reconnect2").size();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Polls up to 10 s, in 100 ms steps, for the kept binding to come back.
        for (int i = 0; i < 100 && push.boundDevice(DOMAIN, "u-good") == null; i++) {
            host.run(100);
        }
        host.run(1000);
        assertEquals(reconnects + 1, push.received("reconnect2").size());
        String sent = push.received("reconnect2").get(reconnects);
        // The reconnect carries domain:uuid:timestamp:signature for each kept binding.
        assertTrue(sent, sent.contains(DOMAIN + ":u-good:0:" + good));
        assertNotNull(push.boundDevice(DOMAIN, "u-good"));
        assertEquals(null, push.boundDevice(DOMAIN, "u-old"));
        assertFalse(pref.contains("com.netase.pomelo.signature_G5" + DOMAIN + ":u-old"));
        assertTrue(pref.contains("com.netase.pomelo.signature_G5" + DOMAIN + ":u-good"));
        assertEquals(1, messages(host, "关机时错过的"));
    }

    /** The heartbeat alarm pings the server; the pong clears the ping's timeout and the next beat is set. */
    @Test
    public void theHeartbeatPingsAndThePongClearsItsTimeout() {
        AppHost host = new AppHost();
        Context app = host.getApp();
        PushBroker push = AppHost.server().push;
        ServiceManager.getInstance().init("push.example", 1883, app);
        ServiceManager.getInstance().startService(app);
        int reconnects = push.received("reconnect2").size();
        // A new reconnect2 means the service has connected. Only then is the heartbeat alarm set.
        for (int i = 0; i < 100 && push.received("reconnect2").size() == reconnects; i++) {
            host.run(100);
        }
        int pings = push.received("ping").size();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm beat = alarms.peekNextScheduledAlarm();
        assertTrue(shadowOf(beat.operation).getSavedIntent().hasExtra("com.netease.pomelo.heartbeat_G5"));
        alarms.fireAlarm(beat);
        host.run(1500);
        assertEquals(pings + 1, push.received("ping").size());
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        // One alarm left: the next beat. The pong has cancelled the ping's timeout alarm.
        assertEquals(1, left.size());
        assertTrue(shadowOf(left.get(0).operation).getSavedIntent().hasExtra("com.netease.pomelo.heartbeat_G5"));
    }

    /**
     * Reads the whole body at url as UTF-8 text.
     */
    static String read(String url) throws Exception {
        java.io.InputStream in = new java.net.URL(url).openStream();
        String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        in.close();
        return text;
    }
}
