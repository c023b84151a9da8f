package com.netease.gameservice.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logging, and the statistics log: clicks saved as rows of statistics_log_table, uploaded by
 * StartActivity and deleted once the server accepts them.
 */
public class LogHelper {
	private static final String TAG = "LogHelper";
	/** Highest row id returned by the last getStatisticLogs; deleteStatisticLogs removes up to it. */
	private static long mLastLogId = -1;

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/** Saves one click: the item id and the kind of item (for example "banner", "论坛"). */
	public static void saveALog(Context context, int id, String type) {
		try {
			JSONObject log = new JSONObject();
			log.put("id", id);
			log.put("type", type);
			ContentValues cv = new ContentValues();
			cv.put("log", log.toString());
			cv.put("time", UpdateUtils.getStringDate());
			DBHelper.getDatabase(context).insert("`statistics_log_table`", null, cv);
		} catch (Exception e) {
			e(TAG, "fail to save log: " + e);
		}
	}

	/** All saved logs as a JSON array of {id, type, time}, or null when there are none. */
	public static synchronized String getStatisticLogs(Context context) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DBHelper.getDatabase(context);
			cursor = db.rawQuery("SELECT `id`, `log`, `time` FROM `statistics_log_table` ORDER BY `id`", null);
			JSONArray logs = new JSONArray();
			// Stays -1 when the table is empty, so a later delete of id <= -1 removes nothing.
			long lastId = -1;
			while (cursor.moveToNext()) {
				JSONObject log = new JSONObject(cursor.getString(1));
				log.put("time", cursor.getString(2));
				logs.put(log);
				// Rows are read in id order, so the last row read holds the highest id.
				lastId = cursor.getLong(0);
			}
			// Set only after every row has parsed. If any row fails, the exception path keeps the
			// previous value, so a later delete does not remove unsent rows.
			mLastLogId = lastId;
			return logs.length() == 0 ? null : logs.toString();
		} catch (Exception e) {
			e(TAG, "fail to read logs: " + e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** Deletes the logs that the last getStatisticLogs returned. */
	public static synchronized void deleteStatisticLogs(Context context) {
		// Uses the id recorded by the last read, not what the table holds now.
		DBHelper.getDatabase(context).delete("`statistics_log_table`", "`id` <= ?",
				new String[] { String.valueOf(mLastLogId) });
	}
}
