/*
 * Names and SQL for the app's local SQLite database: the file name, two schema version numbers,
 * thirteen table names and one CREATE TABLE IF NOT EXISTS statement per table. Each statement is
 * concatenated from its table-name constant, so renaming a constant renames the table it creates.
 * Because of IF NOT EXISTS, a statement run on a database that already holds the table does
 * nothing, and a column added here never reaches a table created earlier. SQLite gives any
 * declared type containing TEXT text affinity, so NTEXT and TEXT columns store values alike.
 */
package com.netease.gameservice.config;

/**
 * Worked example: CREATE_TAG_LIST_TABLE_SQL becomes CREATE TABLE IF NOT EXISTS, two spaces,
 * `tag_list`, one space, then (`id`<tab>INTEGER NOT NULL PRIMARY
 * KEY,`tag_name`<tab>NTEXT,`sort`<tab>NTEXT,`game_name`<tab>NTEXT); and the extra spaces and tabs
 * are ordinary SQL whitespace.
 */
public class DBConstants {

    /**
     * DB
     */
    public static final int FIRST_DB_VERSION = 4;
    public static final int DB_VERSION = 9;
    public static final String DB_NAME = "gameservice.db";

    /**
     * The first eight names carry a space on each side and the last five do not. SQL ignores these
     * spaces, but string tests see them: NEWS_STATE_TABLE.equals("`news_state`") is false.
     * news_state is keyed by news_id, so inserting the same id twice with a plain INSERT violates
     * the primary key.
     */
    public static final String NEWS_STATE_TABLE = " `news_state` ";
    /**
     * my_collect and my_message use AUTOINCREMENT, so SQLite assigns id itself and never reuses
     * one freed by a delete.
     */
    public static final String MY_COLLECT_TABLE = " `my_collect` ";
    public static final String MY_MESSAGE_TABLE = " `my_message` ";
    /**
     * game_list, news_list, tag_list and game_config use INTEGER PRIMARY KEY without
     * AUTOINCREMENT. An id given twice conflicts, and an id left out gets the next rowid, which
     * may match a deleted row's.
     */
    public final static String GAME_LIST_TABLE = " `game_list` ";
    /**
     * news_list keeps is_banner, game_id and the three *_set columns as NTEXT, so numbers stored
     * there are compared as text, and '10' sorts before '9'.
     */
    public final static String NEWS_LIST_TABLE = " `news_list` ";
    public final static String TAG_LIST_TABLE = " `tag_list` ";
    public final static String TOKEN_TABLE = " `token` ";
    public final static String GAME_CONFIG_TABLE = " `game_config` ";
    /**
     * common has no UNIQUE constraint on key, so one key can appear in many rows; time and
     * expired_time are stored as text.
     */
    public final static String COMMON_TABLE = "`common`";
    public final static String STATISTICS_LOG_TABLE = "`statistics_log_table`";
    /**
     * This table and the two after it use an NTEXT key as primary key, so each key holds at most
     * one row, and a repeated plain INSERT of that key fails.
     */
    public final static String FORUM_CREDIT_TITLE_TABLE = "`forum_credit_title_table`";
    public final static String FORUM_POST_READ_FLAG_TABLE = "`forum_post_read_flag_table`";
    public final static String FORUM_INDEX_TABLE = "`forum_index`";

    /**
     * 创建资讯状态表
     */
    public final static String CREATE_NEWS_STATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS"
            + " " + NEWS_STATE_TABLE
            + "(`news_id`\tINTEGER NOT NULL PRIMARY KEY,"
            + "`news_is_read` NTEXT" + ")" + ";";

    /**
     * 创建我的收藏表
     */
    public final static String CREATE_MY_COLLECT_TABLE_SQL = "CREATE TABLE IF NOT EXISTS"
            + " " + MY_COLLECT_TABLE
            + "(`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + "`game`\tNTEXT," + "`news_id`\tINTEGER," + "`img`\tNTEXT,"
            + "`title`\tNTEXT,"
            + "`tips`\t\tNTEXT," + "`url`\t\tNTEXT,"
            + "`news_time`\tNTEXT," + "`collect_time`\tINTEGER,"
            + "`type`\tNTEXT)" + ";";

    /**
     * 创建游戏列表表
     */
    public final static String CREATE_GAME_LIST_TABLE_SQL = "CREATE TABLE IF NOT EXISTS"
            + " "
            + GAME_LIST_TABLE
            + "(`id`\tINTEGER NOT NULL PRIMARY KEY,"
            + "`img`\tNTEXT,"
            + "`link`\tNTEXT,"
            + "`name`\tNTEXT,"
            + "`tips`\tNTEXT,"
            + "`type`\tNTEXT," + "`char`\tNTEXT" + ")" + ";";

    /**
     * 创建资讯列表表
     */
    public final static String CREATE_NEWS_LIST_TABLE_SQL = "CREATE TABLE IF NOT EXISTS"
            + " "
            + NEWS_LIST_TABLE
            + "(`id`\tINTEGER NOT NULL PRIMARY KEY,"
            + "`tips`\tNTEXT,"
            + "`title` NTEXT,"
            + "`time`\tNTEXT,"
            + "`link`\tNTEXT,"
            + "`img`\tNTEXT,"
            + "`is_banner` NTEXT,"
            + "`game_id`\tNTEXT,"
            + "`tag_name_set`\tNTEXT,"
            + "`tag_id_set`\tNTEXT," + "`sort_set`\tNTEXT" + ")" + ";";

    /**
     * 创建标签列表表
     */
    public final static String CREATE_TAG_LIST_TABLE_SQL = "CREATE TABLE IF NOT EXISTS"
            + " " + TAG_LIST_TABLE
            + "(`id`\tINTEGER NOT NULL PRIMARY KEY," + "`tag_name`\tNTEXT,"
            + "`sort`\tNTEXT," + "`game_name`\tNTEXT" + ")" + ";";

    /**
     * 创建TOKEN表
     */
    public final static String CREATE_TOKEN_TABLE_SQL = "CREATE TABLE IF NOT EXISTS"
            + " "
            + TOKEN_TABLE
            + "(`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + "`game_id`\tINTEGER,"
            + "`urs`\tNTEXT,"
            + "`token`\tNTEXT,"
            + "`type`\t\tINTEGER," + "`save_time` NTEXT" + ")" + ";";

    /**
     * 创建游戏配置表
     */
    public final static String CREATE_GAME_CONFIG_TABLE_SQL = "CREATE TABLE IF NOT EXISTS"
            + " "
            + GAME_CONFIG_TABLE
            + "(`id`\tINTEGER NOT NULL PRIMARY KEY,"
            + "`game_id`\tINTEGER,"
            + "`parent_id`\tINTEGER,"
            + "`type`\tNTEXT,"
            + "`img`\tNTEXT,"
            + "`link`\tNTEXT,"
            + "`name`\tNTEXT,"
            + "`template`\tNTEXT,"
            + "`tips`\tNTEXT" + ")" + ";";

    /**
     * 创建消息表
     */
    public final static String CREATE_MY_MESSAGE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS"
            + " "
            + MY_MESSAGE_TABLE
            + "(`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + "`title`\tNTEXT,"
            + "`digest`   NTEXT,"
            + "`ptime`\tTEXT,"
            + "`img_url`  TEXT,"
            + "`url`\tTEXT,"
            + "`read` INTEGER," + "`type` INTEGER" + ")" + ";";

    /**
     * 创建通用表
     */
    public final static String CREATE_COMMON_TABLE_SQL = "CREATE TABLE IF NOT EXISTS"
            + " "
            + COMMON_TABLE
            + "(`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + "`key`\t\tNTEXT,"
            + "`value`\tNTEXT,"
            + "`time`\t\tNTEXT,"
            + "`expired_time`\t\tNTEXT" + ")" + ";";

    /**
     * 创建统计日志表
     */
    public final static String CREATE_STATISTICS_LOG_TABLE_SQL = "CREATE TABLE IF NOT EXISTS"
            + " "
            + STATISTICS_LOG_TABLE
            + "(`id`\t  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + "`log`\t  NTEXT,"
            + "`time`\t  NTEXT" + ")" + ";";

    /**
     * 创建用户信用表
     */
    public final static String CREATE_FORUM_CREDIT_TITLE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS"
            + " "
            + FORUM_CREDIT_TITLE_TABLE
            + "(`key`\t\tNTEXT NOT NULL PRIMARY KEY,"
            + "`credit_titles`\tNTEXT" + ")" + ";";

    /**
     * 创建论坛贴子已读未读表
     */
    public final static String CREATE_FORUM_POST_READ_FLAG_TABLE_SQL = "CREATE TABLE IF NOT EXISTS"
            + " "
            + FORUM_POST_READ_FLAG_TABLE
            + "(`key`\t\tNTEXT NOT NULL PRIMARY KEY,"
            + "`read`\tINTEGER" + ")" + ";";

    /**
     * 创建论坛版块索引表
     */
    public final static String CREATE_FORUM_INDEX_TABLE_SQL = "CREATE TABLE IF NOT EXISTS"
            + " "
            + FORUM_INDEX_TABLE
            + "(`key`\t\tNTEXT NOT NULL PRIMARY KEY,"
            + "`indexs`\tNTEXT" + ")" + ";";
}
