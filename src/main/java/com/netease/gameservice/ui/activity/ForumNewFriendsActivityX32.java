/*
 * Shows a paged list of new forum friends fetched over HTTP, with pull-down reloading the first
 * page and pull-up appending the next one. onCreate builds the views, prepares the adapter and
 * then starts a RefreshTask. Each task runs getPmlist or loadMoreFav in the background, and both
 * of those fill the shared mPostList. The task's onPostExecute then copies that list into the
 * adapter and ends the refresh animation. The fields mPageIndex, mMaxPage, mMaxId and mPreMaxId
 * carry paging and "already newest" state between tasks, and tapping a row opens a user detail
 * screen for that row's author.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumMessageItemX32;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumNewFriendsActivityX32 extends BaseActivity implements
View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

	private final static String TAG = "ForumNewFriendsActivityX32";
	private PullToRefreshListView mListView;
	private PostsAdapter mAdapter;
	private ImageLoader mImageLoader;
	private List<ForumMessageItemX32> mPostList;
	/**
	 * Last page that has been loaded and shown. It is reset to 1 after each successful refresh and
	 * advanced only in LoadMoreTask.onPostExecute.
	 */
	private int mPageIndex;
	/**
	 * Page count computed from the server's count and perpage values, and compared with mPageIndex
	 * to decide whether another page can be requested.
	 */
	private int mMaxPage;
	/**
	 * True while the full-screen loading widget stands in for the list, so the next RefreshTask
	 * result decides whether content, an empty state or a failure state replaces it.
	 */
	private boolean mIsFirst;
	private LoadingWidget mLoadingView;
	private LinearLayout mContentLayout;
	/**
	 * Highest numeric post id seen so far. It only grows and is never reset.
	 */
	private int mMaxId;
	/**
	 * The value mMaxId had after the previous refresh that found a new id, used to tell whether a
	 * pull-down brought anything newer.
	 */
	private int mPreMaxId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_new_friends_layout);
		LinearLayout backBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.titlebar_title);
		titleTv.setText(getResources().getString(R.string.forum_new_friend));
		// initView must run before initData, because initData sets the adapter on mListView, which
		// initView looks up.
		initView();
		initData();
		// Runs last because the task it starts uses mLoadingView, mPostList and mAdapter, all set
		// by the two calls above.
		getFav();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private void initData() {
		RequestQueue volleyRequestQueue = ((GameServiceApplication) getApplicationContext())
				.getVolleyRequestQueue();
		mImageLoader = new ImageLoader(volleyRequestQueue,
				ImageLruCache.getInstance(this));
		mAdapter = new PostsAdapter();
		mListView.setAdapter(mAdapter);
		mPostList = new ArrayList<ForumMessageItemX32>();
		mPageIndex = 1;
		// Starting at Integer.MAX_VALUE makes the mMaxPage != mPageIndex check in loadMoreFav pass
		// until a response sets the real page count.
		mMaxPage = Integer.MAX_VALUE;
	}

	private void initView() {
		mListView = (PullToRefreshListView) findViewById(R.id.lv_forum_my_new_friends_list);
		mListView.getRefreshableView().setDividerHeight(1);
		initPullToRefresh();
		mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
		mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_new_friends_content);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent intent = new Intent(ForumNewFriendsActivityX32.this,
						ForumUserDetailActivityX32.class);
				// The type extra is always sent, but uid, username and avatarurl are added only
				// when the adjusted position falls inside mPostList; otherwise the detail screen
				// starts without them.
				intent.putExtra("type", 2);
				// skip the pull-to-refresh header row
				--position;
				if (position >= 0 && position < mPostList.size()) {
					intent.putExtra("uid", mPostList.get(position).authorid);
					intent.putExtra("username", mPostList.get(position).author);
					intent.putExtra("avatarurl",
							mPostList.get(position).avatarurl);
				}
				startActivity(intent);
			}
		});
	}

	private void initPullToRefresh() {
		// BOTH enables the pull-down gesture, which calls onPullDownToRefresh, and the pull-up
		// gesture, which calls onPullUpToRefresh, both on this activity.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(this);
		// 设置下拉刷新文本
		mListView
				.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel(
						getResources().getString(R.string.refreshing));

		mListView.getLoadingLayoutProxy(true, false).setPullLabel(
				getResources().getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
				getResources().getString(R.string.release_to_refresh));

		// 设置上拉刷新文本
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				getResources().getString(R.string.loading));

		mListView.getLoadingLayoutProxy(false, true).setPullLabel(
				getResources().getString(R.string.pull_to_load));
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				getResources().getString(R.string.release_to_load));

	}

	/**
	 * Puts the screen back into first-load state and starts a refresh. It also serves as the retry
	 * action from the failure state set in RefreshTask.
	 */
	private void getFav() {
		mIsFirst = true;
		mLoadingView.showLoadingImage();
		mLoadingView.hideStateImage();
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		mContentLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		new RefreshTask().execute();
	}

	/**
	 * Runs on the RefreshTask background thread and always fetches page 1. It returns false when
	 * the HTTP helper gives null or the JSON lacks the expected keys.
	 */
	private boolean getPmlist() {
		boolean success = true;
		String url = ForumUrlHelperX32.newFriendUrl(this, 1);
		String str = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null,
				0);
		if (str == null) {
			success = false;
		} else {
			LogHelper.i(TAG, str);
			JSONObject j;
			try {
				j = new JSONObject(str);

				j = j.getJSONObject("Variables");
				int count = j.getInt("count");
				int perpage = j.getInt("perpage");
				if (perpage != 0) {
					// Example: count 45 and perpage 20 give 45 / 20 + 1 = 3. A perpage of 0 leaves
					// mMaxPage unchanged instead of dividing by zero.
					mMaxPage = count / perpage + 1;
				}
				JSONArray jArr = j.getJSONArray("list");

				// The list is cleared only when the response has entries, so an empty reply keeps
				// the rows already loaded.
				if (jArr.length() > 0) {
					mPostList.clear();
				}
				for (int i = 0; i < jArr.length(); i++) {
					ForumMessageItemX32 post = new ForumMessageItemX32(
							jArr.getJSONObject(i));
					post.avatarurl = ForumUrlHelperX32.makeAvatarUrl(this,
							post.authorid);
					mPostList.add(post);
					try {
						int id = Integer.parseInt(post.id);
						if (mMaxId < id) {
							mMaxId = id;
						}
					} catch (NumberFormatException e) {
						// non-numeric ids do not count towards the newest id
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			}

		}
		return success;
	}

	/**
	 * Fetches page mPageIndex + 1 and appends it to mPostList without touching mPageIndex. It
	 * returns false without any request once mMaxPage equals mPageIndex.
	 */
	private boolean loadMoreFav() {
		boolean success = false;
		if (mMaxPage != mPageIndex) {
			String url = ForumUrlHelperX32.newFriendUrl(this, mPageIndex + 1);
			String str = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null,
					0);
			if (str != null) {
				try {
					JSONObject j = new JSONObject(str);
					j = j.getJSONObject("Variables");

					int count = j.getInt("count");
					int perpage = j.getInt("perpage");
					if (perpage != 0) {
						mMaxPage = count / perpage + 1;
					}
					JSONArray jArr = j.getJSONArray("list");
					for (int i = 0; i < jArr.length(); i++) {
						ForumMessageItemX32 post = new ForumMessageItemX32(
								jArr.getJSONObject(i));
						post.avatarurl = ForumUrlHelperX32.makeAvatarUrl(this,
								post.authorid);
						mPostList.add(post);
					}
					success = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		new RefreshTask().execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new LoadMoreTask().execute();
	}

	class PostsAdapter extends BaseAdapter {
		private List<ForumMessageItemX32> mList = new ArrayList<ForumMessageItemX32>();

		/**
		 * Copies the entries into the adapter's own list, so later changes to mPostList show only
		 * after the next call.
		 */
		public void setListData(List<ForumMessageItemX32> list) {
			mList.clear();
			for (ForumMessageItemX32 post : list) {
				mList.add(post);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so callers cannot tell rows apart by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHodler;
			if (convertView == null) {
				convertView = LayoutInflater.from(
						ForumNewFriendsActivityX32.this).inflate(
								R.layout.forum_new_friend_item, parent, false);
				viewHodler = new ViewHolder();
				viewHodler.avatarIv = (ImageView) convertView
						.findViewById(R.id.iv_new_friend_avatar);
				viewHodler.contenTv = (TextView) convertView
						.findViewById(R.id.tv_new_friend_author);
				viewHodler.hintTv = (TextView) convertView
						.findViewById(R.id.tv_new_friend_hint);
				convertView.setTag(viewHodler);
			} else {
				viewHodler = (ViewHolder) convertView.getTag();
			}
			final ForumMessageItemX32 post = mList.get(position);
			// A valid URL is loaded through Volley with noavatar_middle as both the loading and
			// error image. Otherwise the placeholder is set directly, which also clears an avatar
			// left on a recycled view.
			if (Commons.verifyURL(post.avatarurl)) {
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						viewHodler.avatarIv, R.drawable.noavatar_middle,
						R.drawable.noavatar_middle);
				mImageLoader.get(post.avatarurl, listener);
			} else {
				viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
			}
			viewHodler.contenTv.setText(post.author);
			return convertView;
		}

		class ViewHolder {
			public ImageView avatarIv;
			public TextView contenTv;
			public TextView hintTv;
		}

	}

	private class RefreshTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		@SuppressLint("ClickableViewAccessibility")
		protected void onPostExecute(Boolean result) {
			// A successful reload replaces page 1, so paging starts over from 1. The adapter is
			// updated only when rows exist, matching getPmlist keeping old rows on an empty reply.
			if (result != null && result) {
				mPageIndex = 1;
				if (mPostList.size() != 0) {
					mAdapter.setListData(mPostList);
				}

				if (mIsFirst) {
					mLoadingView.hideLoadingImage();
					if (mPostList.size() == 0) {
						mLoadingView.showStateImage();
						mLoadingView
						.setStateImageResource(R.drawable.loading_no_data);
						mLoadingView.setText(getResources().getString(
								R.string.forum_no_new_friend));
					} else {
						mLoadingView.setVisibility(View.GONE);
						mContentLayout.setVisibility(View.VISIBLE);
					}
					mIsFirst = false;
				}
			} else if (mIsFirst) {
				mLoadingView.hideLoadingImage();
				mLoadingView.showStateImage();
				mLoadingView.setStateImageResource(R.drawable.loading_fail);
				mLoadingView.setText(getResources().getString(
						R.string.loading_fail));
				mLoadingView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							getFav();
							break;
						}
						default:
							break;
						}
						return true;
					}
				});
			}
			// When no higher id arrived since the last refresh, the header shows the "already
			// newest" label for one second before closing. Otherwise the new maximum is remembered
			// and the header closes at once.
			if (mMaxId == mPreMaxId) {
				mListView
				.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel(
						getResources().getString(R.string.already_newest));
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mListView.onRefreshComplete();
					}
				}, 1000);
			} else {
				mPreMaxId = mMaxId;
				mListView.onRefreshComplete();
			}

			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Restores the normal refreshing label, since a previous refresh may have left it on
			// the "already newest" text.
			mListView
			.getLoadingLayoutProxy(true, false)
			.setRefreshingLabel(
					getResources().getString(R.string.refreshing));
			return getPmlist();
		}
	}

	private class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return loadMoreFav();
		}

		protected void onPostExecute(Boolean result) {
			// Example: with mMaxPage 3 and mPageIndex 2, a pull fetches page 3 and advances
			// mPageIndex to 3. The next pull makes no request, takes this branch and shows
			// "already all" for one second.
			if (mMaxPage == mPageIndex) {
				mListView
				.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel(
						getResources().getString(R.string.already_all));

				new Handler().postDelayed(new Runnable() {
					public void run() {
						mListView.onRefreshComplete();
					};
				}, 1000);
			} else {
				mListView.onRefreshComplete();
				// 更新显示加载时的文本
				mListView.getLoadingLayoutProxy().setRefreshingLabel(
						getResources().getString(R.string.loading));

				// mPageIndex is advanced only on success, so a failed request retries the same
				// page on the next pull.
				if (result != null && result) {
					mPageIndex++;
					mAdapter.setListData(mPostList);
				}
				super.onPostExecute(result);
			}
		}
	}
}
