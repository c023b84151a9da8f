package com.netease.gameservice;

import com.netease.gameservice.util.DBHelper;

/**
 * Robolectric uses this in place of the manifest's Application (its "Test" + name rule). Each test
 * is a new process on a phone, but one JVM here: the singletons that a process would start without
 * (the database, the push service manager and its bound flag) are dropped before the app's own start.
 */
public class TestGameServiceApplication extends GameServiceApplication {

    @Override
    public void onCreate() {
        try {
            // The field names must match DBHelper and ServiceManager exactly; a rename throws here
            // and fails every test at start instead of reusing a stale instance.
            java.lang.reflect.Field helper = DBHelper.class.getDeclaredField("mInstance");
            helper.setAccessible(true);
            helper.set(null, null);
            java.lang.reflect.Field push = com.netease.pushservice.core.ServiceManager.class.getDeclaredField("serviceManager");
            push.setAccessible(true);
            push.set(null, null);
            com.netease.gameservice.util.Commons.mBinded = false;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // The reset must come before super.onCreate so the app's start builds new singletons.
        super.onCreate();
    }
}
