package com.netease.gameservice.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumExtCredits;
import com.netease.gameservice.model.ForumInfo;
import com.netease.gameservice.model.ForumMessageItem;
import com.netease.gameservice.ui.widget.ForumEditPage;
import com.netease.gameservice.ui.widget.ForumEditPage.AddItemInterface;
import com.netease.gameservice.ui.widget.ForumEditPage.ItemClickInterface;
import com.netease.gameservice.ui.widget.ForumEditPage.ItemPositionChangeInterface;
import com.netease.gameservice.ui.widget.ForumEditPage.RemoveItemInterface;
import com.netease.gameservice.ui.widget.ForumListView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.CheckIfIsVisitorTask;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = ForumActivity.class.getName();

	public static final int NOT_A_FID = -1;
	public static int mPostFid = NOT_A_FID;

	public static final int RESULT_CODE_FORUM_USER_CENTER = 1;
	public static final int RESULT_CODE_FORUM_REMIND = 2;
	public static final int RESULT_CODE_POST_ARTICLE = 3;
	public static final int RESULT_CODE_FRIEND = 4;
	public static final int RESULT_CODE_LOGOUT = 5;

	public static final int REQUEST_CODE_TO_USER_CENTER = 1;
	public static final int REQUEST_CODE_TO_REMIND = 2;
	public static final int REQUEST_CODE_TO_POST_ARTICLE = 3;
	public static final int REQUEST_CODE_TO_FRIEND = 4;

	/**
	 * mTabSpecs, mSectionList, mSectionNames and mViews2 share one index, taken from the order of
	 * mInfoList; mViews, mTabNames and mTabIds share another, matching the order of tabs in
	 * mTabHost. Every edit must keep each group in step.
	 */
	private List<TabSpec> mTabSpecs;
	private List<ForumInfo> mInfoList;
	private TabWidget mTabWidget;
	private ArrayList<String> mTabNames;
	private ArrayList<String> mTabIds;
	private TabHost mTabHost;
	private ViewPager mTabContentPager;
	private int mCurTabIndex;
	private TabAdapter mTabAdapter;
	private String[] mDefaultSectionNames;

	private List<View> mViews;
	private List<View> mViews2;
	private HashMap<String, String> mSectionMap;
	private HashMap<String, String> mSectionMap2;
	private ArrayList<String> mSectionList;
	private ArrayList<String> mSectionNames;

	private LoadingWidget mLoadingView;
	private Button mEditBtn;
	private RelativeLayout mTopEditBtn;
	private RelativeLayout mTopRingBtn;
	private RelativeLayout mTopMeBtn;
	private TextView mEditTv;
	private ForumEditPage mEditPage;
	private boolean mEditting;
	private boolean mGetConfig;

	private FrameLayout mFiltlLayout;
	private FrameLayout mNewMsgLayout;
	private TextView mNewMsgCountTv;
	private ImageView mSelectedIv1;
	private ImageView mSelectedIv2;
	private TextView mSelectedTv1;
	private TextView mSelectedTv2;
	public boolean mEnssence;

	private AddItemInterface mAddItemInterface;
	private RemoveItemInterface mRemoveItemInterface;
	private ItemPositionChangeInterface mItemPositionChangeInterface;
	private ItemClickInterface mItemClickInterface;
	private String mIndexs;
	private String mLastTabName;

	private boolean mFiltShow;
	private boolean mReset;
	private String mForumIndexUrl;
	private int mNewMsgCount1;
	private int mNewMsgCount2;
	private int mNewMsgCount3;
	private List<ForumMessageItem> mMsgList;
	private ImageView mTitleDownIv;
	private long mLastGetMsgTime;
	private String mAccount;
	private boolean mIsFirst;

	private String mGameName;
	private HorizontalScrollView mScrollView;
	private int mFid;

	private List<ForumExtCredits> mExtCredits;
	private ArrayList<String> mExtCreditTitles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_activity_layout);
		initView();
		initData();
	}

	private void initView() {
		((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(
				this);

		mGameName = getIntent().getStringExtra("name");
		((TextView) findViewById(R.id.titlebar_title)).setText(mGameName);

		mTitleDownIv = ((ImageView) findViewById(R.id.titlebar_down_triangle));
		mTitleDownIv.setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.titlebar_down_btn_layout))
				.setOnClickListener(this);
		mNewMsgCountTv = (TextView) findViewById(R.id.titlebar_new_msg_count);
		mNewMsgLayout = (FrameLayout) findViewById(R.id.titlebar_new_msg_layout);

		mTopEditBtn = (RelativeLayout) findViewById(R.id.titlebar_right_2);
		mTopRingBtn = (RelativeLayout) findViewById(R.id.titlebar_right_3);
		mTopMeBtn = (RelativeLayout) findViewById(R.id.titlebar_right_4);
		mTopEditBtn.setVisibility(View.VISIBLE);
		mTopRingBtn.setVisibility(View.VISIBLE);
		mTopMeBtn.setVisibility(View.VISIBLE);
		mTopEditBtn.setOnClickListener(this);
		mTopRingBtn.setOnClickListener(this);
		mTopMeBtn.setOnClickListener(this);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mTabContentPager = (ViewPager) findViewById(R.id.tab_content_pager);
		// Keeps up to three pages on each side alive, so nearby tabs keep their loaded lists when
		// swiped away.
		mTabContentPager.setOffscreenPageLimit(3);
		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
		mScrollView = (HorizontalScrollView) findViewById(R.id.tab_widget_scroller);
		mLoadingView = (LoadingWidget) findViewById(R.id.forum_loading_view);

		mEditBtn = (Button) findViewById(R.id.btn_forum_edit);
		mEditTv = (TextView) findViewById(R.id.tv_forum_edit);
		mEditBtn.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.rlayout_forum_edit))
				.setOnClickListener(this);
		mEditPage = (ForumEditPage) findViewById(R.id.edit_forum_page);

		mFiltlLayout = (FrameLayout) findViewById(R.id.llayout_forum_filt);
		((LinearLayout) findViewById(R.id.llayout_forum_all_posts))
				.setOnClickListener(this);
		((LinearLayout) findViewById(R.id.llayout_forum_essence_posts))
				.setOnClickListener(this);
		mSelectedIv1 = (ImageView) findViewById(R.id.iv_forum_selected1);
		mSelectedIv2 = (ImageView) findViewById(R.id.iv_forum_selected2);
		mSelectedTv1 = (TextView) findViewById(R.id.tv_forum_selected1);
		mSelectedTv2 = (TextView) findViewById(R.id.tv_forum_selected2);
	}

	private void initData() {
		mInfoList = new ArrayList<ForumInfo>();
		mTabIds = new ArrayList<String>();
		mMsgList = new ArrayList<ForumMessageItem>();
		mFiltShow = false;
		mGetConfig = false;
		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;
		mIsFirst = true;

		mFid = getIntent().getIntExtra("fid", 0);
		mForumIndexUrl = ForumUrlHelper.forumIndexUrl(this);

		mExtCredits = new ArrayList<ForumExtCredits>();
		mExtCreditTitles = new ArrayList<String>();

		if (AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			new CheckIfIsVisitorTask(this).execute();
		}
		queryIndexs(mGameName);

		// queryIndexs may already have started GetGameConfigTask and set mGetConfig. That task
		// calls getData when it finishes, so the load is skipped here to avoid starting it twice.
		// queryIndexs must therefore run first.
		if (!mGetConfig) {
			getData(false, true);
		}

		if (AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			new GetNewMsgTask().execute();
			mLastGetMsgTime = System.currentTimeMillis();

			String hostAndUid = AppDataHelper.getInstance(this).getString(
					"forum_logined_user_uid", null);

			// The stored value has the form host#uid and is written by getSelfProfile. The profile
			// is fetched again when no value is stored, or when it was stored for a different
			// forum host.
			if (hostAndUid != null && hostAndUid.length() > 0) {

				String[] arr = hostAndUid.split("#");
				if (arr != null && arr.length > 1) {
					String host = AppDataHelper.getInstance(this).getString(
							"forum_host", null);

					if (host != null && !host.equals(arr[0])) {
						new GetSelfProfileTask().execute();
					}
				}

			} else {
				new GetSelfProfileTask().execute();
			}
		}

	}

	@Override
	protected void onStart() {
		// Stores the current game name before super.onStart.
		AppDataHelper.getInstance(this).putString(
				"game_current_game_name", mGameName);
		super.onStart();
	}

	@Override
	protected void onResume() {
		System.gc();

		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;

		long curTime = System.currentTimeMillis();
		// New messages are polled at most once every two minutes (2 * 60 * 1000 = 120000 ms).
		if (curTime - mLastGetMsgTime > 1000 * 60 * 2
				&& AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			new GetNewMsgTask().execute();
			mLastGetMsgTime = curTime;
		}

		// mPostFid is public and static so it can be read across screens. Once the matching list
		// is refreshed it is reset to NOT_A_FID, so each value is handled at most once.
		if (mPostFid != NOT_A_FID) {

			for (int i = 0; i < mTabIds.size(); i++) {
				try {
					if (mPostFid == Integer.parseInt(mTabIds.get(i))) {
						LogHelper.i(TAG, "after post1 " + mPostFid);
						mTabHost.setCurrentTab(i);
						((ForumListView) mViews.get(i)).refresh();
						mPostFid = NOT_A_FID;
						break;
					}
				} catch (NumberFormatException ex) {

				}
			}

			if (mPostFid != NOT_A_FID) {

				// the posted section is not shown as a tab: refresh only the first section
				for (int i = 0; i < mSectionList.size(); i++) {
					LogHelper.i(TAG, "after post2 " + mPostFid);
					((ForumListView) mViews2.get(i)).refresh();
					mPostFid = NOT_A_FID;
					break;
				}
			}
		}

		// Skipped on the first resume because onCreate already started the load. mAccount is
		// captured in onPause, so a login, logout or account switch made on another screen
		// triggers a reload here.
		if (!mIsFirst) {
			if (AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {

				String account = AppDataHelper.getInstance(this).getString(
						"account", null);

				// Logged in with a new or different account: reload with the force flag and
				// refresh the profile.
				if (mAccount == null || !mAccount.equals(account)) {
					getData(true, false);
					new GetSelfProfileTask().execute();
				}

			} else {
				// Logged out since the last pause: reload the sections without the login cookie.
				if (mAccount != null) {

					getData(false, false);
				}
			}
		}

		mIsFirst = false;

		super.onResume();

	}

	@Override
	protected void onPause() {
		saveIndexs(mGameName);

		if (AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			mAccount = AppDataHelper.getInstance(this).getString("account",
					null);
		} else {
			mAccount = null;
		}
		super.onPause();
	}

	private void getData(boolean force, boolean first) {

		mLoadingView.showLoadingImage();
		mLoadingView.hideStateImage();
		mLoadingView.setText(getResources().getString(R.string.loading_text));

		mTabHost.setVisibility(View.INVISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);

		new GetForumData(force, first).execute();
	}

	@Override
	public boolean onSearchRequested() {

		return super.onSearchRequested();
	}

	private void init(boolean isFirst) {

		mTabSpecs = new ArrayList<TabSpec>();
		mCurTabIndex = 0;
		mSectionMap = new HashMap<String, String>();
		mSectionMap2 = new HashMap<String, String>();
		mSectionList = new ArrayList<String>();
		mSectionNames = new ArrayList<String>();
		mTabNames = new ArrayList<String>();

		mViews = new ArrayList<View>();
		mViews2 = new ArrayList<View>();

		for (ForumInfo forumInfo : mInfoList) {
			String key = Integer.toString(forumInfo.fid);
			String value = forumInfo.name;
			mSectionMap.put(key, value);
			mSectionList.add(key);
			mSectionNames.add(value);
			mSectionMap2.put(value, key);
		}

		// Saved tab ids that no longer match a loaded section are dropped here, so mTabIds only
		// holds ids present in mSectionList before any tab is built from it.
		for (Iterator<String> iterator = mTabIds.iterator(); iterator.hasNext();) {
			String id = iterator.next();
			boolean exit = false;
			for (int i = 0; i < mSectionList.size(); i++) {
				if (id.equals(mSectionList.get(i))) {
					exit = true;
					break;
				}
			}

			if (!exit) {
				iterator.remove();
			}
		}

		if (mSectionList.size() != 0) {
			for (String itemKey : mSectionList) {
				View v = LayoutInflater.from(this).inflate(
						R.layout.forum_tab_item_layout, null);
				TextView tv = (TextView) v.findViewById(R.id.tab_label);
				tv.setText(mSectionMap.get(itemKey));

				TabSpec tabSpec = mTabHost.newTabSpec(itemKey).setIndicator(v)
						.setContent(R.id.blank_view);
				// A list view is built for every section, but only the ones shown as tabs load
				// data here. Others load when added through the edit page.
				ForumListView tabView = new ForumListView(this);
				try {
					tabView.initWithFid(Integer.parseInt(itemKey));
				} catch (NumberFormatException e) {
				}
				tabView.getRefreshableView().setOnTouchListener(
						new ListViewTouchListener());
				mViews2.add(tabView);

				mTabSpecs.add(tabSpec);

			}

			// On a reload, the old tabs and indicator views are removed before the new ones are
			// added.
			if (!isFirst) {
				mTabHost.clearAllTabs();
				mTabWidget.removeAllViewsInLayout();
			}

			// Tab choice falls through three sources: the order saved for this game, then the
			// default section names from the game config, then the first four sections.
			if (mTabIds.size() > 0) {

				for (int i = 0; i < mTabIds.size(); i++) {
					for (int j = 0; j < mSectionList.size(); j++) {
						if (mSectionList.get(j).equals(mTabIds.get(i))) {

							mTabHost.addTab(mTabSpecs.get(j));
							((ForumListView) mViews2.get(j)).getData();
							mViews.add(mViews2.get(j));
							mTabNames.add(mSectionNames.get(j));
							LogHelper.i(TAG, "add1 " + mSectionNames.get(j));
							break;
						}
					}
				}

			} else {
				for (int i = 0; mDefaultSectionNames != null
						&& i < mDefaultSectionNames.length; i++) {
					for (int j = 0; j < mSectionNames.size(); j++) {
						if (mDefaultSectionNames[i]
								.equals(mSectionNames.get(j))) {

							mTabHost.addTab(mTabSpecs.get(j));
							((ForumListView) mViews2.get(j)).getData();
							mViews.add(mViews2.get(j));
							mTabNames.add(mSectionMap.get(mSectionList.get(j)));
							mTabIds.add(mSectionList.get(j));
							LogHelper.i(TAG, "add2 " + mSectionNames.get(j));
							break;
						}
					}
				}

				if (mTabIds.size() == 0) {
					for (int i = 0; i < 4 && i < mViews2.size(); i++) {
						mTabHost.addTab(mTabSpecs.get(i));
						((ForumListView) mViews2.get(i)).getData();
						mViews.add(mViews2.get(i));
						mTabNames.add(mSectionMap.get(mSectionList.get(i)));
						mTabIds.add(mSectionList.get(i));
						LogHelper.i(TAG, "add3 " + mSectionNames.get(i));
					}
				}
			}

			mTabAdapter = new TabAdapter(mViews);
			mTabContentPager.setAdapter(mTabAdapter);

			mTabContentPager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					mTabHost.setCurrentTab(position);
					mCurTabIndex = position;
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}
			});

			mAddItemInterface = new AddItemInterface() {
				@Override
				public void addItem(String item) {
					for (int i = 0; i < mSectionNames.size(); i++) {
						if (item.equals(mSectionNames.get(i))) {
							LogHelper.i(TAG, item + "  add");
							mTabHost.addTab(mTabSpecs.get(i));
							mTabNames.add(item);
							mTabIds.add(mSectionMap2.get(item));

							ForumListView tabView = ((ForumListView) mViews2
									.get(i));
							if (mEnssence) {
								tabView.filt(true);
							}
							tabView.getData();
							mViews.add(tabView);
							// TabAdapter copies the list it is given, so any change to mViews
							// needs a new adapter before the pager shows it.
							mTabAdapter = new TabAdapter(mViews);
							mTabContentPager.setAdapter(mTabAdapter);
							// addSection(false) runs after the filter is applied, so adding a tab
							// always switches every tab back to all posts.
							addSection(false);
							break;
						}

					}

					LogHelper.i(TAG, "" + mViews.size());
				}
			};

			mRemoveItemInterface = new RemoveItemInterface() {

				@Override
				public void removeItem(String removeItem) {

					// The tab host has no single-tab removal here, so all tabs are cleared and
					// re-added by matching each remaining name to its spec index.
					for (int i = 0; i < mTabNames.size(); i++) {
						if (removeItem.equals(mTabNames.get(i))) {
							mTabHost.clearAllTabs();
							mViews.remove(i);
							mTabNames.remove(i);
							mTabIds.remove(i);

							for (int j = 0; j < mTabNames.size(); j++) {
								for (int k = 0; k < mSectionNames.size(); k++) {
									if (mTabNames.get(j).equals(
											mSectionNames.get(k))) {
										mTabHost.addTab(mTabSpecs.get(k));
										break;
									}
								}
							}

							mTabAdapter = new TabAdapter(mViews);
							mTabContentPager.setAdapter(mTabAdapter);
							break;
						}
					}
				}
			};

			mItemPositionChangeInterface = new ItemPositionChangeInterface() {

				@Override
				public void changePosition(int formPos, int pos) {
					LogHelper.i(TAG, "change from " + formPos + " to " + pos);

					// The current tab is moved to 0 before clearing, and the tabs are re-added
					// after the three lists are reordered, so the tab host and the pager end up in
					// the same order.
					mTabHost.setCurrentTab(0);
					mTabHost.clearAllTabs();

					View tmpView = mViews.get(formPos);
					String tmpName = mTabNames.get(formPos);
					String tmpId = mTabIds.get(formPos);

					// Items between the two positions shift one step toward formPos, then the
					// saved item goes into pos. For example, moving from 1 to 3 turns [A, B, C, D]
					// into [A, C, D, B].
					if (formPos < pos) {
						for (int i = formPos; i < pos; i++) {
							mViews.set(i, mViews.get(i + 1));
							mTabNames.set(i, mTabNames.get(i + 1));
							mTabIds.set(i, mTabIds.get(i + 1));
						}
					} else {
						for (int i = formPos; i > pos; i--) {
							mViews.set(i, mViews.get(i - 1));
							mTabNames.set(i, mTabNames.get(i - 1));
							mTabIds.set(i, mTabIds.get(i - 1));
						}
					}

					mViews.set(pos, tmpView);
					mTabNames.set(pos, tmpName);
					mTabIds.set(pos, tmpId);

					for (int j = 0; j < mTabNames.size(); j++) {
						for (int k = 0; k < mSectionNames.size(); k++) {
							if (mTabNames.get(j).equals(mSectionNames.get(k))) {
								mTabHost.addTab(mTabSpecs.get(k));
								break;
							}
						}
					}

					mTabAdapter = new TabAdapter(mViews);
					mTabContentPager.setAdapter(mTabAdapter);
				}
			};

		}

		mItemClickInterface = new ItemClickInterface() {

			@Override
			public void onItemClick(String tabName) {
				for (int i = 0; i < mTabNames.size(); i++) {
					if (mTabNames.get(i).equals(tabName)) {
						mTabHost.setCurrentTab(i);
						break;
					}
				}

				mEditTv.setVisibility(View.INVISIBLE);
				mScrollView.setVisibility(View.VISIBLE);
				mEditPage.setVisibility(View.INVISIBLE);

				if (mEditPage.isEditMode()) {
					mEditPage.stopEdit();
				}

				mEditBtn.setBackgroundResource(R.drawable.arrow_down_50);
				mEditting = false;

			}
		};

		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				for (int i = 0; i < mTabIds.size(); i++) {
					if (tabId.equals(mTabIds.get(i))) {
						mTabContentPager.setCurrentItem(i, false);

						if (mTabWidget != null
								&& mTabWidget.getChildAt(i) != null) {
							float x = mTabWidget.getChildAt(i).getLeft();
							int offset = (int) x;
							// Scrolls 50 px short of the tab so part of the previous tab stays in
							// view. The first tab, at 0, is left unchanged so the offset never
							// goes negative.
							if (offset > 0) {
								offset -= 50;
							}
							mScrollView.smoothScrollTo(offset, 0);
						}
						break;
					}
				}
			}
		});

		setFirstTab(isFirst);
	}

	/**
	 * Only on the first load is the tab matching the "fid" extra selected. Reloads, or an fid with
	 * no tab, fall back to tab 0.
	 */
	private void setFirstTab(boolean isFirst) {
		int pos = 0;
		if (isFirst) {
			for (int i = 0; i < mTabIds.size(); i++) {
				try {
					if (mFid == Integer.parseInt(mTabIds.get(i))) {
						pos = i;
						break;
					}
				} catch (NumberFormatException e) {
				}
			}
		}

		mTabHost.setCurrentTab(pos);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			this.onBackPressed();
			break;
		case R.id.rlayout_forum_edit:
		case R.id.btn_forum_edit:
			hideFiltView();

			if (mEditting) {
				hideEditPage();
			} else {

				if (mTabNames == null) {
					break;
				}
				if (mTabNames.size() > mCurTabIndex) {
					mEditPage.setHighLight(mTabNames.get(mCurTabIndex));
					mLastTabName = mTabNames.get(mCurTabIndex);
				}

				mEditTv.setVisibility(View.VISIBLE);
				mEditTv.setText(String.format("%d个栏目点击进入", mTabNames.size()));
				mEditPage.setVisibility(View.VISIBLE);
				mScrollView.setVisibility(View.INVISIBLE);

				mEditBtn.setBackgroundResource(R.drawable.arrow_up_50);
				mTabHost.setCurrentTab(0);
				mEditting = true;
			}

			break;

		case R.id.llayout_forum_all_posts:
			mSelectedIv1.setVisibility(View.VISIBLE);
			mSelectedIv2.setVisibility(View.INVISIBLE);
			mSelectedTv1.setTextColor(getResources().getColor(
					R.color.select_game_tab_select_color));
			mSelectedTv2.setTextColor(getResources()
					.getColor(R.color.white));

			mEnssence = false;
			filt(false);
			break;

		case R.id.llayout_forum_essence_posts:
			mSelectedIv1.setVisibility(View.INVISIBLE);
			mSelectedIv2.setVisibility(View.VISIBLE);
			mSelectedTv1.setTextColor(getResources().getColor(R.color.white));
			mSelectedTv2.setTextColor(getResources().getColor(
					R.color.select_game_tab_select_color));

			mEnssence = true;
			filt(true);

			break;
		// This button opens the user center, or login when signed out.
		case R.id.titlebar_right_2:

			onTopMeClick();
			hideFiltView();
			break;

		case R.id.titlebar_right_3:

			hideFiltView();
			onRingClick();
			break;

		case R.id.titlebar_right_4:

			hideFiltView();
			onPostClick();
			break;

		case R.id.titlebar_down_btn_layout:
			if (mFiltShow) {
				hideFiltView();

			} else {
				resetFiltLayout();
				mTitleDownIv.setBackgroundResource(R.drawable.titlebar_btn_up);
				mFiltlLayout.setVisibility(View.VISIBLE);
				mFiltShow = true;
			}

			break;
		default:
			break;
		}
	}

	private void addSection(boolean enssence) {
		if (enssence) {
			mSelectedIv1.setVisibility(View.INVISIBLE);
			mSelectedIv2.setVisibility(View.VISIBLE);
			mSelectedTv1.setTextColor(getResources().getColor(R.color.white));
			mSelectedTv2.setTextColor(getResources().getColor(
					R.color.select_game_tab_select_color));

			mEnssence = true;
			filt(true);
		} else {
			mSelectedIv1.setVisibility(View.VISIBLE);
			mSelectedIv2.setVisibility(View.INVISIBLE);
			mSelectedTv1.setTextColor(getResources().getColor(
					R.color.select_game_tab_select_color));
			mSelectedTv2.setTextColor(getResources()
					.getColor(R.color.white));

			mEnssence = false;
			filt(false);
		}
	}

	private void resetFiltLayout() {
		// This runs only once, on the first time the panel is opened, because the widths it reads
		// are zero until the views have been laid out.
		if (!mReset) {
			int[] location = new int[2];
			mTitleDownIv.getLocationInWindow(location);
			int x = location[0];

			int w1 = mTitleDownIv.getWidth();
			int w2 = mFiltlLayout.getWidth();

			// Places the filter panel so its right edge lies 2 * (w1 + 3) past the triangle's left
			// edge. With x = 300, w1 = 20 and w2 = 200, the margin is 300 - (200 - 46) = 146.
			x = x - (w2 - (w1 + 3) * 2);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFiltlLayout
					.getLayoutParams();

			params.setMargins(x, 0, 0, 0);
			mFiltlLayout.setLayoutParams(params);

			mReset = true;
		}
	}

	private void hideFiltView() {
		mFiltlLayout.setVisibility(View.GONE);
		mTitleDownIv.setBackgroundResource(R.drawable.titlebar_btn_down);
		mFiltShow = false;
	}

	private void hideEditPage() {
		LogHelper.i(TAG, mLastTabName);

		// Falls back to tab 0 when the remembered tab was removed while editing.
		mTabHost.setCurrentTab(0);
		for (int i = 0; i < mTabNames.size(); i++) {
			if (mTabNames.get(i).equals(mLastTabName)) {
				mTabHost.setCurrentTab(i);
				break;
			}
		}

		mEditTv.setVisibility(View.INVISIBLE);
		mScrollView.setVisibility(View.VISIBLE);
		mEditPage.setVisibility(View.INVISIBLE);

		if (mEditPage.isEditMode()) {
			mEditPage.stopEdit();
		}

		mEditBtn.setBackgroundResource(R.drawable.arrow_down_50);
		mEditting = false;
	}

	@Override
	public void onBackPressed() {
		// Back first leaves drag-edit mode, then closes the editor, and only then leaves the
		// activity.
		if ((mEditPage != null) && mEditPage.isEditMode()) {
			mEditPage.stopEdit();
		} else if ((mEditPage != null) && mEditting) {
			hideEditPage();
		} else {
			super.onBackPressed();
		}
	}

	private void queryIndexs(String key) {
		SQLiteDatabase db = DBHelper.getDatabase(this);
		Cursor cursor = db.query("`forum_index`", null, "key=?",
				new String[] { key }, null, null, null);
		if (cursor.moveToNext()) {
			mIndexs = cursor.getString(cursor.getColumnIndex("indexs"));
			if (mIndexs != null) {
				String ids[] = mIndexs.split(",");
				for (int i = 0; i < ids.length; i++) {
					mTabIds.add(ids[i]);
				}
			}
		}
		cursor.close();

		if (mTabIds.size() == 0) {
			int gameId = AppDataHelper.getInstance(this).getInt(
					"forum_game_id", 0);
			querySectionNames(gameId, true);
		}

	}

	/**
	 * Ids are written with a trailing comma, e.g. "12,34,". String.split drops trailing empty
	 * strings, so queryIndexs reads this back as ["12", "34"].
	 */
	private void saveIndexs(String key) {
		StringBuilder sBuilder = new StringBuilder();
		for (int i = 0; i < mTabIds.size(); i++) {
			sBuilder.append(mTabIds.get(i)).append(",");
		}

		SQLiteDatabase db = DBHelper.getDatabase(this);
		ContentValues cv = new ContentValues();
		cv.put("indexs", sBuilder.toString());

		// mIndexs being non-null means a row already exists for this key. After the first insert
		// it is set, so later pauses update that row instead.
		if (mIndexs != null) {
			db.update("`forum_index`", cv, "key=?", new String[] { key });
		} else {
			cv.put("key", key);
			db.insertWithOnConflict("`forum_index`", null, cv,
					SQLiteDatabase.CONFLICT_IGNORE);
			mIndexs = sBuilder.toString();
		}
	}

	private void onTopMeClick() {
		if (AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			goToUserCenter(REQUEST_CODE_TO_USER_CENTER);
		} else {
			goToLogin(REQUEST_CODE_TO_USER_CENTER);
		}
	}

	private void onRingClick() {
		if (AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			goToRemind();
		} else {
			goToLogin(REQUEST_CODE_TO_REMIND);
		}
	}

	private void goToUserCenter(int requestCode) {
		Intent intent = new Intent();

		intent.setClass(ForumActivity.this, ForumUserCenterActivity.class);
		startActivityForResult(intent, requestCode);

	}

	private void goToRemind() {
		Intent intent = new Intent();

		// The badge is hidden when the remind screen opens. The cached messages and the three
		// counts are passed to it.
		mNewMsgLayout.setVisibility(View.GONE);

		intent.setClass(ForumActivity.this, ForumRemindActivity.class);
		Bundle bundle = new Bundle();
		ForumMessageItem[] array = new ForumMessageItem[mMsgList.size()];
		bundle.putParcelableArray("new_msg", mMsgList.toArray(array));
		intent.putExtras(bundle);
		intent.putExtra("count1", mNewMsgCount1);
		intent.putExtra("count2", mNewMsgCount2);
		intent.putExtra("count3", mNewMsgCount3);
		startActivity(intent);
	}

	private void goToLogin(int requestCode) {
		Intent intent = new Intent();

		intent.setClass(ForumActivity.this, LoginActivity.class);
		intent.putExtra("from", requestCode);
		startActivityForResult(intent, requestCode);

	}

	private void onPostClick() {
		if (AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {

			// The post screen needs the section list, so posting waits until mInfoList is filled.
			if (mInfoList.size() == 0) {

				Commons.showTips(this, "请稍等板块信息加载完成后再发帖");
			} else {
				Intent intent = new Intent();

				intent.setClass(ForumActivity.this, ForumPostThreadActivity.class);
				int fid = -1;
				try {
					// Tab tags are section ids. If the tag does not parse, -1 is sent and no
					// "forumname" extra is added.
					fid = Integer.valueOf(mTabHost.getCurrentTabTag());
				} catch (Exception e) {
					e.printStackTrace();
				}

				intent.putExtra("fid", fid);

				ArrayList<String> forumList = new ArrayList<String>();
				for (ForumInfo info : mInfoList) {
					// Each entry has the form "fid|name", e.g. "12|name".
					forumList.add(info.fid + "|" + info.name);

					if (info.fid == fid) {
						intent.putExtra("forumname", info.name);
					}
				}
				intent.putStringArrayListExtra("forum_list", forumList);

				startActivity(intent);
			}
		} else {
			goToLogin(REQUEST_CODE_TO_POST_ARTICLE);
		}
	}

	private void filt(boolean enssence) {

		// mViews is null until the first successful load, so a filter choice before then does
		// nothing.
		if (mViews != null) {
			for (int i = 0; i < mViews.size(); i++) {
				((ForumListView) mViews.get(i)).filt(enssence);
			}

			hideFiltView();
		}
	}

	private void getPmlist() {
		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;

		// Each of the three notice types is read from page 1 only. The counts are written from the
		// background thread and read in GetNewMsgTask.onPostExecute.
		String hostUrl = ForumHelper.getHostUrl(ForumActivity.this);

		String url = hostUrl + "request_name=notice&filter=threads&page=1";
		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(
				ForumActivity.this, url, null, 0);

		if (jsonString != null) {
			mNewMsgCount1 = handleMsg(jsonString, mMsgList);
		}

		url = hostUrl + "request_name=notice&filter=systempm&page=1";
		jsonString = ForumUrlHelper.doHttpWithCookieAndTry(ForumActivity.this,
				url, null, 0);

		if (jsonString != null) {
			mNewMsgCount2 = handleMsg(jsonString, null);
		}

		url = hostUrl + "request_name=notice&filter=friend&page=1";
		jsonString = ForumUrlHelper.doHttpWithCookieAndTry(ForumActivity.this,
				url, null, 0);

		if (jsonString != null) {
			mNewMsgCount3 = handleMsg(jsonString, null);
		}

	}

	/**
	 * Counts entries whose newnew field parses to 1. outList is cleared up front, so it is emptied
	 * even when parsing fails. A non-200 code gives 0, and a JSON error returns the count reached
	 * so far.
	 */
	private int handleMsg(String jsonString, List<ForumMessageItem> outList) {
		int count = 0;

		if (outList != null) {
			outList.clear();
		}

		try {
			JSONObject jsonObj = new JSONObject(jsonString);

			JSONObject res = jsonObj.getJSONObject("result");
			int code = res.getInt("code");

			if (200 == code) {
				JSONArray threadlist = jsonObj.getJSONArray("pmlist");

				for (int i = 0; i < threadlist.length(); i++) {
					ForumMessageItem post = new ForumMessageItem(threadlist
							.getJSONObject(i));

					try {
						if (1 == Integer.parseInt(post.newnew)) {
							count++;
						}
					} catch (NumberFormatException ex) {

					}

					if (outList != null) {
						outList.add(post);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return count;
	}

	private void querySectionNames(int gameId, boolean first) {
		SQLiteDatabase db = DBHelper.getDatabase(this);
		Cursor cursor = db.query(
				" `game_config` ",
				new String[] { "link" },
				"game_id=? and template=? and name=?",
				new String[] { Integer.toString(gameId), "接口", "论坛默认版块" },
				null, null, null);
		if (cursor.moveToNext()) {
			String sections = cursor.getString(0);
			// Defaults are used only when no saved tab order exists. The stored value is a
			// '#'-separated list of section names.
			if (mTabIds.size() == 0) {
				mDefaultSectionNames = sections.split("#");
			}

			LogHelper.i(TAG, sections);
		}
		cursor.close();

		// This fetches the config only when called with first set. The retry after the fetch
		// passes false, so a config that still lacks default sections cannot loop.
		if ((mDefaultSectionNames == null || mDefaultSectionNames.length == 0)
				&& first) {
			mGetConfig = true;

			mLoadingView.showLoadingImage();
			mLoadingView.hideStateImage();
			mLoadingView.setText(getResources()
					.getString(R.string.loading_text));

			mTabHost.setVisibility(View.INVISIBLE);
			mLoadingView.setVisibility(View.VISIBLE);
			new GetGameConfigTask().execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the user center or remind screen clears the cached message list.
		switch (resultCode) {
		case ForumActivity.RESULT_CODE_FORUM_USER_CENTER:
			mMsgList.clear();
			break;

		case ForumActivity.RESULT_CODE_FORUM_REMIND:
			mMsgList.clear();
			break;
		default:
			break;
		}

		if (AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			new CheckIfIsVisitorTask(this).execute();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	class GetForumData extends AsyncTask<Void, Void, Boolean> {

		private boolean mForceUse;
		private boolean mFirst;

		public GetForumData(boolean forceUse, boolean first) {
			mForceUse = forceUse;
			mFirst = first;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Success requires both a true result and at least one section. An empty section list
			// is shown as a failure.
			if ((result != null) && result && mInfoList.size() > 0) {
				mLoadingView.setVisibility(View.GONE);
				mTabHost.setVisibility(View.VISIBLE);

				init(mFirst);

				mEditPage.initView(mSectionNames, mTabNames);
				mEditPage.setAddItemInterface(mAddItemInterface);
				mEditPage.setRemoveItemInterface(mRemoveItemInterface);
				mEditPage.setItemPositionChange(mItemPositionChangeInterface);
				mEditPage.setItemClickInterface(mItemClickInterface);
			} else {
				mLoadingView.setText(getResources().getString(
						R.string.loading_fail));
				mLoadingView.setStateImageResource(R.drawable.loading_fail);
				mLoadingView.showStateImage();
				mLoadingView.hideLoadingImage();
				// Tapping the failure view retries with the same force and first flags as the
				// failed attempt.
				mLoadingView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							getData(mForceUse, mFirst);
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

		@Override
		protected Boolean doInBackground(Void... params) {
			String res = null;
			// Logged-in users fetch with a fresh cookie. Visitors use a plain GET.
			if (AppDataHelper.getInstance(ForumActivity.this).getBoolean("isLogin", false)) {
				res = ForumUrlHelper.doHttpWithNewCookie(ForumActivity.this,
						mForumIndexUrl, null, 0);
			} else {
				res = HttpHelper.doHttpGet(mForumIndexUrl);
			}

			return ForumUrlHelper.getSectionList(ForumActivity.this, res, mInfoList);
		}
	}

	private class TabAdapter extends PagerAdapter {

		private List<View> tabViews = new ArrayList<View>();

		private TabAdapter(List<View> views) {
			for (int i = 0; i < views.size(); i++) {
				tabViews.add(views.get(i));
			}
		}

		public void setViews(List<View> views) {
			tabViews.clear();
			for (int i = 0; i < views.size(); i++) {
				tabViews.add(views.get(i));
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return tabViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Guards against the pager destroying a position beyond the current list after the
			// views change.
			if (position < tabViews.size()) {

				container.removeView(tabViews.get(position));
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewPager pager = (ViewPager) container;

			pager.addView(tabViews.get(position));

			LogHelper.i(TAG, "add view at position : " + position);

			return tabViews.get(position);
		}
	}

	private class GetGameConfigTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			CMSHelper.doGetGameConfig(ForumHelper.getGameId(ForumActivity.this), ForumActivity.this);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			querySectionNames(ForumHelper.getGameId(ForumActivity.this), false);

			getData(false, true);

			super.onPostExecute(result);
		}

	}

	class ListViewTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideFiltView();
			// Returns false so the list still handles the touch and scrolls.
			return false;
		}

	}

	private class GetNewMsgTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			int count = mNewMsgCount1 + mNewMsgCount2 + mNewMsgCount3;

			if (count > 0) {
				String countStr = Integer.toString(count);
				// The badge shows at most "99+".
				if (count > 99) {
					countStr = "99+";
				}
				mNewMsgCountTv.setText(countStr);
				mNewMsgLayout.setVisibility(View.VISIBLE);
			} else {
				mNewMsgLayout.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			getPmlist();
			return null;
		}
	}

	private class GetSelfProfileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return getSelfProfile();
		}
	}

	/**
	 * The return value means a response arrived and was parsed. It is also true when the code is
	 * not 200, and false only when nothing came back or parsing failed with a non-200 code.
	 */
	private boolean getSelfProfile() {

		String url = ForumHelper.getHostUrl(ForumActivity.this)
				+ "request_name=user_center";
		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(
				ForumActivity.this, url, null, 0);

		int code = 0;

		if (jsonString != null) {

			LogHelper.i(TAG, jsonString);

			try {
				JSONObject jsonObj = new JSONObject(jsonString);

				JSONObject res = jsonObj.getJSONObject("result");
				code = res.getInt("code");

				if (200 == code) {
					JSONObject member = jsonObj.getJSONObject("member");

					String uid = member.getString("uid");

					String gameHost = AppDataHelper.getInstance(this).getString(
							"forum_host", null);

					if (gameHost != null) {
						String hostAndUid = gameHost + "#" + uid;
						AppDataHelper.getInstance(this).putString(
								"forum_logined_user_uid",
								hostAndUid);
					}

					JSONObject extcredits = jsonObj
							.getJSONObject("extcredits");

					Iterator<String> iterator = extcredits.keys();
					mExtCredits.clear();

					while (iterator.hasNext()) {
						String key = iterator.next();

						JSONObject item = extcredits.getJSONObject(key);

						ForumExtCredits extCredit = new ForumExtCredits();
						// A key that is not an integer leaves typeId at its default.
						try {
							extCredit.typeId = Integer.parseInt(key);
						} catch (NumberFormatException ex) {
						}

						extCredit.img = item.getString("img");
						extCredit.title = item.getString("title");

						LogHelper.i(TAG, extCredit.title);

						extCredit.unit = item.getString("unit");
						mExtCredits.add(extCredit);
					}

					// Credits are sorted, then saved as "title:typeId" pairs joined by commas,
					// e.g. "a:1,b:2".
					Collections.sort(mExtCredits, new ForumUserCenterActivity.ExtCreditComparator());

					for (int i = 0; i < mExtCredits.size(); i++) {
						mExtCreditTitles.add(mExtCredits.get(i).title);
					}

					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < mExtCredits.size(); i++) {
						sb.append(mExtCredits.get(i).title)
								.append(":")
								.append(mExtCredits.get(i).typeId);
						if (i < mExtCredits.size() - 1) {
							sb.append(",");
						}
					}
					ForumHelper.saveCredits(this, mGameName, sb.toString());
				}

				return true;
			} catch (JSONException e) {
				// a successful response that failed later while parsing still counts as success
				if (200 == code) {
					return true;
				}
				e.printStackTrace();
			}
		}

		return false;
	}
}
