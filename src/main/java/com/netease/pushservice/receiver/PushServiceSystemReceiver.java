/*
 * Keeps the NetEasePushService preferences up to date from system broadcasts, keyed by a
 * MessageType named in the topic extra. Broadcast and attachment timestamps only ever move
 * forward. cancel_bindack removes a user's stored timestamp and signature, and specify writes a
 * user's timestamp. PushServiceReconnectReceiver later reads these same keys to build its
 * reconnect message.
 */
package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.utils.LogUtil;

/**
 * NetEase Push Service System Receiver
 */
public class PushServiceSystemReceiver extends BroadcastReceiver {

    private static final String LOGTAG = LogUtil.makeLogTag(PushServiceSystemReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(LOGTAG, "onReceive()...");

        SharedPreferences pref = context.getSharedPreferences("NetEasePushService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        String topic = intent.getStringExtra("topic");
        String msg = intent.getStringExtra("message");

        // The topic must be the exact name of a MessageType constant; any other string makes
        // valueOf throw instead of reaching the default case.
        switch (MessageType.valueOf(topic)) {
            case broadcast:
                // get pref last broadcast message timestamp
                // compare with pref one, if newer, update pref
                String pref_broadcast_timestamp = pref.getString("LAST_RECEIVED_MESSAGE_TIMESTAMP", "0");
                // msg must parse as a long, and the stored value is written back as the raw
                // string; for example, a stored "100" with an incoming "90" is left unchanged.
                long new_broadcast_timestamp = Long.parseLong(msg);
                long old_broadcast_timestamp = Long.parseLong(pref_broadcast_timestamp);
                if (new_broadcast_timestamp > old_broadcast_timestamp) {
                    editor.putString("LAST_RECEIVED_MESSAGE_TIMESTAMP", msg);
                    editor.commit();
                }
                break;
            case attachment:
                // get pref last attachment message timestamp
                // compare with pref one, if newer, update pref
                String pref_attachment_timestamp = pref.getString("LAST_ATTACHMENT_MESSAGE_TIMESTAMP", "0");
                long new_attachment_timestamp = Long.parseLong(msg);
                long old_attachment_timestamp = Long.parseLong(pref_attachment_timestamp);
                if (new_attachment_timestamp > old_attachment_timestamp) {
                    editor.putString("LAST_ATTACHMENT_MESSAGE_TIMESTAMP", msg);
                    editor.commit();
                }
                break;
            case cancel_bindack:
                // remove timestamp and signature
                String sign = "com.netase.pomelo.signature_G5" + msg;
                editor.remove(sign);
                sign = "com.netase.pomelo.timestamp_G5" + msg;
                editor.remove(sign);
                editor.commit();
                break;

            case specify:
                // write timestamp of subdomain
                String key = "com.netase.pomelo.timestamp_G5" + msg.split("/")[0];
                String value = msg.split("/")[1];
                editor.putString(key, value);
                editor.commit();
                break;
            default:
                break;
        }

    }
}
