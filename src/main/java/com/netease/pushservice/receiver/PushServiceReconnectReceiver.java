/*
 * Builds a reconnect request and hands it to this app's versioned push message service. The domain
 * comes from the NETEASE_DOMAIN manifest metadata. The body is built from the per-user timestamp
 * and signature entries in the NetEasePushService preferences, along with the last broadcast and
 * attachment timestamps that PushServiceSystemReceiver stores there. Together they form a single
 * JSON message of type reconnect2.
 */
package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * NetEase Push Service Reconnect Receiver
 */
public class PushServiceReconnectReceiver extends BroadcastReceiver {

    private static final String LOGTAG = LogUtil.makeLogTag(PushServiceReconnectReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(LOGTAG, "onReceive()...");

        SharedPreferences pref = context.getSharedPreferences("NetEasePushService", Context.MODE_PRIVATE);
        String domain = "";
        // Math.max keeps the version at 1 or above, so the action string is at least
        // messageservice_V1 even when Utils reports 0 or less.
        int version = Math.max(Utils.getServiceVersion(context), 1);

        // get domain name from metadata
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Set<String> set = appInfo.metaData.keySet();
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                // If no NETEASE_DOMAIN key exists, domain stays as the empty string it started as.
                if (key.equals("NETEASE_DOMAIN")) {
                    domain = (String) appInfo.metaData.get(key);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(LOGTAG, "failed to find package name --> namenotfound exception", e);
        }
        
        // finalizing reconnect data
            
        Intent i = new Intent("netease.pomelo.push.l.messageservice_V" + version).setPackage(context.getPackageName());

        Map<String, String> all = (Map<String, String>) pref.getAll();
        Set<String> keys = all.keySet();
        Iterator<String> it = keys.iterator();
        String body = "";
        while (it.hasNext()) {
            String key = it.next();
            // Each timestamp entry key is a fixed prefix followed by a user id; the matching
            // signature uses the signature prefix with the same suffix, and a missing signature
            // becomes "".
            if (key.startsWith("com.netase.pomelo.timestamp_G5")) {
                String value = all.get(key);
                String userId = key.replaceFirst("com.netase.pomelo.timestamp_G5", "");
                String sign = pref.getString("com.netase.pomelo.signature_G5" + userId, "");
                // For example, timestamp_G5u1 = "42" with signature_G5u1 = "s" gives "u1:42:s",
                // and entries are joined with ";" in the map's iteration order.
                String s = userId + ":" + value + ":" + sign;
                body += s + ";";
            }
        }
        if (!body.equals("")) {
            // This drops the trailing ";" left by the last entry; with no entries the body stays
            // "".
            body = body.substring(0, body.length() - 1);
        }
        // Both timestamps are sent as "domain:timestamp", for example ":0" when neither the domain
        // nor any stored timestamp exists.
        body = Utils.transformJSONData(MessageType.reconnect2, null, null, Utils.generateUUID(context),
                domain + ":" + pref.getString("LAST_RECEIVED_MESSAGE_TIMESTAMP", "0"),
                domain + ":" + pref.getString("LAST_ATTACHMENT_MESSAGE_TIMESTAMP", "0"), body);

        i.putExtra("pomelo_reconnect_message", body);
        i.putExtra("pomelo_reconnect_domain", domain);
        context.startService(i);
        
    }
}
