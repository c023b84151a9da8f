package com.netease.gameservice;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.netease.gameservice.model.ChatMessageEntity;
import com.netease.gameservice.model.ForumNativeItem;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.share.sticker.util.DependentUtils;
import com.netease.share.sticker.util.ScreenUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds what the screens share (the Volley queue, the image cache, the database,
 * the game list, the game-manager chat) and sets up the sticker module and the screen sizes before
 * the first screen.
 */
public class GameServiceApplication extends Application {
	private static final String TAG = "GameServiceApplication";
	/** Folder of the app's files on external storage, as in FileUtils. */
	private static final String ROOT_DIR = "/GameService/";

	private RequestQueue mVolleyRequestQueue;
	private SQLiteDatabase mDatabase;
	private List<GameItem> mGameList = new ArrayList<GameItem>();
	private SparseArray<GameItem> mGameSparseArray = new SparseArray<GameItem>();
	private List<ChatMessageEntity> mChatMessageList = new ArrayList<ChatMessageEntity>();

	@Override
	public void onCreate() {
		super.onCreate();
		ScreenUtil.init(this);
		String uid = AppDataHelper.getInstance(this).getString("account", "");
		// An empty account is passed to the sticker module as the user "default".
		DependentUtils.init(this, uid.length() == 0 ? "default" : uid, ROOT_DIR);
		// Opened once here and shared through getDatabase.
		mDatabase = DBHelper.getInstance(this).getWritableDatabase();
		loadGameList();
	}

	/**
	 * Created on first use. The method is synchronized so that two threads cannot each create a
	 * queue.
	 */
	public synchronized RequestQueue getVolleyRequestQueue() {
		if (mVolleyRequestQueue == null) {
			mVolleyRequestQueue = Volley.newRequestQueue(this);
		}
		return mVolleyRequestQueue;
	}

	public ImageLruCache getImageCache() {
		return ImageLruCache.getInstance(this);
	}

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	/** The games, as last stored in table game_list or set by setGameItems. */
	public List<GameItem> getGameList() {
		return mGameList;
	}

	/** The games by id. */
	public SparseArray<GameItem> getGameSparseArray() {
		return mGameSparseArray;
	}

	/** Replaces the games with the server's game_list entries. */
	public void setGameItems(JSONArray gameArray) {
		List<GameItem> list = new ArrayList<GameItem>();
		// Entries that are not JSON objects are skipped.
		for (int i = 0; i < gameArray.length(); i++) {
			JSONObject game = gameArray.optJSONObject(i);
			if (game != null) {
				list.add(new GameItem(game));
			}
		}
		setGameList(list);
	}

	/** Native forums of the old forum server, from pref forum_native_info, by game id. */
	public SparseArray<ForumNativeItem> getNativeForumSparseArray() {
		return parseNativeForums(AppDataHelper.getInstance(this).getString("forum_native_info", ""), 5);
	}

	/** Native forums of the new (X32) forum server, from pref forum_native_info2, by game id. */
	public SparseArray<ForumNativeItem> getNativeForumSparseArray2() {
		return parseNativeForums(AppDataHelper.getInstance(this).getString("forum_native_info2", ""), 6);
	}

	/** The game-manager chat's messages (see ChatMessages). */
	public List<ChatMessageEntity> getChatMssageList() {
		return mChatMessageList;
	}

	private void loadGameList() {
		List<GameItem> list = new ArrayList<GameItem>();
		Cursor cursor = null;
		try {
			// The column indexes read below follow this column order; change both together.
			cursor = mDatabase.rawQuery("SELECT `id`, `name`, `tips`, `img`, `char`, `link`, `type` FROM `game_list`",
					null);
			while (cursor.moveToNext()) {
				GameItem item = new GameItem();
				item.id = cursor.getInt(0);
				item.name = cursor.getString(1);
				item.tips = cursor.getString(2);
				item.img = cursor.getString(3);
				item.sortLetter = cursor.getString(4);
				item.link = cursor.getString(5);
				item.type = cursor.getInt(6);
				list.add(item);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "fail to load game list: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		setGameList(list);
	}

	/**
	 * With duplicate ids the list keeps every item, while the array keeps the last one.
	 */
	private void setGameList(List<GameItem> list) {
		SparseArray<GameItem> array = new SparseArray<GameItem>();
		for (GameItem item : list) {
			array.put(item.id, item);
		}
		// Both are replaced, not modified, so a list fetched earlier keeps its old content.
		mGameList = list;
		mGameSparseArray = array;
	}

	/**
	 * Entries "gameId;host;binType;cookiePre;gameFid[;avatarFlag]" joined by ",". Entries with fewer
	 * than minFields fields, or a bad number, are skipped.
	 */
	private static SparseArray<ForumNativeItem> parseNativeForums(String forums, int minFields) {
		SparseArray<ForumNativeItem> array = new SparseArray<ForumNativeItem>();
		if (forums == null) {
			return array;
		}
		// E.g. "1;host;bin;pre;42" gives gameId 1, gameFid 42. An empty pref yields one empty
		// entry, which is skipped. A later entry with the same gameId replaces an earlier one.
		for (String forum : forums.split(",")) {
			String[] values = forum.split(";");
			if (values.length < minFields) {
				continue;
			}
			try {
				ForumNativeItem item = new ForumNativeItem();
				// Only the number fields are trimmed; the text fields are kept as given.
				item.gameId = Integer.parseInt(values[0].trim());
				item.host = values[1];
				item.binType = values[2];
				item.cookiePre = values[3];
				item.gameFid = Integer.parseInt(values[4].trim());
				if (values.length > 5) {
					item.avatarFlag = values[5];
				}
				array.put(item.gameId, item);
			} catch (NumberFormatException e) {
				LogHelper.e(TAG, "bad native forum entry: " + forum);
			}
		}
		return array;
	}
}
