/*
 * Shows one forum section's thread list, with a slide-down menu for switching sections. Each
 * onStart fetches the section list in GetForumData, fills the parallel mFids/mNames arrays and
 * attaches the menu adapter; on the first success it picks mFid from mMenuIndex and calls getPost.
 * RefreshThreadTask reloads page 1 into mPostList, LoadThreadTask appends the next page, and both
 * push the list into ForumSectionListViewAdapter on the UI thread. The tasks and listeners share
 * mIsFirst, mPageIndex, mMaxPage and mShowMenu, and after a failed load the LoadingWidget becomes
 * a tap-to-retry view.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumInfo;
import com.netease.gameservice.model.ForumPost;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumSectionActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemClickListener {

	private static String TAG = "ForumSectionActivity";
	private TextView mTitleTv;
	private RoundedImageView mSwitchBtn;
	private LoadingWidget mLoadingView;
	private PullToRefreshListView mListView;
	private ForumSectionListViewAdapter mAdapter;

	/**
	 * Section id used in every thread request; stays 0 until a section is picked from mMenuIndex
	 * or the menu.
	 */
	private int mFid;
	/**
	 * Threads loaded so far: replaced by a refresh, extended by load-more, and written from
	 * background threads.
	 */
	private List<ForumPost> mPostList;
	/**
	 * Last page merged into mPostList; reset to 1 by a refresh.
	 */
	private int mPageIndex;
	/**
	 * True while a load started by getPost is pending, so its result drives the full-screen
	 * LoadingWidget.
	 */
	private boolean mIsFirst;
	/**
	 * Page count from the last refresh; Integer.MAX_VALUE until then, so load-more isn't blocked
	 * by it.
	 */
	private int mMaxPage;
	private List<ForumInfo> mInfoList;

	/**
	 * Parallel arrays indexed like the menu rows, with mFids[i] the fid of mNames[i]; null until
	 * GetForumData first succeeds.
	 */
	private int mFids[];
	private String mNames[];
	private MenuListViewAdapter mMenuAdapter;
	private ListView mMenuView;
	/**
	 * True once the menu has slid open; it flips only when an animation ends.
	 */
	private boolean mShowMenu;
	private int mMenuIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_section_layout);
		mTitleTv = (TextView) findViewById(R.id.titlebar_title);
		mTitleTv.setText(getIntent().getStringExtra("name"));
		((LinearLayout) findViewById(R.id.titlebar_back_btn))
				.setOnClickListener(this);
		mSwitchBtn = (RoundedImageView) findViewById(R.id.titlebar_btn_3);
		mSwitchBtn.setVisibility(View.VISIBLE);
		mSwitchBtn.setImageResource(R.drawable.more);
		mSwitchBtn.setOnClickListener(this);

		// The highlighted menu row comes from the "index" extra, defaulting to 0. mFid is set
		// from that row when the section list first loads.
		mMenuIndex = getIntent().getIntExtra("index", 0);
		mPostList = new ArrayList<ForumPost>();
		mPageIndex = 1;
		mMaxPage = Integer.MAX_VALUE;
		mInfoList = new ArrayList<ForumInfo>();
		mLoadingView = (LoadingWidget) findViewById(R.id.section_loading_view);
		mAdapter = new ForumSectionListViewAdapter();
		mListView = (PullToRefreshListView) findViewById(R.id.lv_post_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(this);
		mListView.getRefreshableView().setDivider(
				new ColorDrawable(getResources().getColor(
						R.color.news_item_divider_color)));
		mListView.getRefreshableView().setDividerHeight(1);
		mListView.setOnItemClickListener(this);
		mMenuView = (ListView) findViewById(R.id.lv_menu_list);
		mShowMenu = false;
		mMenuAdapter = new MenuListViewAdapter();
		mMenuView.setOnItemClickListener(this);
		// Any touch on the thread list closes an open menu.
		mListView.getRefreshableView().setOnTouchListener(
				new HideMenuTouchListener());

		initPullToRefresh();
	}

	@Override
	protected void onStart() {
		// Runs on every start, so returning from a thread detail refetches the section list; posts
		// reload only while mFid is still 0.
		getForumInfo();
		super.onStart();
	}

	private void initPullToRefresh() {
		// Mode BOTH allows pull-down refresh and pull-up load-more. The (true, false) proxy labels
		// the header and the (false, true) proxy labels the footer.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(this);
		mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				getResources().getString(R.string.refreshing));
		mListView.getLoadingLayoutProxy(true, false).setPullLabel(
				getResources().getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
				getResources().getString(R.string.release_to_refresh));
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				getResources().getString(R.string.loading));
		mListView.getLoadingLayoutProxy(false, true).setPullLabel(
				getResources().getString(R.string.pull_to_load));
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				getResources().getString(R.string.release_to_load));
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.titlebar_btn_3:
			menuSlide(mMenuView);
			break;
		default:
			break;
		}
	}

	/**
	 * Full-screen load of page 1: sets mIsFirst and hides the list behind the loading view, and
	 * RefreshThreadTask restores it.
	 */
	private void getPost() {
		mIsFirst = true;
		mLoadingView.showLoadingImage();
		mLoadingView.hideStateImage();
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		mListView.setVisibility(View.INVISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
		new RefreshThreadTask().execute();
	}

	/**
	 * Runs on a background thread. Any parsed response counts as success: code 200 replaces
	 * mPostList and resets mPageIndex to 1, while other codes leave the list alone. A parse error
	 * after code reads 200 still returns true with whatever was parsed. A null response or an
	 * error before the code is read returns false.
	 */
	private boolean getThreadlist() {
		boolean success = true;
		String url = "http://forum.example/mobile.php?request_name=forumdisplay&fid=%d&page=1";
		String jsonString = HttpHelper.doHttpGet(String.format(url, mFid));
		int code = 0;
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject res = jsonObj.getJSONObject("result");
				// maxpage is read before the result code, so it updates even when the code isn't
				// 200.
				mMaxPage = jsonObj.getInt("maxpage");
				code = res.getInt("code");
				if (200 == code) {
					JSONArray threadlist = jsonObj.getJSONArray("threadlist");
					mPostList.clear();
					mPageIndex = 1;
					for (int i = 0; i < threadlist.length(); i++) {
						ForumPost post = new ForumPost(
								threadlist.getJSONObject(i));
						mPostList.add(post);
					}
				}
			} catch (JSONException e) {
				if (code != 200) {
					e.printStackTrace();
					success = false;
				}
			}
		} else {
			success = false;
		}

		return success;
	}

	private class RefreshThreadTask extends AsyncTask<Void, Void, Boolean> {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		protected void onPostExecute(Boolean result) {
			// mPostList is pushed only when non-empty, so an empty refresh keeps the rows already
			// shown.
			if (result) {
				if (mPostList.size() != 0) {
					mAdapter.setListData(mPostList);
				}
				// Only a getPost load touches the loading view; a pull-down refresh just ends the
				// pull animation below.
				if (mIsFirst) {
					mLoadingView.hideLoadingImage();
					if (mPostList.size() == 0) {
						mLoadingView.showStateImage();
						mLoadingView
								.setStateImageResource(R.drawable.loading_no_data);
						mLoadingView.setText(getResources().getString(
								R.string.loading_nodata));
					} else {
						mLoadingView.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
					mIsFirst = false;
				}
			} else {
				if (mIsFirst) {
					mLoadingView.hideLoadingImage();
					mLoadingView.showStateImage();
					mLoadingView
							.setStateImageResource(R.drawable.loading_fail);
					mLoadingView.setText(getResources().getString(
							R.string.loading_fail));
					// A failed first load turns the loading view into a retry button, and a press
					// calls getPost again.
					mLoadingView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								getPost();
								break;

							default:
								break;
							}
							return true;
						}
					});
				}
			}

			// Called on every outcome so the pull header or footer stops spinning.
			mListView.onRefreshComplete();
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Short pause before the request; an interrupt is logged and the fetch still runs.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return getThreadlist();
		}

	}

	/**
	 * Fetches page mPageIndex + 1 and appends it. Stops once mPageIndex equals mMaxPage: with
	 * maxpage 3 and pages 2 and 3 loaded, mPageIndex is 3, so no request is made and the method
	 * returns false. Any parsed response advances mPageIndex, even a non-200 code that adds no
	 * threads.
	 */
	private boolean loadMoreThread() {
		boolean success = false;
		if (mMaxPage != mPageIndex) {
			String url = "http://forum.example/mobile.php?request_name=forumdisplay&fid=%d&page=%d";
			String jsonString = HttpHelper.doHttpGet(String.format(url, mFid, mPageIndex + 1));
			int code = 0;
			if (jsonString != null) {
				LogHelper.i(TAG, jsonString);
				try {
					JSONObject jsonObj = new JSONObject(jsonString);
					code = jsonObj.getJSONObject("result").getInt("code");
					if (200 == code) {
						JSONArray threadlist = jsonObj
								.getJSONArray("threadlist");
						for (int i = 0; i < threadlist.length(); i++) {
							ForumPost post = new ForumPost(
									threadlist.getJSONObject(i));
							mPostList.add(post);
						}
					}
					mPageIndex++;
					success = true;
				} catch (JSONException e) {
					// A parse error after a 200 code counts as success without advancing
					// mPageIndex, so the next pull requests the same page.
					if (code == 200) {
						success = true;
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		return success;
	}

	private class LoadThreadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result) {
				// The adapter receives a fresh copy of the whole list, appended page included.
				mAdapter.setListData(mPostList);
			}
			mListView.onRefreshComplete();
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return loadMoreThread();
		}

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// mIsFirst isn't set here, so the loading screen stays as it is and only the pull header
		// reports progress.
		new RefreshThreadTask().execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new LoadThreadTask().execute();
	}

	/**
	 * Toggles the menu by sliding it vertically by its own height over 500 ms. fillAfter keeps the
	 * end position. An opening menu is raised at animation start so it draws above the list. When
	 * closing, onAnimationEnd also hides the menu and brings the thread list forward.
	 */
	public void menuSlide(final View view) {

		view.setVisibility(View.VISIBLE);
		// 获取menuList的高度
		int slideDistance = mMenuView.getHeight();
		Animation animation;
		if (mShowMenu) {
			// menuList已打开，因此，关闭
			animation = new TranslateAnimation(0.0f, 0.0f, 0.0f,
					-slideDistance);
		} else {
			// menuList已关闭，因此，打开
			animation = new TranslateAnimation(0.0f, 0.0f, -slideDistance, 0.0f);
		}
		animation.setFillAfter(true);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (!mShowMenu) {
					view.bringToFront();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mShowMenu) {
					mListView.bringToFront();
					view.setVisibility(View.GONE);
				}
				// mShowMenu flips only here, so a toggle during an animation still sees the old
				// state.
				mShowMenu = !mShowMenu;
			}
		});
		view.startAnimation(animation);
	}

	class MenuListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads mNames, so this adapter is attached only after GetForumData has filled it.
			return mNames.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHodler viewHodler;
			if (convertView == null) {
				convertView = LayoutInflater.from(ForumSectionActivity.this)
						.inflate(R.layout.forum_menu_item, parent, false);
				viewHodler = new ViewHodler();
				viewHodler.titleTv = (TextView) convertView
						.findViewById(R.id.tv_menu_title);
				convertView.setTag(viewHodler);
			} else {
				viewHodler = (ViewHodler) convertView.getTag();
			}
			viewHodler.titleTv.setText(mNames[position]);
			// The current section's row is drawn in blue.
			if (position == mMenuIndex) {
				viewHodler.titleTv.setTextColor(Color.BLUE);
			} else {
				viewHodler.titleTv.setTextColor(getResources().getColor(
						R.color.text_color));
			}
			return convertView;
		}

		class ViewHodler {
			public TextView titleTv;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// One listener serves both lists, and the parent's id tells the menu from the thread list.
		if (R.id.lv_menu_list == parent.getId()) {
			mMenuIndex = position;
			// Picking a section switches mFid, retitles the screen, closes the menu and does a
			// full-screen reload.
			mFid = mFids[position];
			mMenuAdapter.notifyDataSetChanged();
			mTitleTv.setText(mNames[position]);
			menuSlide(parent);
			getPost();
		} else {
			// Thread list positions run one higher than mPostList indexes, and positions that map
			// outside the list are ignored.
			int realPosition = position - 1;
			if (realPosition >= 0 && realPosition < mPostList.size()) {
				Intent intent = new Intent();
				intent.putExtra("tid",
						mPostList.get(realPosition).tid);
				intent.putExtra("fid",
						mPostList.get(realPosition).fid);
				intent.setClass(this, ForumThreadDetailActivity.class);
				startActivity(intent);
			}
		}
	}

	private void getForumInfo() {
		if (mInfoList == null) {
			mInfoList = new ArrayList<ForumInfo>();
		}
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		mLoadingView.showLoadingImage();
		mLoadingView.hideStateImage();
		mListView.setVisibility(View.INVISIBLE);

		new GetForumData().execute();
	}

	class GetForumData extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			// Fetches a fixed forum whose sublist entries become the menu sections.
			String url = "http://forum.example/mobile.php?t=1426227605424&request_name=forumdisplay&fid=71";
			String res = HttpHelper.doHttpGet(url);
			if (res != null) {
				LogHelper.i(TAG, res);
				try {
					JSONObject object = new JSONObject(res);
					JSONArray sublist = object.getJSONArray("sublist");
					// Cleared only once the JSON and its sublist parse; an error mid-loop leaves a
					// partial list but returns false, and the arrays aren't rebuilt.
					mInfoList.clear();
					for (int i = 0; i < sublist.length(); ++i) {
						JSONObject sub = sublist.getJSONObject(i);
						ForumInfo info = new ForumInfo();
						info.fid = sub.getInt("fid");
						info.type = sub.getString("type");
						info.name = sub.getString("name");
						// A name like "a|b" becomes "b", the text after the first bar. A name with
						// nothing after the bar becomes empty.
						if (info.name != null && info.name.contains("|")) {
							info.name = info.name.split("\\|", -1)[1];
						}
						info.posts = sub.getInt("posts");
						info.todayposts = sub.getInt("todayposts");
						mInfoList.add(info);
					}
					return true;

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result) {
				// Built from mInfoList in order, so menu row i maps to mFids[i].
				mFids = new int[mInfoList.size()];
				mNames = new String[mInfoList.size()];
				for (int i = 0; i < mInfoList.size(); i++) {
					mFids[i] = mInfoList.get(i).fid;
					mNames[i] = mInfoList.get(i).name;
				}
				mMenuView.setAdapter(mMenuAdapter);
				mLoadingView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
				// Only a success while mFid is 0 picks a section and loads posts, and later
				// restarts keep the current section. An out-of-range mMenuIndex loads nothing.
				if (mFid == 0 && mMenuIndex >= 0 && mMenuIndex < mFids.length) {
					mFid = mFids[mMenuIndex];
					getPost();
				}
			} else {
				mLoadingView.setText(getResources().getString(
						R.string.loading_fail));
				mLoadingView.setStateImageResource(R.drawable.loading_fail);
				mLoadingView.showStateImage();
				mLoadingView.hideLoadingImage();
				// On failure any press on the loading view retries the whole section fetch.
				mLoadingView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							getForumInfo();
							break;
						default:
							break;
						}
						return true;
					}
				});
			}
			super.onPostExecute(result);
		}
	}

	class ForumSectionListViewAdapter extends BaseAdapter {
		private List<ForumPost> mList = new ArrayList<ForumPost>();

		public ForumSectionListViewAdapter() {
		}

		/**
		 * Copies the items into its own list, so later changes to mPostList don't show until this
		 * is called again.
		 */
		public void setListData(List<ForumPost> data) {
			mList.clear();
			for (ForumPost item : data) {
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHodler viewHodler;
			if (convertView == null) {
				convertView = LayoutInflater.from(ForumSectionActivity.this)
						.inflate(R.layout.forum_post_item, parent, false);
				viewHodler = new ViewHodler();
				viewHodler.subjectTv = (TextView) convertView
						.findViewById(R.id.tv_post_subject);
				viewHodler.otherTv = (TextView) convertView
						.findViewById(R.id.tv_post_author);
				convertView.setTag(viewHodler);
			} else {
				viewHodler = (ViewHodler) convertView.getTag();
			}
			ForumPost post = mList.get(position);
			// Second line shows author, replies/views and last post; replies and views must be
			// integral for %d.
			String other = "%s  回复/查看:  %d/%d  %s";
			other = String.format(other, post.author, post.replies, post.views,
					post.lastpost);
			viewHodler.subjectTv.setText(post.subject);
			viewHodler.otherTv.setText(other);
			return convertView;
		}

		class ViewHodler {
			public TextView subjectTv;
			public TextView otherTv;
		}
	}

	class HideMenuTouchListener implements View.OnTouchListener {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mShowMenu) {
				menuSlide(mMenuView);
			}
			// Returns false so the touch still reaches the list for scrolling and clicks.
			return false;
		}

	}
}
