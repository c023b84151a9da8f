/*
 * Builds request URLs for a news and config service and a gift-code service, and fetches the game
 * config, tag list and game list into SQLite tables. Every URL starts from a base read from
 * AppDataHelper under a key, with the matching constant as the default. doGetGameConfig,
 * doGetTagList and doGetGameInformation share one pattern: they call HttpHelper, parse the JSON,
 * delete the old rows, then insert new ones with CONFLICT_REPLACE, returning true once parsing and
 * inserting succeed. doGetGameConfig also returns true when rows for the game are already stored,
 * even if the fetch fails. doGetConfigItem walks nested "items" arrays recursively, linking each
 * child to its parent's id.
 */
package com.netease.gameservice.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.model.GameItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMSHelper {

	private static final String TAG = "CMSHelper";

	/**
	 * Default bases passed to AppDataHelper.getString along with each key.
	 */
	private static final String GET_NEWS_URL = "http://cms.example/xiaomei/news_list/";
	private static final String GET_GAME_LIST_URL = "http://cms.example/xiaomei/game_list/";
	private static final String GET_TAG_LIST_URL = "http://cms.example/xiaomei/tag_list.html";
	private static final String GET_GAME_CONFIG_URL = "http://cms.example/xiaomei/game_config/";
	private static final String GET_LIBAO_LIST_URL = "http://cms.example/xiaomei/libao_list/";
	private static final String GET_LIBAO_CODE_URL = "http://giftcode.example/negs_interface/get_libao_code.action";
	private static final String GET_MY_LIBAO_CODE_URL = "http://giftcode.example/negs_interface/get_my_libao_code.action";

	/**
	 * Public type labels; the news URL builders URL-encode whatever type string they receive.
	 */
	public static final String TYPE_XINWEN = "新闻";
	public static final String TYPE_GONGLUE = "攻略";
	public static final String TYPE_YULEN = "娱乐";
	public static final String TYPE_SHOUYE = "首页";

	/*
	 * build the news list url for the given tag and type
	 */
	public static String refreshNewsByTagAndType(Context context, String type,
			String tagId, int pageSize) {
		// Gives base + "_" + tagId + "_" + pageSize + "__" + encoded type + ".html". For example,
		// tagId "12", pageSize 20 and type "abc" give base_12_20__abc.html, where the double
		// underscore leaves empty the slot loadMore fills with a news id. ret stays null if
		// encoding throws.
		String ret = null;
		String url = AppDataHelper.getInstance(context).getString(
				"cms_newslist", GET_NEWS_URL);

		StringBuilder urlBuilder = new StringBuilder();

		try {
			// The type is percent-encoded as UTF-8 so non-ASCII labels fit in the path. Java
			// requires UTF-8 support, so the catch is not reached for this charset.
			String strEncodeType = URLEncoder.encode(type, "utf-8");
			urlBuilder.append(url).append("_").append(tagId).append("_")
					.append(pageSize).append("__").append(strEncodeType)
					.append(".html");
			LogHelper.d(TAG, urlBuilder.toString());
			ret = urlBuilder.toString();
		} catch (UnsupportedEncodingException e) {
		}
		return ret;
	}

	public static String loadMoreNewsByTagAndType(Context context, String type, String tagId,
			int pageSize, int newsId) {
		// Same shape as refreshNewsByTagAndType with newsId in the middle slot: tagId "12",
		// pageSize 20, newsId 345 and type "abc" give base_12_20_345_abc.html.
		String ret = null;

		String url = AppDataHelper.getInstance(context).getString("cms_newslist", GET_NEWS_URL);

		StringBuilder urlBuilder = new StringBuilder();

		try {
			String strEncodeType = URLEncoder.encode(type, "utf-8");
			urlBuilder.append(url).append("_").append(tagId).append("_")
					.append(pageSize).append('_').append(newsId).append('_')
					.append(strEncodeType).append(".html");
			LogHelper.d(TAG, urlBuilder.toString());
			ret = urlBuilder.toString();
		} catch (UnsupportedEncodingException e) {
		}

		return ret;
	}

	public static String refreshNewsByGameAndType(Context context, String gameName,
			String type, int pageSize) {
		// gameName is appended unencoded, right after the base with no underscore: gameName "g",
		// pageSize 10 and type "abc" give base + "g__10__abc.html".
		String ret = null;

		String url = AppDataHelper.getInstance(context).getString("cms_newslist", GET_NEWS_URL);

		StringBuilder urlBuilder = new StringBuilder();

		try {
			String strEncodeType = URLEncoder.encode(type, "utf-8");
			urlBuilder.append(url).append(gameName).append("__")
					.append(pageSize).append("__").append(strEncodeType)
					.append(".html");
			LogHelper.d(TAG, urlBuilder.toString());
			ret = urlBuilder.toString();
		} catch (UnsupportedEncodingException e) {
		}

		return ret;
	}

	public static String loadMoreNewsByGameAndType(Context context, String gameName,
			String type, int pageSize, int newsId) {
		// gameName "g", pageSize 10, newsId 345 and type "abc" give base + "g__10_345_abc.html".
		String ret = null;

		String url = AppDataHelper.getInstance(context).getString("cms_newslist", GET_NEWS_URL);

		StringBuilder urlBuilder = new StringBuilder();

		try {
			String strEncodeType = URLEncoder.encode(type, "utf-8");
			urlBuilder.append(url).append(gameName).append("__")
					.append(pageSize).append('_').append(newsId).append('_')
					.append(strEncodeType).append(".html");
			LogHelper.d(TAG, urlBuilder.toString());
			ret = urlBuilder.toString();
		} catch (UnsupportedEncodingException e) {
		}

		return ret;
	}

	/**
	 * 获得游戏列表请求url
	 * 
	 * @param context
	 * @return
	 */
	public static String getGameList(Context context) {
		// Only ".html" is appended to the stored base.
		StringBuilder builder = null;
		String url = AppDataHelper.getInstance(context).getString("cms_gamelist",
				GET_GAME_LIST_URL);

		builder = new StringBuilder();
		builder.append(url).append(".html");
		LogHelper.d(TAG, builder.toString());
		return builder.toString();
	}

	/**
	 * 获得Tag列表请求url
	 * 
	 * @param context
	 * @return
	 */
	public static String getTagList(Context context) {
		// The stored URL is returned as it is, with no suffix.
		String url = AppDataHelper.getInstance(context).getString("cms_taglist",
				GET_TAG_LIST_URL);

		LogHelper.d(TAG, url);
		return url;
	}

	/**
	 * 获取游戏配置的请求url
	 * 
	 * @param context
	 * @return
	 */
	public static String getGameConfig(Context context, int gameId) {
		// gameId 7 gives base + "7.html".
		StringBuilder builder = null;
		String url = AppDataHelper.getInstance(context).getString("cms_gameconfig",
				GET_GAME_CONFIG_URL);

		builder = new StringBuilder();
		builder.append(url).append(gameId).append(".html");
		LogHelper.d(TAG, builder.toString());
		return builder.toString();
	}

	/**
	 * 获取礼包列表的请求url
	 * 
	 * @param gameId
	 * @return
	 */
	public static String getLibaoList(Context context, int gameId) {
		// gameId 7 gives base + "7_.html".
		StringBuilder builder = null;
		String url = AppDataHelper.getInstance(context).getString(
				"cms_libaolist", GET_LIBAO_LIST_URL);
		builder = new StringBuilder();
		builder.append(url).append(gameId).append("_").append(".html");
		LogHelper.d(TAG, builder.toString());
		return builder.toString();
	}

	/**
	 * 获取礼包码的请求url
	 * 
	 * @param libaoId
	 * @param token
	 * @param userId
	 * @return
	 */
	public static String getLibaoCode(Context context, int libaoId, String token,
			String userId) {
		StringBuilder builder = null;
		String url = AppDataHelper.getInstance(context).getString(
				"cms_libaocode", GET_LIBAO_CODE_URL);
		builder = new StringBuilder();
		// token comes URL encoded from the caller; userId is the server's sid, sent as it is in
		// every request.
		builder.append(url).append("?libaoId=").append(libaoId)
				.append("&data=").append(token).append("&sid=").append(userId);
		// The log line carries only the base and libaoId, leaving the data and sid values out.
		LogHelper.d(TAG, url + "?libaoId=" + libaoId);
		return builder.toString();
	}

	/**
	 * 获取我的礼包码的请求url
	 * 
	 * @param gameId
	 * @param token
	 * @param userId
	 * @return
	 */
	public static String getMyLibaoCode(Context context, int gameId, String token,
			String userId) {
		// Same query shape as getLibaoCode with a game parameter; token and userId are appended
		// unchanged.
		StringBuilder builder = null;
		String url = AppDataHelper.getInstance(context).getString(
				"cms_mylibaocode", GET_MY_LIBAO_CODE_URL);
		builder = new StringBuilder();
		builder.append(url).append("?game=").append(gameId).append("&data=")
				.append(token).append("&sid=").append(userId);
		LogHelper.d(TAG, url + "?game=" + gameId);
		return builder.toString();
	}

	/**
	 * Inserts one row per JSON object and then recurses into its "items" array with that object's
	 * id as parent_id, so item 5 holding item 9 stores 5 with the caller's parent and 9 with
	 * parent 5. A null array is ignored, and non-object entries are skipped.
	 */
	public static void doGetConfigItem(Context context, int gameId,
			int parent_id, JSONArray configItems) {
		if (configItems != null) {
			for (int j = 0; j < configItems.length(); j++) {
				JSONObject configItem = configItems.optJSONObject(j);
				if (configItem == null)
					continue;
				ContentValues cvItem = new ContentValues();
				// Missing fields default to 0 or "". Items without an id all store id 0, so
				// whichever replace the table's keys trigger decides which one survives.
				cvItem.put("id", configItem.optInt("id", 0));
				cvItem.put("game_id", gameId);
				cvItem.put("parent_id", parent_id);
				cvItem.put("img", configItem.optString("img", ""));
				cvItem.put("link", configItem.optString("link", ""));
				cvItem.put("name", configItem.optString("name", ""));
				cvItem.put("tips", configItem.optString("tips", ""));
				cvItem.put("type", configItem.optString("type", ""));

				// detail项的值
				JSONObject configItemDetail = configItem.optJSONObject("detail");
				// An item without a "detail" object makes optJSONObject return null; its template
				// is then empty.
				String strTemplate = configItemDetail != null
						? configItemDetail.optString("template", "") : "";
				cvItem.put("template", strTemplate);

				// CONFLICT_REPLACE overwrites any row that clashes on the table's unique keys
				// instead of failing the insert.
				DBHelper.getDatabase(context)
						.insertWithOnConflict(
								" `game_config` ",
								null,
								cvItem,
								SQLiteDatabase.CONFLICT_REPLACE);
				if (configItem.optJSONArray("items") != null) {
					doGetConfigItem(context, gameId,
							configItem.optInt("id", 0),
							configItem.optJSONArray("items"));
				}
			}
		}

	}

	public static boolean doGetGameConfig(int gameId, Context context) {
		String gameConfigUrl = CMSHelper.getGameConfig(context, gameId);
		// A null result from the short-timeout GET skips parsing and falls through to the
		// stored-rows check.
		String strRet = HttpHelper.doHttpGetQuickTimeOut(gameConfigUrl);
		if (strRet != null) {
			try {
				JSONObject jsonRet = new JSONObject(strRet);
				// getJSONObject throws when "game_config" is missing, which also skips the delete
				// and goes to the stored-rows check.
				JSONObject gameConfig = jsonRet.getJSONObject("game_config");
				// Deleting happens only after the response has parsed, so a failed fetch leaves
				// the earlier config in place.
				SQLiteDatabase db = DBHelper.getDatabase(context);
				// 根据gameid删除原有的gameconfig
				int k = db.delete(" `game_config` ", "game_id=?",
						new String[] { Integer.toString(gameId) });
				LogHelper.d(TAG, "update game config: delete " + k);

				// optJSONArray yields null for an absent section, which doGetConfigItem ignores.
				JSONArray JsonForums = gameConfig.optJSONArray("发现");
				JSONArray JsonServices = gameConfig.optJSONArray("客服");

				// insert into game_config

				doGetConfigItem(context, gameId, 0, JsonForums);
				doGetConfigItem(context, gameId, 0, JsonServices);

				// 查看这个SERIES是否支持论坛
				int sz = AppDataHelper.getInstance(context).getInt("app_type", -1);

				// app_type为1或2时才有论坛入口
				if (sz == 1
						|| sz == 2) {
					// The default of -1 for an unset app_type means the forum section is not
					// stored.
					JSONArray JsonLuntans = gameConfig.optJSONArray("论坛");
					doGetConfigItem(context, gameId, 0, JsonLuntans);
				}

				// Past the delete nothing here throws JSONException, so a parsed response always
				// ends in true.
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// 本地有属于这个游戏的游戏config则返回true，没有则返回false
		SQLiteDatabase db = DBHelper.getDatabase(context);
		// Fallback: a distinct query on game_id gives true when at least one row for this game is
		// stored, false for a game never fetched.
		Cursor result = db.query(true, " `game_config` ",
				new String[] { "game_id" }, "game_id=?",
				new String[] { Integer.toString(gameId) }, null, null, null,
				null);
		// The cursor is closed in both branches before returning.
		if (result.moveToNext()) {
			// 本地存在
			result.close();
			return true;
		} else {
			result.close();
			return false;
		}

	}

	public static boolean doGetTagList(Context context) {
		String tagListUrl = CMSHelper.getTagList(context);

		// Uses the regular GET, not the short-timeout variant that doGetGameConfig uses.
		String strRet = HttpHelper.doHttpGet(tagListUrl);

		if (strRet != null) {
			try {
				JSONObject jsonRet = new JSONObject(strRet);
				JSONArray tagList = jsonRet.getJSONArray("tag_list");
				SQLiteDatabase db = DBHelper.getDatabase(context);
				// Every tag row is deleted before the new list is inserted. If an entry later
				// turns out not to be an object, getJSONObject throws, the method returns false
				// and the table keeps only the tags inserted so far.
				int k = db.delete(" `tag_list` ", null, null);
				LogHelper.d(TAG, "delete tag list: " + k);

				for (int i = 0; i < tagList.length(); i++) {
					JSONObject tag = tagList.getJSONObject(i);

					ContentValues cv = new ContentValues();
					// All four fields are stored as strings, including id and sort.
					cv.put("id", tag.optString("id", ""));
					cv.put("tag_name", tag.optString("name", ""));
					cv.put("game_name", tag.optString("game", ""));
					cv.put("sort", tag.optString("sort", ""));

					DBHelper.getDatabase(context).insertWithOnConflict(
							" `tag_list` ", null, cv,
							SQLiteDatabase.CONFLICT_REPLACE);
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;

	}

	public static boolean doGetGameInformation(Context context) {
		String gameListUrl = CMSHelper.getGameList(context);
		String strRet = HttpHelper.doHttpGet(gameListUrl);

		if (strRet != null) {
			JSONObject jsonRet;
			try {
				jsonRet = new JSONObject(strRet);
				JSONArray gameList = jsonRet.getJSONArray("game_list");
				((GameServiceApplication) context.getApplicationContext())
						.setGameItems(gameList);
				SQLiteDatabase db = DBHelper.getDatabase(context);
				// Full replace, as in doGetTagList: every game row is deleted, then each entry is
				// parsed by GameItem and inserted.
				int k = db.delete(" `game_list` ", null, null);
				LogHelper.d(TAG, "delete game list: " + k);

				for (int i = 0; i < gameList.length(); i++) {
					JSONObject game = gameList.getJSONObject(i);
					GameItem gameItem = new GameItem(game);

					ContentValues cv = new ContentValues();
					cv.put("id", gameItem.id);
					cv.put("img", gameItem.img);
					cv.put("link", gameItem.link);
					cv.put("name", gameItem.name);
					cv.put("tips", gameItem.tips);
					cv.put("type", gameItem.type);
					// The item's sortLetter is stored in the "char" column.
					cv.put("char", gameItem.sortLetter);

					db.insertWithOnConflict(
							" `game_list` ", null, cv,
							SQLiteDatabase.CONFLICT_REPLACE);
				}

				return true;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
		return false;

	}

	// 新闻子板块url
	public static String refreshForumSubjectUrl(Context context,
			int curGameId, int subjectTagId, int pageSize) {

		// curGameId 3, subjectTagId 12 and pageSize 20 give base + "3_12_20__.html", with the
		// news-id slot left empty.
		String strCmsNewsList = AppDataHelper.getInstance(context).getString(
				"cms_newslist", GET_NEWS_URL);
		StringBuilder builder = new StringBuilder();
		builder.append(strCmsNewsList).append(curGameId).append("_")
				.append(subjectTagId).append("_").append(pageSize)
				.append("__.html");
		return builder.toString();
	}

	// 新闻子版块loadMore
	public static String loadMoreForumSubjectUrl(Context context,
			int curGameId, int subjectTagId, int pageSize, int minIdCurrent) {
		// The same numbers with minIdCurrent 345 give base + "3_12_20_345_.html".
		String strCmsNewsList = AppDataHelper.getInstance(context).getString(
				"cms_newslist", GET_NEWS_URL);

		StringBuilder builder = new StringBuilder();
		builder.append(strCmsNewsList).append(curGameId).append("_")
				.append(subjectTagId).append("_").append(pageSize).append("_")
				.append(minIdCurrent).append("_.html");
		return builder.toString();
	}
}
