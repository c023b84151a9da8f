/*
 * Shows one news item in a web view with a bottom bar for comment, like, collect and share, using
 * the NewsItem passed in the launching intent under "news_item". onStart reads local SQLite tables
 * to learn three things: whether the item is already collected (my_collect, matched by news_id),
 * whether it is already liked (common, keyed by the item url), and the game's name. It then starts
 * the page load and a background fetch of the server like count. Likes are sent to the server by
 * FavourTask and recorded locally, while collecting inserts or deletes a my_collect row. A touch
 * listener on the inner web view treats a fast rightward swipe as back, and back first leaves
 * full-screen video, then web history, and only then the activity.
 */
package com.netease.gameservice.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.ToastNormal;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯详情（无标题）
 * 
 */
@SuppressLint("ClickableViewAccessibility")
public class NewsViewerNoTitleBarActivity extends BaseActivity implements View.OnClickListener,
        GSWebView.ImageClickListener {
	private static final String TAG = "NewsViewerActivity";
	/**
	 * Minimum rightward velocity, in pixels per second after computeCurrentVelocity(1000), that a
	 * swipe needs before it counts as back.
	 */
	private static final int VELOCITYX = 100;
	private static final int VELOCITYY = 800;
	private LinearLayout mBottomLayout;
	private ImageView mShareBtn;
	private ImageView mCollectBtn;
	private ImageView mCommentBtn;
	private ImageView mFavourBtn;
	private RelativeLayout mCommentLayout;
	private RelativeLayout mFavourLayout;
	private RelativeLayout mCollectLayout;
	private RelativeLayout mShareLayout;
	private LoadingWidget mLoadingView;
	private GSWebView mWebView;
	private TextView mCommentNumTv;
	private TextView mFavourNumTv;
	private TextView mCollectTv;
	private TextView mShareTv;

	/**
	 * Item currently shown; onStart skips all reloading when the intent yields this very object
	 * reference again.
	 */
	private NewsItem mNewsItem;
	private String mGameName;
	private int mCommentCount;
	/**
	 * Server like count from GetOtherData, raised by one locally when the user likes.
	 */
	private int mFavourCount;
	/**
	 * These flags are read from the database in onStart and flipped by onCollect and onFavour;
	 * they decide whether the next tap adds, removes or refuses.
	 */
	private boolean mIsCollected;
	private boolean mIsFavoured;

	/**
	 * Created on the first ACTION_DOWN only; after that, DOWN events are not added to it, while
	 * the MOVE and UP events of every gesture are.
	 */
	private VelocityTracker vTracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_viewer_no_titlebar_activity_layout);
		mWebView = (GSWebView) findViewById(R.id.webview);
		mWebView.setImageClickListener(this);
		mWebView.setBackgroundColor(getResources().getColor(R.color.text_background_color));

		mBottomLayout = (LinearLayout) findViewById(R.id.llayout_newsviewer_bottom);
		mShareBtn = (ImageView) findViewById(R.id.btn_newsviewer_share);
		mCollectBtn = (ImageView) findViewById(R.id.btn_newsviewer_collect);
		mCommentBtn = (ImageView) findViewById(R.id.btn_newsviewer_comment);
		mFavourBtn = (ImageView) findViewById(R.id.btn_newsviewer_favour);
		mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);

		mCommentNumTv = (TextView) findViewById(R.id.tv_newsviewer_commnet_num);
		// Count labels stay hidden until a positive count arrives from GetOtherData or the user
		// likes.
		mCommentNumTv.setVisibility(View.GONE);
		mFavourNumTv = (TextView) findViewById(R.id.tv_newsviewer_favour_num);
		mFavourNumTv.setVisibility(View.GONE);

		mCollectTv = (TextView) findViewById(R.id.tv_newsviewer_collect);
		mShareTv = (TextView) findViewById(R.id.tv_newsviewer_share);

		mCommentLayout = (RelativeLayout) findViewById(R.id.rlayout_newsviewer_comment);
		mFavourLayout = (RelativeLayout) findViewById(R.id.rlayout_newsviewer_favour);
		mCollectLayout = (RelativeLayout) findViewById(R.id.rlayout_newsviewer_collect);
		mShareLayout = (RelativeLayout) findViewById(R.id.rlayout_newsviewer_share);
		mCommentLayout.setOnClickListener(this);
		mFavourLayout.setOnClickListener(this);
		mCollectLayout.setOnClickListener(this);
		mShareLayout.setOnClickListener(this);
		// Swipe detection is attached to the wrapped web view, not the GSWebView container.
		mWebView.getWebView().setOnTouchListener(new WebViewOnTouchListener());
	}
	/**
	 * Runs on every start, including a return from another activity, so the early return below
	 * avoids reloading the page and re-querying when the same item is still shown.
	 */
	@Override
	protected void onStart() {
		// 从intent中获取要查看的资讯内容
		Intent intent = getIntent();
		NewsItem item = null;
		try {
			item = (NewsItem) intent.getParcelableExtra("news_item");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reference comparison: only the exact object already held counts as the same item.
		if (mNewsItem != null && item == mNewsItem) {// 与之前显示的资讯相同，直接返回
			super.onStart();
			return;
		} else {
			mNewsItem = item;
		}
		SQLiteDatabase db = DBHelper.getDatabase(this);

		// 判断是否已经收藏
		Cursor cursor = db.query(" `my_collect` ", new String[] { "count(*)" }, "news_id=" + mNewsItem.id, null, null,
		        null, null);
		// count(*) yields one row; a non-zero count means the item is collected, and when it is
		// zero the button background is left as the layout set it.
		if (cursor.moveToFirst()) {
			int num = cursor.getInt(0);

			if (num != 0) {// 已经收藏
				mIsCollected = true;
				mCollectBtn.setBackgroundResource(R.drawable.titlebar_collected_btn_selector);
			} else {
				mIsCollected = false;
			}
		}
		cursor.close();

		// 判断是否赞过
		cursor = db.query("`common`", new String[] { "count(*)" }, "key=?",
		        new String[] { String.valueOf(mNewsItem.url) }, null, null, null);
		if (cursor.moveToFirst()) {
			int num = cursor.getInt(0);
			if (num != 0) {// 赞过
				mIsFavoured = true;
				mFavourBtn.setBackgroundResource(R.drawable.favoured);
			} else {
				mIsFavoured = false;
			}
		}
		cursor.close();

		// 获取游戏名字
		cursor = db.query(" `game_list` ", new String[] { "name" }, "id=?", new String[] { mNewsItem.game_id }, null,
		        null, null);
		// If the game id is not found, mGameName keeps its previous value, which is null on the
		// first load.
		if (cursor.moveToFirst()) {
			mGameName = cursor.getString(0);
		}
		cursor.close();

		// 加载资讯详情
		loadNewsUrl();

		// 获取该资讯对应的评论数和赞数
		new GetOtherData().execute();

		super.onStart();
	}
	
	// 加载资讯内容的url
	private void loadNewsUrl() {
		// 设置进度条
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		mLoadingView.hideStateImage();
		mLoadingView.showLoadingImage();
		mWebView.setVisibility(View.GONE);
		mBottomLayout.setVisibility(View.GONE);
		mWebView.setLoadingListener(new GSWebView.LoadingListener() {

			@Override
			public void onFinishedLoading(boolean succ) {
				mLoadingView.hideLoadingImage();

				if (succ) {
					mLoadingView.setVisibility(View.INVISIBLE);
					mWebView.setVisibility(View.VISIBLE);
					mBottomLayout.setVisibility(View.VISIBLE);
				} else {
					mLoadingView.setText(getResources().getString(R.string.loading_fail));
					mLoadingView.setStateImageResource(R.drawable.loading_fail);
					mLoadingView.showStateImage();

					// On failure, touching the loading widget retries the load; returning true
					// consumes the touch.
					mLoadingView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// 再次尝试加载
								loadNewsUrl();
								break;
							default:
								break;
							}
							return true;
						}
					});
				}
			}

		});
		mWebView.loadUrl(mNewsItem.url);
	}
	@Override
	public void onBackPressed() {

		handleBackEvent();
	}
	/**
	 * Shared by the back key and the swipe gesture: full-screen video is exited first, then web
	 * history is popped, and only when neither applies does the activity close.
	 */
	private void handleBackEvent() {
		if (mWebView.inCustomView()) {
			mWebView.exitFullScreen();
			LogHelper.i(TAG, "exitFullScreen");
		} else if (mWebView.getWebView().canGoBack()) {
			mWebView.getWebView().goBack();
			LogHelper.i(TAG, "goBack");
		} else {
			super.onBackPressed();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlayout_newsviewer_comment:
			onComment();
			break;
		case R.id.rlayout_newsviewer_favour:
			onFavour();
			break;
		case R.id.rlayout_newsviewer_collect:
			onCollect();
			break;
		case R.id.rlayout_newsviewer_share:
			Tools.share(this, mNewsItem);
			break;
		default:
			break;
		}

	}
	/**
	 * Called by GSWebView when an image in the page is tapped; opens it in ImageViewerActivity by
	 * its url.
	 */
	@Override
	public void onImageClick(String imgUrl) {
		Intent intent = new Intent(this, ImageViewerActivity.class);
		intent.putExtra("url", imgUrl);
		startActivity(intent);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Pauses the web view's content along with the activity; onResume resumes it after the
		// activity is back.
		mWebView.getWebView().onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.getWebView().onResume();
	}

	// 评论
	private void onComment() {
		onBackPressed();
	}
	// 赞
	private void onFavour() {
		// UI, count and local row change at once without waiting for FavourTask; nothing reads its
		// result.
		if (!mIsFavoured) {// 还没赞过，则可以赞
			new FavourTask().execute();
			Tools.toast(this, getString(R.string.favour_succ), Toast.LENGTH_SHORT);
			mFavourBtn.setBackgroundResource(R.drawable.favoured);
			mIsFavoured = true;
			// 赞数加一
			mFavourCount += 1;
			mFavourNumTv.setVisibility(View.VISIBLE);
			// Counts above 999 show as "999+", so 1000 gives "999+" and 42 gives "42".
			if (mFavourCount > 999) {
				mFavourNumTv.setText("999+");
			} else {
				mFavourNumTv.setText(mFavourCount + "");
			}
			// 将其插入本地数据库
			SQLiteDatabase db = DBHelper.getDatabase(this);
			ContentValues cv = new ContentValues();
			cv.put("key", mNewsItem.url);

			// CONFLICT_IGNORE leaves an existing row for the same url untouched instead of raising
			// an error.
			db.insertWithOnConflict("`common`", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			db.close();
		} else {
			Tools.toast(this, getString(R.string.favour_again), Toast.LENGTH_SHORT);
		}
	}

	// 收藏
	private void onCollect() {
		// Toggles collection: either inserts a my_collect row holding the item fields and the
		// current time in milliseconds, or deletes the rows with this news_id.
		SQLiteDatabase db = DBHelper.getDatabase(this);
		if (!mIsCollected) {// 还没收藏，则可以收藏
			ContentValues cv = new ContentValues();
			cv.put("news_id", mNewsItem.id);
			cv.put("game", mGameName);
			cv.put("title", mNewsItem.title);
			cv.put("tips", mNewsItem.tips);
			cv.put("news_time", mNewsItem.publish_time);
			cv.put("collect_time", System.currentTimeMillis());
			cv.put("img", mNewsItem.img);
			cv.put("url", mNewsItem.url);
			cv.put("type", 0);
			db.insertWithOnConflict(" `my_collect` ", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

			new ToastNormal(this, "收藏成功", Toast.LENGTH_SHORT).show();
			mCollectBtn.setBackgroundResource(R.drawable.collected);
			mIsCollected = true;
		} else {// 已收藏则删除
			db.delete(" `my_collect` ", "news_id=" + mNewsItem.id, null);
			new ToastNormal(this, "已取消", Toast.LENGTH_SHORT).show();
			mCollectBtn.setBackgroundResource(R.drawable.collect);
			mIsCollected = false;
		}
	}
	/**
	 * Fetches comment and like counts for the item. It returns null when no url is configured,
	 * false when the request or parsing fails, and true once the counts are stored in the fields.
	 */
	class GetOtherData extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			// Only a positive like count is displayed; null and false leave the label hidden.
			if (result != null && result.booleanValue()) {
				if (mFavourCount > 0) {
					mFavourNumTv.setVisibility(View.VISIBLE);
					if (mFavourCount > 999) {
						mFavourNumTv.setText("999+");
					} else {
						mFavourNumTv.setText(mFavourCount + "");
					}
					// Single digits get 5 pixels of horizontal padding on each side, so a label
					// like "7" keeps some width.
					if (mFavourCount < 10) {
						mFavourNumTv.setPadding(5, 0, 5, 0);
					}
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = null;
			String url = AppDataHelper.getInstance(NewsViewerNoTitleBarActivity.this).getString("comment_favour_num_url",
			        null);
			if (url != null) {
				// The configured url is a format string, and the item id fills its placeholder.
				String res = HttpHelper.doGetRequest(String.format(url, mNewsItem.id));
				if (res != null) {
					LogHelper.i(TAG, res);
					try {
						JSONObject jObject = new JSONObject(res);
						int code = jObject.optInt("code");
						if (code == 200) {
							JSONArray jArray = jObject.getJSONArray("data");
							// Only the first element of data is read; an empty array throws
							// JSONException, which yields false.
							jObject = jArray.getJSONObject(0);
							mCommentCount = jObject.optInt("commentCount");
							mFavourCount = jObject.optInt("likeCount");
							result = new Boolean(true);
						} else {
							result = new Boolean(false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						result = new Boolean(false);
					}
				} else {
					result = new Boolean(false);
				}
			}
			return result;
		}
	}

	/**
	 * Reports a like to the server. It returns true only on code 200, and false when the url is
	 * missing, the request returns null, the code differs or the JSON cannot be parsed.
	 */
	class FavourTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = new Boolean(false);
			String url = AppDataHelper.getInstance(NewsViewerNoTitleBarActivity.this).getString("comment_favour_url", null);
			if (url == null) {// url地址还未获取到，返回false
				return result;
			}
			String sid = AppDataHelper.getInstance(NewsViewerNoTitleBarActivity.this).getString("sid", null);
			// The format string takes the id first and the sid second; a missing sid is formatted
			// as the text "null".
			String res = HttpHelper.doGetRequest(String.format(url, mNewsItem.id, sid));
			if (res == null) {// 网络问题，返回false
				return result;
			}

			try {
				JSONObject jObject = new JSONObject(res);
				int code = jObject.optInt("code");
				if (code == 200) {
					result = new Boolean(true);
				} else {
					result = new Boolean(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Records each gesture's start and end in raw screen coordinates, plus the tracker velocity,
	 * to recognise a back swipe; otherwise it returns false so the web view still scrolls and
	 * handles taps.
	 */
	class WebViewOnTouchListener implements View.OnTouchListener {
		private float x1;
		private float y1;
		private float x2;
		private float y2;
		@SuppressLint("Recycle")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (vTracker == null) {
					vTracker = VelocityTracker.obtain();
					vTracker.addMovement(event);
				}
				x1 = event.getRawX();
				y1 = event.getRawY();
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				LogHelper.i(TAG, "ACTION_MOVE");
				if (vTracker != null)
					vTracker.addMovement(event);
				break;
			}
			case MotionEvent.ACTION_UP: {
				LogHelper.i(TAG, "ACTION_UP");
				int velocityX = 0;
				int velocityY = 0;
				// The end point stays 0 without a tracker, making distX zero or negative so no
				// back is triggered.
				x2 = 0;
				y2 = 0;
				if (vTracker != null) {
					vTracker.addMovement(event);
					// A unit of 1000 gives velocities in pixels per second.
					vTracker.computeCurrentVelocity(1000);//计算速度
					velocityX = (int) vTracker.getXVelocity();
					velocityY = (int) vTracker.getYVelocity();
					x2 = event.getRawX();
					y2 = event.getRawY();
				}
				float distX = x2 - x1;
				float distY = y2 - y1;
				// Positive only when the rightward distance exceeds the vertical distance; for
				// example, distX 300 and distY -120 give 180.
				float xyDiff = distX - Math.abs(distY);
				float screenWidth = getScreenWidth();
				// 向右快速滑动超过屏幕宽度的六分之一时视为返回
				if ((velocityX > VELOCITYX) && (xyDiff > 0) && (distX > (screenWidth/6))) {
					handleBackEvent();
					result = true;
				}
				break;
			}
			}
			return result;
		}
	}
	
	public void hideBottom(){
		mBottomLayout.setVisibility(View.GONE);
	}
	
	public void showBottom(){
		mBottomLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * Width of the window's decor view in pixels, used as the screen width for the swipe
	 * threshold.
	 */
	private float getScreenWidth(){
        getResources().getDisplayMetrics();
        int width = getWindow().getDecorView().getWidth();
		return width;
	}
}
