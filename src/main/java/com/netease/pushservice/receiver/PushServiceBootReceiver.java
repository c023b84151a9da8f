/*
 * Starts the app's own push message service when a broadcast arrives, and passes along the service
 * version that Utils reports.
 */
package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.pushservice.core.PushLMessageService_V1;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

/**
 * NetEase Push Service Boot Receiver
 */
public class PushServiceBootReceiver extends BroadcastReceiver {

    private static final String LOGTAG = LogUtil.makeLogTag(PushServiceBootReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(LOGTAG, "onReceive()...");

        int version = Utils.getServiceVersion(context);
        // setPackage limits the service intent to this app's own package, so no other app's
        // service can pick it up.
        Intent i = PushLMessageService_V1.getIntent().setPackage(context.getPackageName());
        // The pomelo_has_service extra is added only when the version is 1 or more; otherwise the
        // intent has no extras.
        if (version >= 1) {
            i.putExtra("pomelo_has_service", version);
        }

        context.startService(i);
    }

}
