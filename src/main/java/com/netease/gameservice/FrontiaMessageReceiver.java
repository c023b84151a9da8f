/*
 * Handles push-service callbacks: binding stores the returned identifiers, and each incoming
 * message is parsed into a MessageItem, validated, stored in the "my_message" table and, if the
 * "notify" preference allows, posted as a notification. onMessage sets the mMessageItem field,
 * which addNotificaction reads alongside its parameter. Parsed key/value pairs accumulate in
 * mMessageHashMap. Listing tags replaces them with the selected forum game id. The static
 * notificationID counter goes up once per notification posted.
 */
package com.netease.gameservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaPush;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.netease.gameservice.model.MessageItem;
import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.UpdateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FrontiaMessageReceiver extends FrontiaPushMessageReceiver {
	public static final String TAG = FrontiaMessageReceiver.class.getSimpleName();
	public static final int MESSAGE_TYPE_TEXT = 0;
	public static final int MESSAGE_TYPE_LINK = 1;
	public static int notificationID = -1;
	private MessageItem mMessageItem;
	private AppDataHelper mAppDataHelper;
	private HashMap<String, String> mMessageHashMap = new HashMap<String, String>();

	@Override
	public void onBind(Context context, int errorCode, String appId,
			String userId, String channelId, String requestId) {
		LogHelper.i(TAG, "appId = " + appId + " userId = " + userId + " channelId = "+ channelId);
		// Both identifiers are needed because they are stored together, e.g. userId "u1" and
		// channelId "c1" give "u1,c1" under "eqid".
		if (userId == null || channelId == null) {
			return;
		}
		mAppDataHelper = AppDataHelper.getInstance(context);
		String eqid = userId + "," + channelId;
		mAppDataHelper.putString("eqid", eqid);
	}

	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		LogHelper.i(TAG, "message = " + message + " customContentString = "+ customContentString);
		mAppDataHelper = AppDataHelper.getInstance(context);
		// A null or empty payload ends handling before any parsing or database work.
		if (message == null || message.isEmpty()) return;
		try {
			mMessageItem = getMessage(message);
			if (isMessageValid(mMessageItem)) {
				// Only a row the database accepted clears "readMessage" and may raise a
				// notification; "notify" counts as true when unset.
				boolean insert = insertMessage(context, mMessageItem);
				if (insert) {
					mAppDataHelper.putBoolean("readMessage", false);
					if (mAppDataHelper.getBoolean("notify", true)) {
						addNotificaction(context, message, mMessageItem);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		LogHelper.i(TAG, "title = " + title + " description = " + description
				+ " customContentString = " + customContentString);
	}

	@Override
	public void onSetTags(Context pushHandlerContext, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
	}

	@Override
	public void onListTags(Context pushHandlerContext, int errorCode,
			List<String> tags, String requestId) {
		try {
			int selectGameId = AppDataHelper.getInstance(pushHandlerContext).getInt("forum_game_id", -1);
			// -1 means no game is selected, and the tags are then left as they are.
			if (selectGameId != -1) {
				FrontiaPush manager = Frontia.getPush();
				if (manager != null) {
					// Existing tags are deleted and replaced by a single tag, e.g. game id 42
					// gives the tag list ["42"].
					if (tags != null)
						manager.deleteTags(tags);
					List<String> tagsToSet = new ArrayList<String>();
					tagsToSet.add(String.valueOf(selectGameId));
					manager.setTags(tagsToSet);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDelTags(Context pushHandlerContext, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
	}

	@Override
	public void onUnbind(Context pushHandlerContext, int errorCode,
			String requestId) {
	}

	// /push消息
	private MessageItem getMessage(String message) {
		MessageItem msgItem = null;
		if (message.contains("title=") && message.contains("url=")) {
			String[] keyValues = message.split(";");
			for (String entry : keyValues) {
				int pivot = entry.indexOf("=");
				if (pivot >= 0) {
					String key = entry.substring(0, pivot);
					String value = entry.substring(pivot + 1);
					mMessageHashMap.put(key, value);
				}
			}
			msgItem = new MessageItem(mMessageHashMap.get("title"),
					mMessageHashMap.get("digest"),
					mMessageHashMap.get("img_url"),
					mMessageHashMap.get("url"),
					UpdateUtils.getStringDate(), MESSAGE_TYPE_LINK);
		} else {
			// Any other payload becomes a text item whose brief is the whole message, with an
			// empty title and empty URLs.
			msgItem = new MessageItem("", message, "", "",
					UpdateUtils.getStringDate(), MESSAGE_TYPE_TEXT);
		}
		return msgItem;
	}

	/**
	 * Text items need only a non-empty brief; link items need a non-empty title and brief, and
	 * both imgUrl and url must pass Commons.verifyURL.
	 */
	public static boolean isMessageValid(MessageItem item) {
		if (item == null) return false;
		if (item.type == MESSAGE_TYPE_TEXT) {
			if (item.brief == null || item.brief.isEmpty()) return false;
		} else {
			if (item.title == null || item.title.isEmpty()
					|| item.brief == null || item.brief.isEmpty()) {
				return false;
			}
			if (Commons.verifyURL(item.imgUrl)) {
				if (!Commons.verifyURL(item.url)) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	public boolean insertMessage(Context context, MessageItem item) {
		ContentValues cv = new ContentValues();
		cv.put("title", item.title);
		cv.put("digest", item.brief);
		cv.put("ptime", item.ptime);
		cv.put("img_url", item.imgUrl);
		cv.put("url", item.url);
		cv.put("read", 0);
		cv.put("type", item.type);
		// insert returns the new row id or -1 on error, so only a positive id counts as stored.
		return DBHelper.getDatabase(context).insert("my_message", null, cv) > 0 ? true : false;
	}

	private void addNotificaction(Context context, String message, MessageItem messageItem) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			Notification notification = new Notification();
			// An "app_type" of 3 selects a different notification icon.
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
			notification.audioStreamType = AudioManager.STREAM_VOICE_CALL;
			// Sound and vibration both count as on when unset; if both are off, no defaults are
			// set, so the notification is silent and still.
			if (mAppDataHelper.getBoolean("sound", true) && mAppDataHelper.getBoolean("vibrate",true)) {
				notification.defaults = Notification.DEFAULT_VIBRATE| Notification.DEFAULT_SOUND;
			} else if (!mAppDataHelper.getBoolean("sound", true)
					&& mAppDataHelper.getBoolean("vibrate", true)) {
				notification.defaults = Notification.DEFAULT_VIBRATE;
			} else if (mAppDataHelper.getBoolean("sound", true)
					&& !mAppDataHelper.getBoolean("vibrate", true)) {
				notification.defaults = Notification.DEFAULT_SOUND;
			}
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Once "isStarted" is set, the tap opens the message list directly; otherwise it goes
			// through StartActivity with the raw payload as the "data" extra.
			if (mAppDataHelper.getBoolean("isStarted", false)) {
				intent.setClass(context, MyMessageActivity.class);
			} else {
				intent.putExtra("data", message);
				intent.setClass(context, StartActivity.class);
			}
			// notificationID also serves as the request code, so each notification gets its own
			// PendingIntent rather than updating an earlier one.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID,
					intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			// "<br>" markers become line breaks in the shown text.
			String briefString = messageItem.brief.replaceAll("<br>","\n");
			if (mMessageItem.type == MESSAGE_TYPE_TEXT) {
				// recoverBuilder rebuilds a builder from the fields set above; text items use a
				// fixed title, link items their own title.
				notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle("\u6d88\u606f\u901a\u77e5").setContentText(briefString)
						.setContentIntent(pendingIntent).build();
			} else {
				notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(messageItem.title)
						.setContentText(briefString).setContentIntent(pendingIntent).build();
			}
			// Post-incrementing gives each message a new id, starting at -1, so a later
			// notification does not replace an earlier one.
			manager.notify(notificationID++, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
