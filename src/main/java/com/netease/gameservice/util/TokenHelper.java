package com.netease.gameservice.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A helper class to get (query and insert to db) token of user.
 *
 */
public class TokenHelper {

    public static final int FORUM_TOKEN = 0;
    public static final int SERVICE_DISCOVER_TOKEN = 1;

    /**
     * Query user's token in client database.
     *
     * @param context Context object
     * @param gameId game id
     * @param urs login name
     * @param type token type
     *
     * @return String array, which first field is token and second is save time
     */
    public static String[] queryToken(Context context, int gameId,
                                      String urs, int type) {

        // All token methods key rows on game_id, urs and type together.
        SQLiteDatabase db = DBHelper.getDatabase(context);
        Cursor cursor = db.query(" `token` ",
                new String[]{"token", "save_time"},
                "game_id=? and urs=? and type=?",
                new String[]{Integer.toString(gameId), urs, Integer.toString(type)},
                null,
                null,
                null);
        // When no row matches both entries stay null.
        String[] tokenTuple = new String[2];
        if (cursor.moveToNext()) {
            tokenTuple[0] = cursor.getString(0);
            tokenTuple[1] = cursor.getString(1);
        }
        cursor.close();

        return tokenTuple;
    }

    /**
     * Insert user's token into client database.
     *
     * @param context Context object
     * @param gameId game id
     * @param urs login name
     * @param token user's token
     * @param type token type
     * @param saveTime saving date
     *
     * @return indicating whether insertion succeeded
     */
    public static boolean insertToken(Context context, int gameId,
                                      String urs, String token,
                                      int type, String saveTime) {

        SQLiteDatabase db = DBHelper.getDatabase(context);
        ContentValues cv = new ContentValues();
        cv.put("game_id", gameId);
        cv.put("urs", urs);
        cv.put("token", token);
        cv.put("type", type);
        cv.put("save_time", saveTime);

        // insert returns -1 on failure, so only a positive row id counts as success.
        return db.insert(" `token` ", null, cv) > 0;
    }

    /**
     * Update user's token and its save time.
     *
     * @param context Context object
     * @param gameId game id
     * @param urs login name
     * @param token user's token
     * @param type token type
     * @param saveTime saving date
     *
     * @return indicating whether update succeeded
     */
    public static boolean updateToken(Context context, int gameId,
                                      String urs, String token,
                                      int type, String saveTime) {

        SQLiteDatabase db = DBHelper.getDatabase(context);
        ContentValues cv = new ContentValues();
        cv.put("token", token);
        cv.put("save_time", saveTime);

        // Succeeds only when at least one row matched the key.
        return db.update(" `token` ",
                cv,
                "game_id=? and urs=? and type=?",
                new String[]{Integer.toString(gameId), urs, Integer.toString(type)}) > 0;
    }

    /**
     * Check token out of date or not. Only token that has saved in 24 hours is available.
     *
     * @param saveTime saving date
     *
     * @return out of date or not
     */
    public static boolean isOutOfDate(String saveTime) {
        if (saveTime == null || saveTime.isEmpty()) {
            return true;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowTimeStr = UpdateUtils.getStringDate();
        try {
            Date nowTime = sdf.parse(nowTimeStr);
            Date timeOfLastSave = sdf.parse(saveTime);
            // Integer division floors to whole hours, so the 23.9 test means at least 24 full
            // hours have passed.
            long between = (nowTime.getTime() - timeOfLastSave.getTime()) / 3600000;//相差小时
            return between > 23.9;
        } catch (Exception e) {
        }
        // A save time that does not parse counts as expired.
        return true;
    }

    /**
     * Save tokens. If token has saved before, it will be update or it will be inserted.
     *
     * @param context Context object
     * @param gameId game id
     * @param urs login name
     * @param token user's token
     * @param type token type
     * @param saveTime saving date
     *
     */
    public static void saveToken(Context context, int gameId,
                                 String urs, String token,
                                 int type, String saveTime) {

        String[] tokenTuple = queryToken(context, gameId, urs, type);
        // A row with an empty token or time is still updated when it exists; a new row is
        // inserted only when no row matches the key.
        if (tokenTuple[0] != null && !tokenTuple[0].isEmpty() &&
                tokenTuple[1] != null && !tokenTuple[1].isEmpty()) {
            updateToken(context, gameId, urs,  token, type, saveTime);
        } else if (!updateToken(context, gameId, urs, token, type, saveTime)) {
            insertToken(context, gameId, urs, token, type, saveTime);
        }

    }
}
