/*
 * Drives a pull-to-refresh news list: a pull or a forced refresh fetches the newest page from the
 * server, and a pull-up fetches older items below the smallest id seen. Fetched news is written to
 * the local `news_list` table and can be reloaded from there, and read state is taken from
 * `news_state`. Network work runs in AsyncTasks whose onPostExecute pushes the shared mDataList
 * into the adapter and the banner. A Handler closes the refresh header after a delay and
 * re-renders the "last updated" label each minute. One of the init methods must be called before
 * any refresh, since it sets the query mode, the refresh-time key and the listener.
 */
package com.netease.gameservice.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.netease.gameservice.R;
import com.netease.gameservice.model.BannerItem;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.widget.Banner;
import com.netease.gameservice.ui.widget.GSToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsHelper implements PullToRefreshBase.OnRefreshListener2
{
	/**
	 * Log tag passed to LogHelper.
	 */
	private static final String TAG = "NewsHelper";

	/**
	 * Preferences key that stores the last successful refresh time for this game/tag pairing; the
	 * init methods append "$gameId" and/or "#tagId" to it.
	 */
	private String mRefreshTimeKey;

	/**
	 * Interval units in milliseconds; a month is taken as 30 days, so ONE_MONTH is 2,592,000,000
	 * and ONE_YEAR (12 such months) is 360 days.
	 */
	public static final long ONE_MINUTE = 60 * 1000; // 60秒
	public static final long ONE_HOUR = ONE_MINUTE * 60; // 60分钟
	public static final long ONE_DAY = ONE_HOUR * 24; // 24小时
	public static final long ONE_MONTH = ONE_DAY * 30; // 30天
	public static final long ONE_YEAR = ONE_MONTH * 12; // 12个月

	// 上次更新于 %1$s 前
	public static final String lastUpdateFormatter = "上次更新于%1$s前";

	/**
	 * Message codes; MyHandler acts on UPDATE_REFRESH_DESC, SCROLL_BACK_REFRESH, PULL_UP_COMPLETE
	 * and PULL_DOWN_COMPLETE.
	 */
	private static final int UPDATE_REFRESH_DESC = 1;
	private static final int REFRESH_SUCCESS = 1;
	private static final int REFRESH_FAILED = 3;
	private static final int PULL_UP_COMPLETE = 3;
	private static final int PULL_DOWN_COMPLETE = 4;
	private static final int SCROLL_BACK_REFRESH = 2;

	/**
	 * Values of mRefreshType, set when a refresh starts and read in RefreshDataTask.onPostExecute
	 * to choose how the header is closed.
	 */
	private static final int FAKE_PULL_DOWN_REFRESH = 1;
	private static final int PULL_DOWN_REFRESH = 0;

	private Context mContext;
	private MyHandler mHandler;

	private PullToRefreshBase<?> mDataView;
	/**
	 * Shared with the caller and filled in place by refreshData, loadNewsDataFromNetwork and
	 * loadNewsDataFromDB; the adapter only sees it after setData copies it.
	 */
	private List<NewsItem> mDataList;
	private List<NewsItem> mBannerDataList;
	private RefreshableViewAdapter mDataAdapter;
	private Banner mBanner;

	private int mRefreshType;
	private String mNewsType;

	/**
	 * Largest and smallest news id currently loaded; mMinId is the paging cursor for older items
	 * from both the database and the server.
	 */
	private int mMaxId;
	private int mMinId;

	/**
	 * Guards against starting a second RefreshDataTask while one is running; cleared at the end of
	 * its onPostExecute.
	 */
	private boolean mIsRefreshing = false;

	/**
	 * True when the last fetch brought no id below (mIsMinId) or above (mIsMaxId) the running
	 * bounds, i.e. the fetch returned nothing new in that direction.
	 */
	private boolean mIsMinId;
	private boolean mIsMaxId;

	/**
	 * Query mode: game only, tag only, or both; neither set makes the database loaders return 0.
	 */
	private boolean mQueryByTag;
	private boolean mQueryByGame;
	private String mTagId;
	private String mGameId;

	private OnLoadingFinishedListener mLoadingListener;

	public NewsHelper(Context context, PullToRefreshBase<?> dataView, List<NewsItem> dataList, RefreshableViewAdapter dataAdapter)
	{
		mContext = context;
		mDataView = dataView;
		mDataList = dataList;
		mDataAdapter = dataAdapter;
		mHandler = new MyHandler(NewsHelper.this);
		mRefreshTimeKey = "";
	}
	
	/**
	 * Variant with a banner; the other constructor leaves mBanner and mBannerDataList null, so
	 * every banner step is skipped.
	 */
	public NewsHelper(Context context, PullToRefreshBase<?> dataView, List<NewsItem> dataList, RefreshableViewAdapter dataAdapter, List<NewsItem> bannerList, Banner banner)
	{
		mContext = context;
		mDataView = dataView;
		mDataList = dataList;
		mDataAdapter = dataAdapter;
		mBanner = banner;
		mBannerDataList = bannerList;
		mHandler = new MyHandler(NewsHelper.this);
		mRefreshTimeKey = "";
	}

	public void initWithGameAndType(String gameId, String newsType)
	{
		mNewsType = newsType;
		mGameId = gameId;
		mQueryByGame = true;
		// Appends rather than replaces, so each call extends the key; after a game-only init the
		// key is "$" followed by the game id.
		mRefreshTimeKey = mRefreshTimeKey + "$" + gameId;
		initPullToRefresh();
	}

	public void initWithTagAndType(String tagId, String newsType)
	{
		mNewsType = newsType;
		mTagId = tagId;
		mQueryByTag = true;
		mRefreshTimeKey = mRefreshTimeKey + "#" + tagId;
		initPullToRefresh();
	}

	public void initWithTagAndTypeAndGame(String tagId, String gameId, String newsType)
	{
		mNewsType = newsType;
		mTagId = tagId;
		mQueryByTag = true;
		// With both tag and game the key becomes "#tag$game", separate from the single-mode keys.
		mRefreshTimeKey = mRefreshTimeKey + "#" + tagId;
		mGameId = gameId;
		mQueryByGame = true;
		mRefreshTimeKey = mRefreshTimeKey + "$" + gameId;
		initPullToRefresh();
	}

	private void initPullToRefresh()
	{
		// BOTH enables the pull-down header (refresh) and the pull-up footer (load more); the two
		// label sets below target each end separately.
		mDataView.setMode(PullToRefreshBase.Mode.BOTH);
		mDataView.setOnRefreshListener(this);
		mDataView.getLoadingLayoutProxy(true, false).setRefreshingLabel(mContext.getResources().getString(R.string.refreshing));
		mDataView.getLoadingLayoutProxy(true, false).setPullLabel(mContext.getResources().getString(R.string.pull_to_refresh));
		mDataView.getLoadingLayoutProxy(true, false).setReleaseLabel(mContext.getResources().getString(R.string.release_to_refresh));

		mDataView.getLoadingLayoutProxy(false, true).setRefreshingLabel(mContext.getResources().getString(R.string.loading));
		mDataView.getLoadingLayoutProxy(false, true).setPullLabel(mContext.getResources().getString(R.string.pull_to_load));
		mDataView.getLoadingLayoutProxy(false, true).setReleaseLabel(mContext.getResources().getString(R.string.release_to_load));

		// Starts the minute-by-minute label refresh through the handler.
		setRefreshDescription();
	}

	/**
	 * Fills mDataList with up to 20 cached items and returns how many; the adapter and banner are
	 * only touched when at least one row was found.
	 */
	public int loadInitialDataFromDB()
	{

		// Resetting to Integer.MAX_VALUE makes the "id < ?" filter admit every cached row, giving
		// the newest page.
		mMinId = Integer.MAX_VALUE;
		mDataList.clear();
		int result = loadNewsDataFromDB();

		if (result != 0)
		{
			mDataAdapter.setData(mDataList);
			if (mBanner != null)
			{
				mBannerDataList.clear();
				loadBannerDataFromDB();
				updateBanner();
			}
		}
		return result;
	}

	/**
	 * Unconditional first network load; the listener is kept and also notified by later refreshes.
	 */
	public void loadInitialDataFromNetwork(OnLoadingFinishedListener loadingListener)
	{
		mDataView.fakePullDownRefreshing(300);
		mRefreshType = FAKE_PULL_DOWN_REFRESH;
		mIsRefreshing = true;
		mLoadingListener = loadingListener;
		new RefreshDataTask().execute();
	}

	/**
	 * Auto refresh that only runs when no refresh is in flight and the stored refresh time is over
	 * an hour old or absent.
	 */
	public void forceRefresh()
	{
		if (!mIsRefreshing && isOKToAutoRefresh(mRefreshTimeKey))
		{
			LogHelper.d(TAG, "force refresh");
			mDataView.fakePullDownRefreshing(300);
			mRefreshType = FAKE_PULL_DOWN_REFRESH;
			mIsRefreshing = true;
			new RefreshDataTask().execute();
		}
	}

	/**
	 * Same as forceRefresh but skips the one-hour check.
	 */
	public void forceRefreshIgnoreTime()
	{
		if (!mIsRefreshing)
		{
			LogHelper.d(TAG, "force refresh ignore time");
			mDataView.fakePullDownRefreshing(300);
			mRefreshType = FAKE_PULL_DOWN_REFRESH;
			mIsRefreshing = true;
			new RefreshDataTask().execute();
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView)
	{
		// A manual pull only refetches if the last refresh is over a minute old; otherwise the
		// header shows "already newest" and is closed one second later by SCROLL_BACK_REFRESH.
		if (!mIsRefreshing && isDataOverdue(mRefreshTimeKey))
		{
			LogHelper.d(TAG, "pull down refresh");
			mIsRefreshing = true;
			mRefreshType = PULL_DOWN_REFRESH;
			new RefreshDataTask().execute();
		}
		else
		{
			mDataView.getLoadingLayoutProxy(true, false).setRefreshingLabel(mContext.getResources().getString(R.string.already_newest));
			mHandler.sendEmptyMessageDelayed(SCROLL_BACK_REFRESH, 1000);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView)
	{
		LogHelper.d(TAG, "pull up loading more");
		// Runs without checking mIsRefreshing, so it can overlap a refresh.
		new LoadMoreDataTask().execute();
	}

	/**
	 * Rebuilds the banner from mBannerDataList, mapping each news item's id, img and url onto a
	 * BannerItem.
	 */
	private void updateBanner()
	{
		if (mBanner != null)
		{
			List<BannerItem> bannerData = new ArrayList<BannerItem>();
			for (NewsItem news : mBannerDataList)
			{
				BannerItem item = new BannerItem();
				item.id = news.id;
				item.imgUrl = news.img;
				item.url = news.url;
				bannerData.add(item);
			}
			mBanner.setBannerData(bannerData);
		}
	}

	/*
	 * 根据news_id判断是否已读
	 */
	private boolean isNewsRead(int id)
	{
		// Read means any row exists in news_state for this id; the news_is_read value itself is
		// not checked.
		boolean result = false;
		SQLiteDatabase db = DBHelper.getDatabase(mContext);
		Cursor cursor = db.query(" `news_state` ", new String[] { "news_is_read" }, "news_id=?", new String[] { Integer.toString(id) }, null, null, null);

		if (cursor.moveToNext())
		{
			// 新闻已读
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * Fetches the newest 20 items, resets the id bounds and replaces mDataList (and the banner
	 * list when a banner exists); returns false on a null response or bad JSON.
	 */
	private boolean refreshData()
	{

		boolean result = true;
		String requestUrl;

		// Only the game-only mode uses the game URL; tag-only and tag-plus-game both use the tag
		// URL.
		if (mQueryByGame && !mQueryByTag)
		{
			requestUrl = CMSHelper.refreshNewsByGameAndType(mContext, mGameId, mNewsType, 20);
		}
		else
		{
			requestUrl = CMSHelper.refreshNewsByTagAndType(mContext, mNewsType, mTagId, 20);
		}
		LogHelper.d(TAG, requestUrl);
		String responseString = HttpHelper.doHttpGet(requestUrl);

		if (responseString != null)
		{

			try
			{
				JSONObject jsonObj = new JSONObject(responseString);
				// Both arrays are read before the list is cleared, so a response missing either
				// one leaves the old data untouched.
				JSONArray headImgList = jsonObj.getJSONArray("head_img_list");
				JSONArray newsList = jsonObj.getJSONArray("news_list");

				// 清空原有数据，从头加载
				mMinId = Integer.MAX_VALUE;
				// With the bounds reset to the extremes, the first item always sets both mMinId
				// and mMaxId and clears both flags, so the flags stay true only for an empty
				// news_list.
				mMaxId = Integer.MIN_VALUE;
				mIsMinId = true;
				mIsMaxId = true;
				mDataList.clear();

				for (int i = 0; i < newsList.length(); i++)
				{
					JSONObject obj = newsList.getJSONObject(i);
					NewsItem item = new NewsItem(obj);
					LogHelper.i(TAG, mTagId+" refreshData "+item.id);
					if (item.id < mMinId)
					{
						mMinId = item.id;
						mIsMinId = false;
					}
					if (item.id > mMaxId)
					{
						mMaxId = item.id;
						mIsMaxId = false;
					}
					if (isNewsRead(item.id))
					{
						item.news_is_read = true;
					}
					mDataList.add(item);
				}

				if (mBanner != null)
				{
					mBannerDataList.clear();
					for (int i = 0; i < headImgList.length(); i++)
					{
						JSONObject obj = headImgList.getJSONObject(i);
						NewsItem item = new NewsItem(obj);
						mBannerDataList.add(item);
					}
				}
				LogHelper.i(TAG, mTagId+" refreshData "+mDataList.size());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				result = false;
			}
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Appends up to 20 cached non-banner rows with id below mMinId, newest first, lowering mMinId
	 * to the smallest row read; returns the number appended.
	 */
	private int loadNewsDataFromDB()
	{
		int result = 0;
		SQLiteDatabase db = DBHelper.getDatabase(mContext);
		Cursor cursor;
		String whereString = "";
		String[] whereArgs = {};
		if (!mQueryByGame && mQueryByTag)
		{
			// 按标签查新闻
			whereString = "is_banner=0 and id<? and (',' || tag_id_set) like ?";
			String[] strings = { Integer.toString(mMinId), "%," + mTagId + ",%" };
			whereArgs = strings;
		}
		else if (mQueryByGame && !mQueryByTag)
		{
			// 按游戏查新闻
			whereString = "is_banner=0 and id<? and game_id=? and sort_set like ?";
			String[] strings = { Integer.toString(mMinId), mGameId, "%" + mNewsType + "%" };
			whereArgs = strings;
		}
		else if (mQueryByGame && mQueryByTag)
		{
			// 按游戏和标签查新闻
			whereString = "is_banner=0 and id<? and (',' || tag_id_set) like ? and game_id=?";
			String[] strings = { Integer.toString(mMinId), "%," + mTagId + ",%", mGameId };
			whereArgs = strings;
		}
		else
		{
			return 0;
		}
		cursor = db.query(" `news_list` ", new String[] { "id", "title", "tips", "time", "link", "img", "game_id", "tag_name_set", "tag_id_set", "sort_set" }, whereString, whereArgs, null, null, "id DESC", "20");

		NewsItem newsItem = null;
		while (cursor.moveToNext())
		{
			newsItem = new NewsItem();
			newsItem.id = cursor.getInt(0);
			if (newsItem.id < mMinId)
			{
				mMinId = newsItem.id;
			}
			newsItem.title = cursor.getString(1);
			newsItem.tips = cursor.getString(2);
			newsItem.publish_time = cursor.getString(3);
			newsItem.url = cursor.getString(4);
			newsItem.img = cursor.getString(5);
			newsItem.game_id = cursor.getString(6);
			newsItem.tag_name_set = cursor.getString(7);
			newsItem.tag_id_set = cursor.getString(8);
			newsItem.sort_set = cursor.getString(9);

			if (isNewsRead(newsItem.id))
			{
				newsItem.news_is_read = true;
			}
			mDataList.add(newsItem);
			result++;
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Replaces mBannerDataList with up to 5 cached banner rows (is_banner=1), newest first;
	 * returns the count, or 0 without a banner list or query mode.
	 */
	private int loadBannerDataFromDB()
	{
		int result = 0;
		String whereString = "";
		String[] whereArgs = {};
		
		if (mBannerDataList == null)
		{
			return 0;
		}
		if (!mQueryByGame && mQueryByTag)
		{
			// 按标签查新闻
			whereString = "is_banner=1 and (',' || tag_id_set) like ?";
			String[] strings = { "%," + mTagId + ",%" };
			whereArgs = strings;
			
		}
		else if (mQueryByGame && !mQueryByTag)
		{
			// 按游戏查新闻
			whereString = "is_banner=1 and game_id=? and sort_set like ?";
			String[] strings = { mGameId, "%" + mNewsType + "%" };
			whereArgs = strings;
		}
		else if (mQueryByGame && mQueryByTag)
		{
			// 按游戏和标签查新闻
			whereString = "is_banner=1 and (',' || tag_id_set) like ? and game_id=?";
			String[] strings = { "%," + mTagId + ",%", mGameId };
			whereArgs = strings;
		}
		else
		{
			return 0;
		}
		SQLiteDatabase db = DBHelper.getDatabase(mContext);
		Cursor cursor = db.query(" `news_list` ", new String[] { "id", "title", "tips", "time", "link", "img", "game_id", "tag_name_set", "tag_id_set", "sort_set" }, whereString, whereArgs, null, null, "id DESC", "5");

		NewsItem newsItem = null;
		mBannerDataList.clear();
		while (cursor.moveToNext())
		{
			newsItem = new NewsItem();
			newsItem.id = cursor.getInt(0);
			newsItem.title = cursor.getString(1);
			newsItem.tips = cursor.getString(2);
			newsItem.publish_time = cursor.getString(3);
			newsItem.url = cursor.getString(4);
			newsItem.img = cursor.getString(5);
			newsItem.game_id = cursor.getString(6);
			newsItem.tag_name_set = cursor.getString(7);
			newsItem.tag_id_set = cursor.getString(8);
			newsItem.sort_set = cursor.getString(9);

			mBannerDataList.add(newsItem);
			result++;
		}
		cursor.close();

		return result;
	}

	/**
	 * Fetches 20 items older than mMinId and appends them to mDataList; mIsMinId stays true when
	 * none come back below the current minimum.
	 */
	private boolean loadNewsDataFromNetwork()
	{
		boolean result = true;
		String requestUrl;
		if (mQueryByGame && !mQueryByTag)
		{
			// Same split as refreshData: only game-only uses the game URL.
			requestUrl = CMSHelper.loadMoreNewsByGameAndType(mContext, mGameId, mNewsType, 20, mMinId);
		}
		else
		{
			requestUrl = CMSHelper.loadMoreNewsByTagAndType(mContext, mNewsType, mTagId, 20, mMinId);
		}
		String responseString = HttpHelper.doHttpGet(requestUrl);

		if (responseString != null)
		{

			try
			{
				JSONObject jsonObj = new JSONObject(responseString);
				JSONArray newsList = jsonObj.getJSONArray("news_list");

				// Store new data into list
				mIsMinId = true;
				for (int i = 0; i < newsList.length(); i++)
				{
					JSONObject obj = newsList.getJSONObject(i);
					NewsItem item = new NewsItem(obj);

					LogHelper.i(TAG, "loadNewsDataFromNetwork: " + item.id);
					if (item.id < mMinId)
					{
						mMinId = item.id;
						mIsMinId = false;
					}
					if (isNewsRead(item.id))
					{
						item.news_is_read = true;
					}
					mDataList.add(item);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				result = false;
			}
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Closes whichever refresh indicator is showing.
	 */
	private void scrollBackRefreshLayout()
	{
		mDataView.onRefreshComplete();
	}

	/**
	 * Sets the header's "last updated" text and picks the refreshing label, then re-posts itself
	 * to run again in one minute.
	 */
	private void setRefreshDescription()
	{
		String desc = getLastUpdateTimeDescription(mRefreshTimeKey);
		mDataView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(desc);
		// Within a minute of the last refresh, the label says "already newest" when the last
		// refresh returned no items, otherwise "updated just now".
		if (desc.compareTo(mContext.getResources().getString(R.string.updated_just_now)) == 0)
		{
			if (mIsMaxId)
			{
				LogHelper.i(TAG, "MaxId : " + mMaxId);
				mDataView.getLoadingLayoutProxy(true, false).setRefreshingLabel(mContext.getResources().getString(R.string.already_newest));
			}
			else
			{
				mDataView.getLoadingLayoutProxy(true, false).setRefreshingLabel(mContext.getResources().getString(R.string.updated_just_now));
			}
		}
		else
		{
			mDataView.getLoadingLayoutProxy(true, false).setRefreshingLabel(mContext.getResources().getString(R.string.refreshing));
		}
		// Removing first keeps a single pending update even when several paths call this.
		mHandler.removeMessages(UPDATE_REFRESH_DESC);
		mHandler.sendEmptyMessageDelayed(UPDATE_REFRESH_DESC, ONE_MINUTE);
	}

	/**
	 * Turns the time since the stored refresh into a phrase using the largest whole unit; e.g.
	 * 9,000,000 ms is over an hour but under a day, and 9,000,000 / 3,600,000 gives "2小时".
	 */
	private String getLastUpdateTimeDescription(String key)
	{
		String result = null;
		AppDataHelper dataHelper = AppDataHelper.getInstance(mContext);
		// 上次刷新时间
		long lastUpdated = dataHelper.getLong(key, -1);
		long now = System.currentTimeMillis();
		long interval = now - lastUpdated;
		// -1 is the default when no refresh time was ever stored.
		if (lastUpdated == -1)
		{
			result = "暂未更新过";
			LogHelper.d(TAG, "暂未更新：" + key);
		}
		else
		{
			// A negative interval means the stored time is after the device clock's current time.
			if (interval < 0)
			{
				result = "时间出错";
			}
			else if (interval < ONE_MINUTE)
			{
				// 刚刚更新
				result = mContext.getResources().getString(R.string.updated_just_now);
			}
			else if (interval < ONE_HOUR)
			{
				// 上次更新于N分钟前
				long timeIntoFormat = interval / ONE_MINUTE;
				String value = timeIntoFormat + "分钟";
				result = String.format(lastUpdateFormatter, value);
			}
			else if (interval < ONE_DAY)
			{
				// 上次更新于N小时前
				long timeIntoFormat = interval / ONE_HOUR;
				String value = timeIntoFormat + "小时";
				result = String.format(lastUpdateFormatter, value);
			}
			else if (interval < ONE_MONTH)
			{
				// 上次更新于N天前
				long timeIntoFormat = interval / ONE_DAY;
				String value = timeIntoFormat + "天";
				result = String.format(lastUpdateFormatter, value);
			}
			else if (interval < ONE_YEAR)
			{
				// 上次更新于N个月前
				long timeIntoFormat = interval / ONE_MONTH;
				String value = timeIntoFormat + "个月";
				result = String.format(lastUpdateFormatter, value);
			}
			else
			{
				// 上次更新于N年前
				long timeIntoFormat = interval / ONE_YEAR;
				String value = timeIntoFormat + "年";
				result = String.format(lastUpdateFormatter, value);
			}
		}

		return result;
	}

	/*
	 * Time stamp for update time
	 */
	private void recordRefreshTime(String key)
	{
		AppDataHelper dataHelper = AppDataHelper.getInstance(mContext);
		long now = System.currentTimeMillis();
		dataHelper.putLong(key, now);
	}

	/**
	 * True when never refreshed or the last refresh is more than an hour old.
	 */
	private boolean isOKToAutoRefresh(String key)
	{
		AppDataHelper dataHelper = AppDataHelper.getInstance(mContext);
		long lastUpdated = dataHelper.getLong(key, -1);
		long now = System.currentTimeMillis();
		if (lastUpdated == -1 || now - lastUpdated > ONE_HOUR)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Same test with a one-minute threshold, used for manual pulls.
	 */
	private boolean isDataOverdue(String key)
	{
		AppDataHelper dataHelper = AppDataHelper.getInstance(mContext);
		long lastUpdated = dataHelper.getLong(key, -1);
		long now = System.currentTimeMillis();
		if (lastUpdated == -1 || now - lastUpdated > ONE_MINUTE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void setGameId(String gameId)
	{
		mGameId = gameId;
	}

	public void setTagId(String tagId)
	{
		mTagId = tagId;
	}

	/**
	 * Deletes cached rows for the current tag whose id lies in [minId, maxId] but is not in
	 * mDataList; e.g. cached ids 10, 11, 12 with a list of 10 and 12 deletes 11.
	 */
	private void updateDBData(int minId, int maxId)
	{
		SQLiteDatabase db = DBHelper.getDatabase(mContext);
		// 按标签查新闻
		String whereString = " id>=? and id<=? and (',' || tag_id_set) like ?";
		String[] whereArgs = { Integer.toString(minId), Integer.toString(maxId), "%," + mTagId + ",%" };
		Cursor cursor = db.query(" `news_list` ", new String[] { "id", "title", "tips", "time", "link", "img", "game_id", "tag_name_set", "tag_id_set", "sort_set" }, whereString, whereArgs, null, null, "id DESC", null);

        HashMap<Integer, Integer> idTable = new HashMap<Integer, Integer>();
		while (cursor.moveToNext())
		{
			int id = cursor.getInt(0);
			idTable.put(id, 1);
			LogHelper.i(TAG, mTagId+" queryNewsDataFromDB "+id);
		}
		cursor.close();
		LogHelper.i(TAG, mTagId+" queryNewsDataFromDB "+idTable.size());
		
		// When the counts match, nothing is deleted.
		if(idTable.size() != mDataList.size())
		{
			// 标记消除的id
			for(int i=0;i<mDataList.size();i++)
			{
				// Ids still in the list are flagged 0 so only the remaining ones (flag 1) are
				// deleted.
				if(idTable.containsKey(mDataList.get(i).id))
				{
					idTable.put(mDataList.get(i).id, 0);
				}
			}
			// 消除
			try
			{
				// All deletes commit together; an SQLException leaves the transaction unmarked, so
				// endTransaction rolls it back.
				db.beginTransaction();
				String sql="DELETE FROM  `news_list`  WHERE id = ";
				for(Map.Entry<Integer, Integer> entry : idTable.entrySet())
				{
					if(entry.getValue() == 1)
					{
						db.execSQL(sql+String.valueOf(entry.getKey()));
						LogHelper.i(TAG, mTagId+" queryNewsDataFromDB delete "+String.valueOf(entry.getKey()));
					}
				}
				db.setTransactionSuccessful();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	public void setLoadingFinishListener(OnLoadingFinishedListener loadingListener)
	{
		mLoadingListener = loadingListener;
	}

	/**
	 * Holds only a weak reference, so queued delayed messages do not keep the helper reachable;
	 * each case does nothing once it has been cleared.
	 */
	private static class MyHandler extends Handler
	{
		WeakReference<NewsHelper> ref;

		public MyHandler(NewsHelper v)
		{
			ref = new WeakReference<NewsHelper>(v);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case UPDATE_REFRESH_DESC:
					if (ref.get() != null)
					{
						ref.get().setRefreshDescription();
					}
					break;
				case SCROLL_BACK_REFRESH:
					if (ref.get() != null)
					{
						ref.get().scrollBackRefreshLayout();
					}
					break;
				case PULL_UP_COMPLETE:
					if (ref.get() != null)
					{
						ref.get().mDataView.onRefreshComplete();
					}
					break;
				case PULL_DOWN_COMPLETE:
					if (ref.get() != null)
					{
						ref.get().mDataView.onRefreshComplete();
					}
					break;
			}
		}
	}

	public static interface OnLoadingFinishedListener
	{
		void onLoadingFinished(boolean success);
	}

	/**
	 * Base adapter that keeps its own copy of the items; subclasses supply getView.
	 */
	public static abstract class RefreshableViewAdapter extends BaseAdapter
	{

		protected List<NewsItem> mList = new ArrayList<NewsItem>();

		/**
		 * Copies the list, sorts it with NewsItem.MyComparator and reverses that order, so callers
		 * may keep changing their own list afterwards.
		 */
		public void setData(List<NewsItem> list)
		{
			mList.clear();
			for (NewsItem news : list)
			{
				mList.add(news);
			}
			Collections.sort(mList, new NewsItem.MyComparator());
			Collections.reverse(mList);
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the item id.
			return position;
		}
	}

	/**
	 * Refreshes from the network in the background, caches the result, then updates the UI and
	 * listener on the main thread.
	 */
	private class RefreshDataTask extends AsyncTask<Void, Void, Integer>
	{

		static final int SUCCESS = 1;
		static final int FAILED = REFRESH_FAILED;

		@Override
		protected Integer doInBackground(Void... params)
		{
			int result = SUCCESS;
			boolean isRefreshed = refreshData();
			if (isRefreshed)
			{
				// Record update time to timer
				recordRefreshTime(mRefreshTimeKey);

				// Write data into database
				try
				{
					SQLiteDatabase db = DBHelper.getDatabase(mContext);
					for (NewsItem item : mDataList)
					{
						ContentValues cv = new ContentValues();
						LogHelper.i(TAG, "RefreshDataTask "+item.id);
						cv.put("id", item.id);
						cv.put("tips", item.tips);
						cv.put("title", item.title);
						cv.put("link", item.url);
						cv.put("is_banner", "0");
						cv.put("img", item.img);
						cv.put("time", item.publish_time);
						cv.put("game_id", item.game_id);
						cv.put("tag_name_set", item.tag_name_set);
						cv.put("tag_id_set", item.tag_id_set);
						cv.put("sort_set", item.sort_set);

						// CONFLICT_REPLACE overwrites any cached row with the same id, so repeated
						// refreshes do not duplicate rows.
						db.insertWithOnConflict(" `news_list` ", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					}

					if (mBanner != null)
					{
						for (NewsItem item : mBannerDataList)
						{
							ContentValues cv = new ContentValues();

							cv.put("id", item.id);
							cv.put("tips", item.tips);
							cv.put("title", item.title);
							cv.put("img", item.img);
							cv.put("time", item.publish_time);
							cv.put("link", item.url);
							// Banner rows share the table and are told apart by is_banner.
							cv.put("is_banner", "1");
							cv.put("game_id", item.game_id);
							cv.put("tag_name_set", item.tag_name_set);
							cv.put("tag_id_set", item.tag_id_set);
							cv.put("sort_set", item.sort_set);

							db.insertWithOnConflict(" `news_list` ", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
						}
					}
				}
				catch (SQLiteException e)
				{
					// A database error is only logged; the task still reports success.
					e.printStackTrace();
				}
			}
			else
			{
				result = FAILED;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// 刷新切换为普通状态
			switch (mRefreshType)
			{
				// No break here: a real pull schedules PULL_DOWN_COMPLETE in one second and also
				// runs the fake-pull close below.
				case PULL_DOWN_REFRESH:
					LogHelper.d(TAG, "refresh complete");
					mHandler.sendEmptyMessageDelayed(PULL_DOWN_COMPLETE, 1000);
				case FAKE_PULL_DOWN_REFRESH:
					mDataView.fakePullDownRefreshingOver(300);
					break;
				default:
					break;
			}
			switch (result)
			{
				case SUCCESS:
					// Only on success does the adapter get the new list; on failure the earlier
					// adapter contents stay as they were.
					mDataAdapter.setData(mDataList);
					if (mBanner != null)
					{
						updateBanner();
					}
					if (mLoadingListener != null)
					{
						mLoadingListener.onLoadingFinished(true);
					}
					setRefreshDescription();
					break;
				case FAILED:
					// 网络不给力> <
					new GSToast(mContext, "网络不给力> <", Toast.LENGTH_SHORT).show();
					if (mLoadingListener != null)
					{
						mLoadingListener.onLoadingFinished(false);
					}
					break;
				default:
					break;
			}
			// Cleared last so no new refresh can start while this result is still being applied.
			mIsRefreshing = false;
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads the next older page from the network and refreshes the adapter; loaded items are not
	 * written to the database.
	 */
	private class LoadMoreDataTask extends AsyncTask<Void, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean isSucc = loadNewsDataFromNetwork();
			return isSucc;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			if (success)
			{
				mDataAdapter.setData(mDataList);
				// The footer label says "already all" when the page brought nothing older,
				// otherwise "loading", and the footer closes one second later.
				if (mIsMinId)
				{
					mDataView.getLoadingLayoutProxy().setRefreshingLabel(mContext.getResources().getString(R.string.already_all));
				}
				else
				{
					mDataView.getLoadingLayoutProxy().setRefreshingLabel(mContext.getResources().getString(R.string.loading));
				}
				mHandler.sendEmptyMessageDelayed(PULL_UP_COMPLETE, 1000);
			}
			else
			{
				// On failure the footer closes immediately and mDataList keeps whatever was
				// appended before any JSON error.
				mDataView.onRefreshComplete();
				// 网络不给力> <
				new GSToast(mContext, "网络不给力> <", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(success);
		}

	}
}
