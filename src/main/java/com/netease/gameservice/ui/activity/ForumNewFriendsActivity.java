/*
 * Shows the forum's friend notices in a pull-to-refresh list, fetched page by page from the forum
 * host. onCreate builds the views and adapter, then getFav shows the loading widget and starts
 * RefreshTask, which calls getPmlist off the UI thread to replace mPostList with page 1. Pulling
 * up runs LoadMoreTask, whose loadMoreFav appends the next page to the same mPostList. Each task
 * copies mPostList into PostsAdapter on the UI thread. mIsFirst marks a load started by getFav, so
 * only those loads drive the full-screen loading, empty and failure states, and tapping a row
 * opens ForumUserDetailActivity for that user.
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
import com.netease.gameservice.model.ForumMessageItem;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumNewFriendsActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private static final String TAG = "ForumNewFriendsActivity";
	private ImageLoader mImageLoader;
	private PostsAdapter mAdapter;
	private PullToRefreshListView mListView;
	private LoadingWidget mLoadingView;
	/**
	 * Page count reported by the server. It starts at Integer.MAX_VALUE so load-more stays allowed
	 * until a refresh reads "maxpage".
	 */
	private int mMaxPage;
	/**
	 * Last page merged into the adapter. A successful refresh resets it to 1 and a successful
	 * load-more adds 1.
	 */
	private int mPageIndex;
	private LinearLayout mContentLayout;
	/**
	 * Filled by the background tasks; the adapter only sees it through setListData.
	 */
	private List<ForumMessageItem> mPostList;
	/**
	 * Largest numeric pmid on the latest page 1, or Integer.MIN_VALUE if no pmid parses.
	 */
	private int mMaxId;
	/**
	 * mMaxId from the previous refresh that changed it (0 at start); when the two match, the
	 * refresh reports no news.
	 */
	private int mPreMaxId;
	/**
	 * True from getFav until a refresh succeeds; a failed refresh leaves it set so the retry
	 * screen stays in charge.
	 */
	private boolean mIsFirst;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_new_friends_layout);
		LinearLayout backBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.titlebar_title);
		titleTv.setText(getResources().getString(R.string.forum_new_friend));
		// initView must run first because initData sets the adapter on mListView, and getFav needs
		// mLoadingView from initView.
		initView();
		initData();
		getFav();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			this.onBackPressed();
			break;
		}

	}

	private void initData() {
		RequestQueue requestQueue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
		mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(this));
		mAdapter = new PostsAdapter();
		mListView.setAdapter(mAdapter);
		mPostList = new ArrayList<ForumMessageItem>();
		mPageIndex = 1;
		// Unknown page count until the first refresh, so loadMoreFav's "mMaxPage != mPageIndex"
		// test cannot block paging early.
		mMaxPage = Integer.MAX_VALUE;

	}

	private void initView() {
		mListView = (PullToRefreshListView) this.findViewById(R.id.lv_forum_my_new_friends_list);
		mListView.getRefreshableView().setDividerHeight(1);
		initPullToRefresh();
		mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
		mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_new_friends_content);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ForumNewFriendsActivity.this, ForumUserDetailActivity.class);
				intent.putExtra("type", 2);
				// the pull-to-refresh header occupies position 0
				int realPostion = position - 1;
				// If the index falls outside the list, the detail screen still opens but without
				// uid or username extras.
				if ((realPostion >= 0) && (realPostion < mPostList.size())) {
					intent.putExtra("uid", mPostList.get(realPostion).uid);
					intent.putExtra("username", mPostList.get(realPostion).username);
				}
				startActivity(intent);

			}
		});
	}

	private void initPullToRefresh() {
		// BOTH enables pull-down for refresh and pull-up for load more; the (true, false) proxy
		// labels the header, (false, true) the footer.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(this);
		mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
		mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
				getResources().getString(R.string.release_to_refresh));

		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
		mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				getResources().getString(R.string.release_to_load));
	}

	/**
	 * Also used as the retry action from the failure screen; hiding the content keeps the list out
	 * of view until the first result arrives.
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

	class PostsAdapter extends BaseAdapter {
		private List<ForumMessageItem> mList;

		public PostsAdapter() {
			mList = new ArrayList<ForumMessageItem>();
		}

		/**
		 * Copies the elements, so later changes to mPostList show only after the next call.
		 */
		public void setListData(List<ForumMessageItem> data) {
			mList.clear();
			for (ForumMessageItem item : data) {
				mList.add(item);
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
			// Every row reports id 0; the click handler works from the position instead.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHodler viewHodler = null;
			// Inflates only when there is no recycled row; recycled rows carry their ViewHodler in
			// the tag, saving repeated findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(ForumNewFriendsActivity.this).inflate(
						R.layout.forum_new_friend_item, parent, false);
				viewHodler = new ViewHodler();
				viewHodler.avatarIv = (ImageView) convertView.findViewById(R.id.iv_new_friend_avatar);
				viewHodler.contenTv = (TextView) convertView.findViewById(R.id.tv_new_friend_author);
				viewHodler.hintTv = (TextView) convertView.findViewById(R.id.tv_new_friend_hint);
				convertView.setTag(viewHodler);
			} else {
				viewHodler = (ViewHodler) convertView.getTag();
			}
			ForumMessageItem post = mList.get(position);
			// Only URLs accepted by Commons.verifyURL are loaded; anything else shows the default
			// avatar.
			if (Commons.verifyURL(post.avatar_uc)) {
				ForumHelper.setImageWithUrl(ForumNewFriendsActivity.this, viewHodler.avatarIv, post.avatar_uc,
						R.drawable.noavatar_middle);
			} else {
				viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
			}
			viewHodler.contenTv.setText(post.username);
			return convertView;
		}

		class ViewHodler {
			public ImageView avatarIv;
			public TextView contenTv;
			public TextView hintTv;
		}
	}

	/**
	 * Always fetches page 1. It returns false when there is no response or when the JSON fails
	 * before a code is read; a JSON error after a 200 code still returns true.
	 */
	private boolean getPmlist() {
		boolean isSuccessful = true;
		String url = ForumHelper.getHostUrl(this);
		url += "request_name=notice&filter=friend&page=1";
		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
		int code = 0;
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject res = jsonObj.getJSONObject("result");
				// "maxpage" is read before the result code, so a missing field throws while code
				// is still 0 and the refresh counts as failed.
				mMaxPage = jsonObj.getInt("maxpage");
				code = res.getInt("code");
				if (200 == code) {
					JSONArray threadlist = jsonObj.getJSONArray("pmlist");
					mPostList.clear();
					// Reset before scanning. For example, pmids "12", "15" and "9" leave mMaxId at
					// 15, and a pmid that is not a number is skipped by the empty catch.
					mMaxId = Integer.MIN_VALUE;
					for (int i = 0; i < threadlist.length(); i++) {
						ForumMessageItem post = new ForumMessageItem(threadlist.getJSONObject(i));
						mPostList.add(post);
						try {
							int pmid = Integer.parseInt(post.pmid);
							if (pmid > mMaxId) {
								mMaxId = pmid;
							}
						} catch (Exception e) {
						}
					}

				}
			} catch (JSONException e) {
				if (code != 200) {
					e.printStackTrace();
					isSuccessful = false;
				}
			}
		} else {
			isSuccessful = false;
		}
		return isSuccessful;
	}

	private boolean loadMoreFav() {
		boolean isSuccessful = false;
		// Once mMaxPage equals mPageIndex, no request is made and the method returns false.
		if (mMaxPage != mPageIndex) {
			String url = ForumHelper.getHostUrl(this);
			url += "request_name=notice&filter=friend&page=%d";
			// Asks for the page after the last merged one, e.g. mPageIndex 1 gives page=2;
			// mPageIndex itself is advanced in onPostExecute.
			url = String.format(url, mPageIndex + 1);
			String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
			int code = 0;
			if (jsonString != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonString);
					JSONObject res = jsonObj.getJSONObject("result");
					code = res.getInt("code");
					if (200 == code) {
						JSONArray threadlist = jsonObj.getJSONArray("pmlist");
						for (int i = 0; i < threadlist.length(); i++) {
							ForumMessageItem post = new ForumMessageItem(threadlist.getJSONObject(i));
							mPostList.add(post);
						}
					}

					// Any response that parses counts as success, even with a non-200 code, in
					// which case nothing is appended.
					isSuccessful = true;
				} catch (JSONException e) {
					if (code == 200) {
						isSuccessful = true;
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		return isSuccessful;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		new RefreshTask().execute();

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new LoadMoreTask().execute();
	}

	private class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			// On the last page the footer shows the "all loaded" label for one second before
			// closing, so the user can read it.
			if (mMaxPage == mPageIndex) {
				mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
						getResources().getString(R.string.already_all));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.onRefreshComplete();
					}
				}, 1000);
			} else {
				mListView.onRefreshComplete();

				// Restores the loading label, in case an earlier last-page pass replaced it.
				mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.loading));
				if (result != null && result) {
					// The page advances only on success, so a failed attempt asks for the same
					// page again next time.
					mPageIndex = mPageIndex + 1;
					mAdapter.setListData(mPostList);
				}
				super.onPostExecute(result);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return loadMoreFav();
		}
	}

	private class RefreshTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		@SuppressLint("ClickableViewAccessibility")
		protected void onPostExecute(Boolean result) {

			if (result != null && result) {
				mPageIndex = 1;
				// An empty result does not reach the adapter, so rows already shown stay in place.
				if (mPostList.size() != 0) {
					mAdapter.setListData(mPostList);
				}
				// Only a getFav-started load swaps the loading widget for either the empty-state
				// message or the list.
				if (mIsFirst) {
					mLoadingView.hideLoadingImage();
					if (mPostList.size() == 0) {
						mLoadingView.showStateImage();
						mLoadingView.setStateImageResource(R.drawable.loading_no_data);
						mLoadingView.setText(getResources().getString(R.string.forum_no_new_friend));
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
				mLoadingView.setText(getResources().getString(R.string.loading_fail));
				// The failure screen retries on the first touch-down by calling getFav again;
				// returning true consumes every touch on it.
				mLoadingView.setOnTouchListener(new android.view.View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent motionEvent) {
						switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN:
							getFav();
							break;
						case MotionEvent.ACTION_MOVE:
							break;
						case MotionEvent.ACTION_UP:
							break;
						}
						return true;
					}
				});
			}

			// An unchanged highest pmid, such as 15 both times, or a failed fetch that leaves
			// mMaxId as it was, shows "already newest" for one second before the header closes.
			if (mMaxId == mPreMaxId) {
				mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
						getResources().getString(R.string.already_newest));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.onRefreshComplete();
					}
				}, 1000);
			} else {
				// Recording the new highest id makes the next refresh with the same data report
				// "already newest".
				mPreMaxId = mMaxId;
				mListView.onRefreshComplete();
			}

			super.onPostExecute(result);

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Resets the header label to "refreshing", undoing the "already newest" text a
			// previous refresh may have left.
			mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
					getResources().getString(R.string.refreshing));
			return getPmlist();
		}

	}

}
