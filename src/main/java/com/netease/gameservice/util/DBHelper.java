/*
 * Creates and versions the app's local SQLite database through Android's SQLiteOpenHelper, kept as
 * one lazily built instance. On a fresh install onCreate makes the base tables and then replays
 * the upgrade steps from version 4 to 9, so new and upgraded installs end with the same set of
 * tables. On an existing file SQLiteOpenHelper calls onUpgrade with the stored and current
 * versions, and each loop pass adds one table. getDatabase reads the database from the application
 * object rather than from this helper.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.gameservice.GameServiceApplication;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = "DBHelper";
    /**
     * Created on the first getInstance call and kept for the life of the process; later calls
     * ignore their context argument.
     */
    private static DBHelper mInstance = null;

    public static DBHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DBHelper(context);
        }
        return mInstance;
    }

    private DBHelper(Context context) {
        // Opens gameservice.db with the default cursor factory at schema version 9; raising this
        // number makes existing databases run onUpgrade from their stored version.
        super(context, "gameservice.db", null, 9);
        LogHelper.d(TAG,"数据库9");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Table creation and the replayed upgrades share one transaction; if any statement
            // throws SQLException, setTransactionSuccessful is skipped, so the transaction ends
            // without being marked successful and the error is only printed.
            db.beginTransaction();
            db.execSQL("CREATE TABLE IF NOT EXISTS  `news_list` (`id`\tINTEGER NOT NULL PRIMARY KEY,`tips`\tNTEXT,`title` NTEXT,`time`\tNTEXT,`link`\tNTEXT,`img`\tNTEXT,`is_banner` NTEXT,`game_id`\tNTEXT,`tag_name_set`\tNTEXT,`tag_id_set`\tNTEXT,`sort_set`\tNTEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS  `my_collect` (`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,`game`\tNTEXT,`news_id`\tINTEGER,`img`\tNTEXT,`title`\tNTEXT,`tips`\t\tNTEXT,`url`\t\tNTEXT,`news_time`\tNTEXT,`collect_time`\tINTEGER,`type`\tNTEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS  `game_list` (`id`\tINTEGER NOT NULL PRIMARY KEY,`img`\tNTEXT,`link`\tNTEXT,`name`\tNTEXT,`tips`\tNTEXT,`type`\tNTEXT,`char`\tNTEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS  `tag_list` (`id`\tINTEGER NOT NULL PRIMARY KEY,`tag_name`\tNTEXT,`sort`\tNTEXT,`game_name`\tNTEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS  `game_config` (`id`\tINTEGER NOT NULL PRIMARY KEY,`game_id`\tINTEGER,`parent_id`\tINTEGER,`type`\tNTEXT,`img`\tNTEXT,`link`\tNTEXT,`name`\tNTEXT,`template`\tNTEXT,`tips`\tNTEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS  `my_message` (`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,`title`\tNTEXT,`digest`   NTEXT,`ptime`\tTEXT,`img_url`  TEXT,`url`\tTEXT,`read` INTEGER,`type` INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS  `news_state` (`news_id`\tINTEGER NOT NULL PRIMARY KEY,`news_is_read` NTEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS  `token` (`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,`game_id`\tINTEGER,`urs`\tNTEXT,`token`\tNTEXT,`type`\t\tINTEGER,`save_time` NTEXT);");
            LogHelper.d(TAG, "do onUpgrade while onCreate");
            // Runs steps 4 through 8, adding the common, forum_index, forum_credit_title_table,
            // forum_post_read_flag_table and statistics_log_table tables; the upper bound matches
            // the version given to the constructor.
            onUpgrade(db, 4, 9);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogHelper.d(TAG,"数据库更新，原版本： "+oldVersion+" 新版本： "+newVersion);
        // Each pass applies the step that lifts the schema from version i to i+1, so stored
        // version 6 with target 9 runs cases 6, 7 and 8; values of i below 4 match no case and
        // change nothing.
        for (int i = oldVersion; i < newVersion; i++) {
            switch (i) {
                case 4:
                    upgradeToVersion5(db);
                    LogHelper.d(TAG, "upgradeToVersion5");
                    break;
                case 5:
                    upgradeToVersion6(db);
                    LogHelper.d(TAG, "upgradeToVersion6");
                    break;
                case 6:
                    upgradeToVersion7(db);
                    LogHelper.d(TAG, "upgradeToVersion7");
                    break;
                case 7:
                    upgradeToVersion8(db);
                    LogHelper.d(TAG, "upgradeToVersion8");
                    break;
                case 8:
                    upgradeToVersion9(db);
                    LogHelper.d(TAG, "upgradeToVersion9");
                    break;
            }
        }
    }

    /**
     * Casts the application context, so it throws ClassCastException unless the app's Application
     * class is GameServiceApplication.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        return ((GameServiceApplication)context.getApplicationContext()).getDatabase();
    }

    /**
     * Every step uses CREATE TABLE IF NOT EXISTS, so running it on a database that already has the
     * table leaves it unchanged.
     */
    private void upgradeToVersion5(SQLiteDatabase db) {
        String CREATENEWSTABLE = "CREATE TABLE IF NOT EXISTS `common`" +
                "(`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "`key`\t\tNTEXT," +
                "`value`\tNTEXT," +
                "`time`\t\tNTEXT," +
                "`expired_time`\t\tNTEXT);";
        db.execSQL(CREATENEWSTABLE);
    }

    /**
     * The text key is the primary key, so each key has at most one row.
     */
    private void upgradeToVersion6(SQLiteDatabase db) {
        String CREATENEWSTABLE = "CREATE TABLE IF NOT EXISTS `forum_index`" +
                "(`key`\t\tNTEXT NOT NULL PRIMARY KEY," +
                "`indexs`\tNTEXT);";
        db.execSQL(CREATENEWSTABLE);
    }

    /**
     * Also one row per text key, holding its credit_titles.
     */
    private void upgradeToVersion7(SQLiteDatabase db) {
        String CREATENEWSTABLE = "CREATE TABLE IF NOT EXISTS `forum_credit_title_table`" +
                "(`key`\t\tNTEXT NOT NULL PRIMARY KEY," +
                "`credit_titles`\tNTEXT);";
        db.execSQL(CREATENEWSTABLE);
    }

    /**
     * One row per text key with an integer read column.
     */
    private void upgradeToVersion8(SQLiteDatabase db) {
        String CREATENEWSTABLE = "CREATE TABLE IF NOT EXISTS `forum_post_read_flag_table`" +
                "(`key`\t\tNTEXT NOT NULL PRIMARY KEY," +
                "`read`\tINTEGER);";
        db.execSQL(CREATENEWSTABLE);
    }

    /**
     * Rows get auto-incremented ids, so each insert adds a new row in insert order.
     */
    private void upgradeToVersion9(SQLiteDatabase db) {
        String CREATENEWSTABLE = "CREATE TABLE IF NOT EXISTS `statistics_log_table`" +
                "(`id`\t  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "`log`\t  NTEXT," +
                "`time`\t  NTEXT);";
        db.execSQL(CREATENEWSTABLE);
    }


}
