/*
 * Stand-in for Baidu Frontia's push receiver (com.baidu.frontia.api), a push service that is
 * not to be had, not rebuilt. The app's subclass is registered in the manifest for the three
 * actions below; onReceive hands each broadcast to the matching callback.
 *
 * - "com.baidu.android.pushservice.action.MESSAGE": a pushed message, extras "message_string"
 *   and "custom_content" -> onMessage. (This is how a run or a test hands a message in.)
 * - "com.baidu.android.pushservice.action.notification.CLICK": extras "title", "description",
 *   "custom_content" -> onNotificationClicked.
 * - "com.baidu.android.pushservice.action.RECEIVE": replies of the FrontiaPush stand-in,
 *   extra "method" (bind, unbind, set_tags, del_tags, list_tags), "error_code", "request_id",
 *   and per method "app_id", "user_id", "channel_id", "success_tags", "fail_tags", "tags".
 */
package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {

	static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	static final String ACTION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

	public abstract void onBind(Context context, int errorCode, String appId, String userId,
			String channelId, String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags,
			String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationClicked(Context context, String title,
			String description, String customContentString);

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra("message_string"),
					intent.getStringExtra("custom_content"));
		} else if (ACTION_CLICK.equals(action)) {
			onNotificationClicked(context, intent.getStringExtra("title"),
					intent.getStringExtra("description"), intent.getStringExtra("custom_content"));
		} else if (ACTION_RECEIVE.equals(action)) {
			String method = intent.getStringExtra("method");
			int errorCode = intent.getIntExtra("error_code", 0);
			String requestId = intent.getStringExtra("request_id");
			if ("bind".equals(method)) {
				onBind(context, errorCode, intent.getStringExtra("app_id"),
						intent.getStringExtra("user_id"), intent.getStringExtra("channel_id"),
						requestId);
			} else if ("unbind".equals(method)) {
				onUnbind(context, errorCode, requestId);
			} else if ("set_tags".equals(method)) {
				onSetTags(context, errorCode, list(intent, "success_tags"),
						list(intent, "fail_tags"), requestId);
			} else if ("del_tags".equals(method)) {
				onDelTags(context, errorCode, list(intent, "success_tags"),
						list(intent, "fail_tags"), requestId);
			} else if ("list_tags".equals(method)) {
				onListTags(context, errorCode, list(intent, "tags"), requestId);
			}
		}
	}

	private static List<String> list(Intent intent, String key) {
		ArrayList<String> l = intent.getStringArrayListExtra(key);
		return l == null ? new ArrayList<String>() : l;
	}
}
