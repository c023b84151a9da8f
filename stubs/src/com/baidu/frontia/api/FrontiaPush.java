/*
 * Stand-in for Baidu Frontia's push (com.baidu.frontia.api), a push service that is not to be
 * had, not rebuilt: a plain stand-in that lets the app's code run. start binds at once (a
 * user id and channel id made once and kept); the tags are kept in the app's preferences
 * (file "frontia_push"). Every call answers, as the service did, by a broadcast to the app's
 * FrontiaPushMessageReceiver subclass (action com.baidu.android.pushservice.action.RECEIVE,
 * see that class): start -> onBind, setTags -> onSetTags, deleteTags -> onDelTags,
 * listTags -> onListTags with the tags kept.
 */
package com.baidu.frontia.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class FrontiaPush {
	private static final String PREFS = "frontia_push";

	private final Context mContext;
	private final String mApiKey;

	public FrontiaPush(Context context, String apiKey) {
		mContext = context;
		mApiKey = apiKey;
	}

	public void start() {
		SharedPreferences prefs = prefs();
		String userId = prefs.getString("user_id", null);
		String channelId = prefs.getString("channel_id", null);
		if (userId == null || channelId == null) {
			Random random = new Random();
			userId = String.valueOf(Math.abs(random.nextLong()) % 1000000000000000000L);
			channelId = String.valueOf(Math.abs(random.nextLong()) % 10000000000000000L);
			prefs.edit().putString("user_id", userId).putString("channel_id", channelId).commit();
		}
		Intent intent = reply("bind");
		intent.putExtra("app_id", mApiKey);
		intent.putExtra("user_id", userId);
		intent.putExtra("channel_id", channelId);
		mContext.sendBroadcast(intent);
	}

	public void setTags(List<String> tags) {
		List<String> kept = getTags();
		ArrayList<String> done = new ArrayList<String>();
		if (tags != null) {
			for (String tag : tags) {
				if (tag != null && tag.length() > 0 && tag.indexOf(',') < 0) {
					if (!kept.contains(tag)) {
						kept.add(tag);
					}
					done.add(tag);
				}
			}
		}
		saveTags(kept);
		Intent intent = reply("set_tags");
		intent.putStringArrayListExtra("success_tags", done);
		intent.putStringArrayListExtra("fail_tags", failed(tags, done));
		mContext.sendBroadcast(intent);
	}

	public void deleteTags(List<String> tags) {
		List<String> kept = getTags();
		ArrayList<String> done = new ArrayList<String>();
		if (tags != null) {
			for (String tag : tags) {
				if (kept.remove(tag)) {
					done.add(tag);
				}
			}
		}
		saveTags(kept);
		Intent intent = reply("del_tags");
		intent.putStringArrayListExtra("success_tags", done);
		intent.putStringArrayListExtra("fail_tags", failed(tags, done));
		mContext.sendBroadcast(intent);
	}

	public void listTags() {
		Intent intent = reply("list_tags");
		intent.putStringArrayListExtra("tags", new ArrayList<String>(getTags()));
		mContext.sendBroadcast(intent);
	}

	private Intent reply(String method) {
		Intent intent = new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("method", method);
		intent.putExtra("error_code", 0);
		intent.putExtra("request_id", UUID.randomUUID().toString());
		return intent;
	}

	private static ArrayList<String> failed(List<String> asked, List<String> done) {
		ArrayList<String> failed = new ArrayList<String>();
		if (asked != null) {
			for (String tag : asked) {
				if (!done.contains(tag)) {
					failed.add(tag);
				}
			}
		}
		return failed;
	}

	private List<String> getTags() {
		String joined = prefs().getString("tags", "");
		List<String> tags = new ArrayList<String>();
		if (joined.length() > 0) {
			tags.addAll(Arrays.asList(joined.split(",")));
		}
		return tags;
	}

	private void saveTags(List<String> tags) {
		StringBuilder sb = new StringBuilder();
		for (String tag : tags) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(tag);
		}
		prefs().edit().putString("tags", sb.toString()).commit();
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
