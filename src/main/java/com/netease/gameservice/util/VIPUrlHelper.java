package com.netease.gameservice.util;

import android.content.Context;

/**
 * URLs of the game-manager (VIP chat) server. Chat requests go to the pref chat_url, the manager's
 * dynamic feed to vip_dynamic_url; both end ready for "action=...". sid and data are passed as
 * given (data is already encrypted and URL-encoded by the caller); message text is URL-encoded here.
 */
public class VIPUrlHelper {

	private static StringBuilder chatUrl(Context context, String action, String game, String sid, String data) {
		// An unset pref gives "", so the URL then starts with "action=".
		StringBuilder sb = new StringBuilder(AppDataHelper.getInstance(context).getString("chat_url", ""));
		sb.append("action=").append(action).append("&game=").append(game).append("&sid=").append(sid)
				.append("&data=").append(data);
		return sb;
	}

	private static StringBuilder dynamicUrl(Context context, String action, String game, String sid, String data) {
		StringBuilder sb = new StringBuilder(AppDataHelper.getInstance(context).getString("vip_dynamic_url", ""));
		sb.append("action=").append(action).append("&game=").append(game).append("&sid=").append(sid)
				.append("&data=").append(data);
		return sb;
	}

	/** Whether the account is a VIP of the game, and its bound manager. */
	public static String getCheckVipUrl(Context context, String sid, String data, String game) {
		return chatUrl(context, "checkVip", game, sid, data).toString();
	}

	/** The bound manager's phone number, for a VIP's call-back. */
	public static String getCallPhoneUrl(Context context, String sid, String data, String game) {
		return chatUrl(context, "callPhone", game, sid, data).toString();
	}

	/**
	 * Chat history with manager kf: up to size messages older than lastId ("" for the newest);
	 * unread "1" asks only for unread messages, "0" for all.
	 */
	public static String getMessageListUrl(Context context, String game, String sid, String data, String kf,
			String lastId, String size, String unread) {
		// kf, lastId, size and unread are appended as given and must already be URL-safe.
		return chatUrl(context, "getMessageList", game, sid, data).append("&kf=").append(kf).append("&lastId=")
				.append(lastId).append("&limit=").append(size).append("&unread=").append(unread).toString();
	}

	/** Sends message (encoded text) of type (e.g. "NOL") to manager kf; key identifies it locally. */
	public static String getSendMessageUrl(Context context, String game, String sid, String data, String message,
			String type, String key, String kf) {
		// Only key and content are URL-encoded here, not kf or type.
		return chatUrl(context, "sendMessage", game, sid, data).append("&kf=").append(kf).append("&type=")
				.append(type).append("&key=").append(Commons.getURLCode(key)).append("&content=")
				.append(Commons.getURLCode(message)).toString();
	}

	/** Rates manager kf: a comment, the star count and the answers to the two further questions. */
	public static String getEvaluateUrl(Context context, String game, String sid, String data, String kf,
			String content, String star, String answerTwo, String answerThree) {
		// Only content is encoded. answer2, answer3 and star go in raw, so they must be URL-safe.
		return chatUrl(context, "evaluate", game, sid, data).append("&kf=").append(kf).append("&content=")
				.append(Commons.getURLCode(content)).append("&star=").append(star).append("&answer2=")
				.append(answerTwo).append("&answer3=").append(answerThree).toString();
	}

	/** Manager kf's dynamic feed: up to size items after lastId (-1 from the start). */
	public static String getDynamicUrl(Context context, String sid, String data, String game, String kf, int lastId,
			int size) {
		// For example "...action=getDynamic&game=g&sid=s&data=d&kf=k&lastId=-1&limit=20".
		return dynamicUrl(context, "getDynamic", game, sid, data).append("&kf=").append(kf).append("&lastId=")
				.append(lastId).append("&limit=").append(size).toString();
	}

	/** A vote (op "add") for the feed item fid. */
	public static String getVoteUrl(Context context, String sid, String data, String game, int fid, String op) {
		// fid is an int and needs no encoding. op is appended as given.
		return dynamicUrl(context, "vote", game, sid, data).append("&fid=").append(fid).append("&op=").append(op)
				.toString();
	}
}
