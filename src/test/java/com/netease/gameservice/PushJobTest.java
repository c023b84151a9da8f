package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.util.AppDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PushBroker;

/** The push service: connect and bind at start, a pushed message in My messages. */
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

    @Test
    public void aMessagePushedOnTheBrokerShowsInMyMessages() {
        AppHost host = new AppHost();
        host.launch();
        bound(host);
        PushBroker push = AppHost.server().push;
        push.push(DOMAIN, "broadcast", null,
                "title=新版本上线;digest=快来看看;img_url=http://images.example/a.png;url=http://cms.example/a.html");
        host.run(1000);

        host.click("guide_enter_btn");
        host.click("我");
        host.click("my_message_layout");
        assertEquals(MyMessageActivity.class, host.current().getClass());
        assertNotNull(host.find("新版本上线"));
        assertNotNull(host.find("快来看看"));
    }
}
