/*
 * Handles push broadcasts carrying a topic and a JSON-array message, and splits them by topic.
 * Topics ending in "specify" carry chat items from a manager, whose content is a second JSON
 * string; STATUS items save the manager status, and other items may raise a chat notification and
 * record the sender. Every other topic carries plain alerts. These are parsed by getMessage,
 * checked by isMessageValid, stored by insertMessage, and then announced by addNotificaction.
 * Preferences read through AppDataHelper ("chatting", "notify", "sound", "vibrate", "isStarted",
 * "isLogin") decide what is skipped and where a tapped notification leads.
 */
package com.netease.gameservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.netease.gameservice.model.MessageItem;
import com.netease.gameservice.ui.activity.MyGmProfileActivity;
import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.UpdateUtils;
import com.netease.gameservice.util.VIPChatUtils;
import com.netease.pushservice.core.ServiceManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PomeloMessageReceiver extends BroadcastReceiver {
    public static final String TAG = "PomeloMessageReceiver";
    /**
     * Shared by every receiver instance, it starts at -1 and is incremented after each general
     * notification is posted. This gives successive notifications distinct ids and PendingIntent
     * request codes (-1, 0, 1, ...).
     */
    public static int notificationID = -1;
    /**
     * Holds the key/value pairs that getMessage parses from a link message; it is an instance
     * field, so pairs accumulate for the life of this receiver object.
     */
    private HashMap<String, String> mMessageHashMap = new HashMap<String, String>();
    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_LINK = 1;

    private MessageItem mMessageItem;
    private ServiceManager serviceManager;
    private AppDataHelper mAppDataHelper;

    /**
     * Reads the "topic" and "message" extras and initialises the push ServiceManager before either
     * branch runs, because both chat branches acknowledge through it.
     */
    public void onReceive(Context context, Intent paramIntent) {
        mAppDataHelper = AppDataHelper.getInstance(context);

        String topic = paramIntent.getStringExtra("topic");
        String message = paramIntent.getStringExtra("message");
        serviceManager = ServiceManager.getInstance();
        serviceManager.init(context);
        LogHelper.i(TAG, "receive topic:" + topic);
        LogHelper.i(TAG, "receive message:" + message);
        if (topic.endsWith("specify")) {
            // While the "chatting" preference is true, a "specify" payload is neither parsed nor
            // acknowledged.
            if (!mAppDataHelper.getBoolean("chatting", false)) {
                try {
                    JSONArray jsonArray = new JSONArray(message);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Each array element must have a "message" object; its "content" string is
                        // itself JSON with "type", "content" and "admin" fields, so it is parsed a
                        // second time.
                        JSONObject jsonObject2 = jsonObject.getJSONObject("message");
                        String manager_message = jsonObject2.optString("content");

                        JSONObject manager_message_json = new JSONObject(manager_message);

                        String type = manager_message_json.optString("type");
                        LogHelper.i(TAG, type);
                        if (type.equals("STATUS")) {
                            String statusContent = manager_message_json.optString("content");
                            VIPChatUtils.saveManagerStatus(context, statusContent);
                            // Acknowledges the whole raw payload, not just this element, and the
                            // return ends the loop, so elements after a STATUS item are not
                            // processed.
                            serviceManager.ackMessage(context, "yxzs.163.com", message);
                            return;
                        } else {
                            String alertMessage = manager_message_json.optString("content");
                            LogHelper.i(TAG, alertMessage);
                            // optString returns an empty string for a missing key, so the empty
                            // check is what skips elements without content.
                            if (alertMessage!=null && !alertMessage.isEmpty()) {
                                mMessageItem = this.getMessage(alertMessage);
                                if (isMessageValid(mMessageItem)) {
                                    if (mAppDataHelper.getBoolean("notify", true)) {
                                        this.addChatNotificaction(context, alertMessage, mMessageItem);
                                    }
                                }
                            }
                            // Runs even when no notification was shown, so the record is kept
                            // whenever the element is not STATUS. For example, game 5 and admin
                            // "gm1" store "5,gm1,true".
                            String talker = manager_message_json.optString("admin");
                            int id = mAppDataHelper.getInt("select_game_id", 0);
                            mAppDataHelper
                                    .putString("have_message_from_manager2", id + "," + talker + "," + "true");
                            // The full payload is acknowledged once per non-STATUS element, so a
                            // two-element array produces two acks of the same string.
                            serviceManager.ackMessage(context, "yxzs.163.com", message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                JSONArray jsonArray = new JSONArray(message);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    JSONObject jsonObject2 = jsonObject.getJSONObject("message");
                    String alertMessage = jsonObject2.optString("content");
                    // For these topics, the content is the alert text itself, either plain text or
                    // a "key=value;..." link record.
                    if (alertMessage!=null && !alertMessage.isEmpty()) {
                        mMessageItem = this.getMessage(alertMessage);
                        if (isMessageValid(mMessageItem)) {
                            boolean isInserted = this.insertMessage(context, mMessageItem);
                            // The "readMessage" flag is cleared and a notification shown only when
                            // a row was actually stored.
                            if (isInserted) {
                                mAppDataHelper.putBoolean("readMessage", false);
                                if (mAppDataHelper.getBoolean("notify", true)) {
                                    this.addNotificaction(context, alertMessage, mMessageItem);
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a link item when the text contains both "title=" and "url=", otherwise a text item
     * whose brief is the whole text. Each item is stamped with UpdateUtils.getStringDate().
     */
    private MessageItem getMessage(String message) {
        MessageItem mMessageItem;
        if (message.contains("title=") && message.contains("url=")) {
            String[] keyValues = message.split(";");
            for (String keyValue : keyValues) {
                int pivot = keyValue.indexOf("=");
                if (pivot >= 0) {
                    String key = keyValue.substring(0, pivot);
                    String value = keyValue.substring(pivot + 1);

                    mMessageHashMap.put(key, value);
                }
            }
            // Fields not present in the text come back from the map as null; for a new receiver, a
            // missing "img_url" yields a null imgUrl.
            mMessageItem = new MessageItem(mMessageHashMap.get("title"), mMessageHashMap.get("digest"),
                    mMessageHashMap.get("img_url"), mMessageHashMap.get("url"), UpdateUtils.getStringDate(),
                    MESSAGE_TYPE_LINK);
        } else {
            mMessageItem = new MessageItem("", message, "", "", UpdateUtils.getStringDate(), MESSAGE_TYPE_TEXT);
        }
        return mMessageItem;
    }

    /**
     * A text item needs only a non-empty brief. A link item needs a non-empty title and brief, and
     * both imgUrl and url must pass Commons.verifyURL; a null item is invalid.
     */
    public static boolean isMessageValid(MessageItem messageItem) {
        boolean isValid = true;
        if (messageItem == null) {
            isValid = false;
            return isValid;
        }

        if (messageItem.type == MESSAGE_TYPE_TEXT) {
            if (messageItem.brief == null || messageItem.brief.isEmpty()) {
                isValid = false;
            }
        } else {
            if (messageItem.title == null || messageItem.title.isEmpty()) {
                isValid = false;
            } else if (messageItem.brief == null || messageItem.brief.isEmpty()) {
                isValid = false;
            } else if (!Commons.verifyURL(messageItem.imgUrl)) {
                isValid = false;
            } else if (!Commons.verifyURL(messageItem.url)) {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Writes one unread row (read = 0) into the "my_message" table. SQLiteDatabase.insert returns
     * the new row id, or -1 on failure, so a positive id counts as stored.
     */
    public boolean insertMessage(Context context, MessageItem item) {
        ContentValues cv = new ContentValues();
        cv.put("title", item.title);
        cv.put("digest", item.brief);
        cv.put("ptime", item.ptime);
        cv.put("img_url", item.imgUrl);
        cv.put("url", item.url);
        cv.put("read", 0);
        cv.put("type", item.type);
        SQLiteDatabase database = DBHelper.getDatabase(context);

        long result = database.insert("my_message", null, cv);
        return result > 0;
    }

    /**
     * Posts a general notification. Tapping it opens MyMessageActivity, or StartActivity with the
     * target name in "data" when "isStarted" is false.
     */
    private void addNotificaction(Context context, String messageText, MessageItem mMessageItem) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {

            Notification notification = new Notification();

            // set icon
            if (mAppDataHelper.getInt("app_type", -1) == 3) {
                notification.icon = R.drawable.app_name_yxzs_push;
            } else {
                notification.icon = R.drawable.icon_push;
            }
            if (mMessageItem.type == MESSAGE_TYPE_TEXT) {
                notification.tickerText = context.getResources().getString(R.string.message_title);
            } else {
                notification.tickerText = mMessageItem.title;
            }

            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // sound and vibration
            notification.audioStreamType = 0;
            // If both "sound" and "vibrate" are false, defaults stays at the value given by the
            // Notification constructor.
            if (mAppDataHelper.getBoolean("sound", true) && mAppDataHelper.getBoolean("vibrate", true)) {
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            } else if (mAppDataHelper.getBoolean("sound", true) == false
                    && mAppDataHelper.getBoolean("vibrate", true)) {
                notification.defaults = Notification.DEFAULT_VIBRATE;
            } else if (mAppDataHelper.getBoolean("sound", true)
                    && mAppDataHelper.getBoolean("vibrate", true) == false) {
                notification.defaults = Notification.DEFAULT_SOUND;
            }

            // target activity when the notification is tapped
            Intent notificationItent = new Intent();
            notificationItent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When the app is not marked as started, the tap goes through StartActivity, and the
            // "data" extra names the screen to reach afterwards.
            if (!mAppDataHelper.getBoolean("isStarted", false)) {
                notificationItent.putExtra("data", MyMessageActivity.class.getSimpleName());
                notificationItent.setClass(context, StartActivity.class);
            } else {
                notificationItent.setClass(context, MyMessageActivity.class);
            }

            // The notification ID is the request code, so each notification gets its own
            // PendingIntent identity.
            PendingIntent intent = PendingIntent.getActivity(context, notificationID, notificationItent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // Text from the server may use "<br>" for line breaks; these are turned into newlines
            // before display.
            String briefText = mMessageItem.brief.replaceAll("<br>", "\n");
            if (mMessageItem.type == MESSAGE_TYPE_TEXT) {
                // recoverBuilder starts from the icon, ticker, flags and defaults set above, so
                // those fields survive into the built notification.
                notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle("你有新消息").setContentText(briefText).setContentIntent(intent).build();
            } else {
                notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(mMessageItem.title).setContentText(briefText).setContentIntent(intent).build();
            }
            // The current counter value is used as the id and then incremented, so this
            // notification does not replace the previous general one.
            nm.notify(notificationID++, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same construction as addNotificaction, but for manager chat. It opens MyGmProfileActivity,
     * and it always posts with id 0 and request code 0, so a new chat notification replaces the
     * previous one.
     */
    private void addChatNotificaction(Context context, String messageText, MessageItem mMessageItem) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {

            Notification notification = new Notification();

            // set icon
            if (mAppDataHelper.getInt("app_type", -1) == 3) {
                notification.icon = R.drawable.app_name_yxzs_push;
            } else {
                notification.icon = R.drawable.icon_push;
            }
            if (mMessageItem.type == MESSAGE_TYPE_TEXT) {
                notification.tickerText = context.getResources().getString(R.string.message_title);
            } else {
                notification.tickerText = mMessageItem.title;
            }

            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // sound and vibration
            notification.audioStreamType = 0;
            if (mAppDataHelper.getBoolean("sound", true) && mAppDataHelper.getBoolean("vibrate", true)) {
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            } else if (mAppDataHelper.getBoolean("sound", true) == false
                    && mAppDataHelper.getBoolean("vibrate", true)) {
                notification.defaults = Notification.DEFAULT_VIBRATE;
            } else if (mAppDataHelper.getBoolean("sound", true)
                    && mAppDataHelper.getBoolean("vibrate", true) == false) {
                notification.defaults = Notification.DEFAULT_SOUND;
            }

            // target activity when the notification is tapped
            Intent notificationItent = new Intent();
            notificationItent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!mAppDataHelper.getBoolean("isStarted", false)) {
                notificationItent.putExtra("data", MyGmProfileActivity.class.getSimpleName());
                notificationItent.setClass(context, StartActivity.class);
            } else {
                // If the app has started but the user is not logged in, the tap goes to
                // MainActivity with MyGmProfileActivity named in "data" instead of opening the
                // profile directly.
                if (mAppDataHelper.getBoolean("isLogin", false)) {
                    notificationItent.setClass(context, MyGmProfileActivity.class);
                } else {
                    notificationItent.putExtra("data", MyGmProfileActivity.class.getSimpleName());
                    notificationItent.setClass(context, MainActivity.class);
                }
            }

            // Without FLAG_UPDATE_CURRENT, an existing matching PendingIntent for request code 0
            // keeps its old extras.
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationItent, PendingIntent.FLAG_ONE_SHOT);

            String briefText = mMessageItem.brief.replaceAll("<br>", "\n");
            if (mMessageItem.type == MESSAGE_TYPE_TEXT) {
                notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle("您的专属经理给您留言了，请查看！").setContentText(briefText).setContentIntent(intent).build();
            } else {
                notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(mMessageItem.title).setContentText(briefText).setContentIntent(intent).build();
            }
            nm.notify(0, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
