package com.netease.gameservice;

import com.netease.gameservice.util.DBHelper;

/**
 * Robolectric uses this in place of the manifest's Application (its "Test" + name rule). Each test
 * is a new process on a phone, but one JVM here: the database singleton that a process would start
 * without is dropped before the app's own start.
 */
public class TestGameServiceApplication extends GameServiceApplication {

    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field helper = DBHelper.class.getDeclaredField("mInstance");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
