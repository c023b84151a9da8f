/*
 * Shows one game's forum as a row of section tabs, with each tab's post list paged through a
 * ViewPager, and an edit page to add, remove, reorder and jump to tabs. onCreate binds the views,
 * then initData reads the saved tab order (or default section names) from the local database and
 * starts GetForumData to download the section list. When that succeeds, init builds one
 * ForumListView per section and fills the displayed tabs. mViews, mTabNames and mTabIds stay
 * parallel with the TabHost tabs and the pager pages. When logged in, background tasks also fetch
 * unread notice counts and the user profile. onStop writes the tab order back, and onResume
 * refreshes a tab after posting or reloads when the login account changed.
 */
package com.netease.gameservice.ui;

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
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumActivity extends BaseActivity implements OnClickListener {
	/**
	 * Request codes passed to startActivityForResult; goToLogin also sends the code as the "from"
	 * extra. onActivityResult switches on the result code, not on these.
	 */
	public static final int REQUEST_CODE_TO_USER_CENTER = 1;
	public static final int REQUEST_CODE_TO_REMIND = 2;
	public static final int REQUEST_CODE_TO_POST_ARTICLE = 3;
	public static final int REQUEST_CODE_TO_FRIEND = 4;

	/**
	 * Result codes checked in onActivityResult; only the user-center and remind codes are acted on
	 * there, and both clear mPostList.
	 */
	public static final int RESULT_CODE_FORUM_USER_CENTER = 1;
	public static final int RESULT_CODE_FORUM_REMIND = 2;
	public static final int RESULT_CODE_POST_ARTICLE = 3;
	public static final int RESULT_CODE_FRIEND = 4;
	public static final int RESULT_CODE_LOGOUT = 5;
	public static final int NOT_A_FID = -1;
	/**
	 * Holds a section fid whose list should be refreshed on the next onResume, or NOT_A_FID.
	 * onResume resets it once it finds a matching list, so the refresh runs once.
	 */
	public static int mPostFid = -1;
	private TabHost mTabHost;
	private ViewPager mTabContentPager;
	private TabWidget mTabWidget;
	/**
	 * mTabNames, mTabIds and mViews describe the displayed tabs in display order, so index i of
	 * each list refers to the same tab as TabHost tab i and pager page i.
	 */
	private ArrayList<String> mTabNames;
	private ArrayList<String> mTabIds;
	private List<TabSpec> mTabSpecs;
	private List<View> mViews;
	/**
	 * Holds a list view for every section, indexed like mSectionList, mSectionNames and mTabSpecs.
	 * Views are reused when a section is added back as a tab.
	 */
	private List<View> mViews2;
	/**
	 * Updated only when the pager selects a page; the edit button uses it to highlight the current
	 * tab.
	 */
	private int mCurTabIndex;
	/**
	 * Name of the tab that was current when the edit page opened; hideEditPage selects it again.
	 */
	private String mLastTabName;

	/**
	 * Filled by GetForumData on its background thread and read on the UI thread once the task
	 * finishes.
	 */
	private List<ForumInfo> mInfoList;
	/**
	 * mSectionMap maps fid to name and mSectionMap2 maps name to fid. If two sections share a
	 * name, mSectionMap2 keeps the later fid.
	 */
	private HashMap<String, String> mSectionMap;
	private HashMap<String, String> mSectionMap2;
	private ArrayList<String> mSectionList;
	private ArrayList<String> mSectionNames;
	/**
	 * Section names from the game config, split on '#'. They are used only when no saved tab order
	 * exists.
	 */
	private String[] mDefaultSectionNames;
	private LoadingWidget mLoadingView;
	/**
	 * True while the essence-posts filter is selected; addItem applies it to a newly added tab
	 * before loading.
	 */
	public boolean mEnssence;
	private TabAdapter mTabAdapter;
	private ForumEditPage mEditPage;
	private Button mEditBtn;
	private TextView mEditTv;
	private ItemClickInterface mItemClickInterface;
	private AddItemInterface mAddItemInterface;
	private RemoveItemInterface mRemoveItemInterface;
	private ItemPositionChangeInterface mItemPositionChangeInterface;
	private boolean mFiltShow;
	private RelativeLayout mTopEditBtn;
	private RelativeLayout mTopRingBtn;
	private RelativeLayout mTopMeBtn;
	private LinearLayout mFiltlLayout;
	private ImageView mSelectedIv1;
	private ImageView mSelectedIv2;
	private TextView mSelectedTv1;
	private TextView mSelectedTv2;

	private HorizontalScrollView mScrollView;
	private TextView mNewMsgCountTv;
	private String mForumMGameIndexUrl;
	private String mForumIndexUrl;
	private List<ForumExtCredits> mExtCredits;
	private ArrayList<String> mExtCreditTitles;
	/**
	 * Unread counts from the threads, systempm and friend notice feeds. getPmlist writes them on a
	 * background thread, and GetNewMsgTask sums them for the badge.
	 */
	private int mNewMsgCount1;
	private int mNewMsgCount2;
	private int mNewMsgCount3;
	/**
	 * Thread notices from the last fetch, passed as parcelables to the remind screen.
	 */
	private List<ForumMessageItem> mPostList;
	/**
	 * Time of the last notice fetch, used by onResume to fetch again at most every 120000 ms.
	 */
	private long mLastGetMsgTime;
	private boolean mEditting;
	private String mGameName;
	/**
	 * Set when querySectionNames starts GetGameConfigTask; initData then skips its own load,
	 * because that task calls getData when it finishes.
	 */
	private boolean mGetConfig;
	/**
	 * Stored tab-order string for this game, or null when no row is known. saveIndexs uses it to
	 * choose between update and insert.
	 */
	private String mIndexs;
	/**
	 * Logged-in account as of the last onStop, or null when logged out; onResume compares it with
	 * the current account.
	 */
	private String mAccount;
	/**
	 * Lets onResume skip the account comparison on the first resume after onCreate.
	 */
	private boolean mIsFirst;

	private static final String TAG = "ForumActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_activity_layout);
		// initView must run first because initData can reach querySectionNames, which uses
		// mLoadingView and mTabHost.
		initView();
		initData();
	}

	private void initView() {
		((LinearLayout) findViewById(R.id.titlebar_back_btn))
				.setOnClickListener(this);
		// The game name is the title, the key of the forum_index row, and the key for saving
		// credits.
		mGameName = getIntent().getStringExtra("name");

		((TextView) findViewById(R.id.titlebar_title)).setText(mGameName);
		((ImageView) findViewById(R.id.titlebar_down_triangle))
				.setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.titlebar_title_layout))
				.setOnClickListener(this);

		mNewMsgCountTv = (TextView) findViewById(R.id.titlebar_new_msg_count);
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
		// A TabHost found by id must have setup called before any tab is added.
		mTabHost.setup();

		mTabContentPager = (ViewPager) findViewById(R.id.tab_content_pager);
		// Keeps up to three pages on each side of the current page attached, so swiping back does
		// not rebuild nearby lists.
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

		mFiltlLayout = (LinearLayout) findViewById(R.id.llayout_forum_filt);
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
		mPostList = new ArrayList<ForumMessageItem>();
		mFiltShow = false;
		mGetConfig = false;
		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;
		mIsFirst = true;
		mForumMGameIndexUrl = ForumUrlHelper.forumMGameIndexUrl(this);
		mForumIndexUrl = ForumUrlHelper.forumIndexUrl(this);
		mExtCredits = new ArrayList<ForumExtCredits>();
		mExtCreditTitles = new ArrayList<String>();

		// A logged-in user gets a visitor check at start; onActivityResult repeats it.
		if (AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			CheckIfIsVisitorTask task = new CheckIfIsVisitorTask(this);
			task.execute();
		}

		// Must run before getData, since init reads mTabIds and mDefaultSectionNames. It may also
		// set mGetConfig and start the config fetch.
		queryIndexs(mGameName);

		// 加载版块
		if (!mGetConfig) {
			// Skipped when mGetConfig is set; GetGameConfigTask starts the load itself, so there
			// is only one load.
			boolean isMGame = isMGame();
			getData(false, true, isMGame);
		}

		// 获取提醒消息
		if (AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			new GetNewMsgTask().execute();
			// Stamped here so the first onResume does not fetch notices again within two minutes.
			mLastGetMsgTime = System.currentTimeMillis();

			// The stored value is "host#uid", written by getSelfProfile. The profile is fetched
			// again when nothing is stored or when the stored host differs from the current
			// forum_host; for example, "h1#42" with forum_host "h2" triggers a fetch.
			String hostAndUid = AppDataHelper.getInstance(this).getString(
					"forum_logined_user_uid", null);
			if (hostAndUid != null) {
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
		// Records which game is current in shared app data each time the screen starts.
		AppDataHelper.getInstance(this).putString("game_current_game_name",
				mGameName);
		super.onStart();
	}

	@Override
	protected void onResume() {
		System.gc();

		// Counts are cleared here, and getPmlist clears them again before counting.
		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;

		long curTime = System.currentTimeMillis();
		// 120000 ms is two minutes; the fetch also needs a logged-in user.
		if (curTime - mLastGetMsgTime > 120000
				&& AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			new GetNewMsgTask().execute();
			mLastGetMsgTime = curTime;
		}
		// The displayed tabs are searched first, so that tab becomes current and refreshes. If the
		// fid is not a tab, the hidden list for that section in mViews2 is refreshed instead.
		if (mPostFid != NOT_A_FID) {
			for (int i = 0; i < mTabIds.size(); i++) {
				if (mPostFid == Integer.parseInt(mTabIds.get(i))) {
					LogHelper.i(TAG, "after post1 " + mPostFid);
					mTabHost.setCurrentTab(i);
					((ForumListView) mViews.get(i)).refresh();
					mPostFid = NOT_A_FID;
					break;
				}
			}
			if (mPostFid != NOT_A_FID) {
				for (int i = 0; i < mSectionList.size(); i++) {
					if (mPostFid == Integer.parseInt(mSectionList.get(i))) {
						LogHelper.i(TAG, "after post2 " + mPostFid);
						((ForumListView) mViews2.get(i)).refresh();
						mPostFid = NOT_A_FID;
						break;
					}
				}
			}
		}

		// On later resumes, a login with an account different from the one saved at onStop forces
		// a reload and a new profile fetch. Logging out after having been logged in also reloads.
		// first is false, so init clears the existing tabs before rebuilding.
		if (!mIsFirst) {
			boolean isMGame = isMGame();
			if (AppDataHelper.getInstance(this)
					.getBoolean("isLogin", false)) {
				String account = AppDataHelper.getInstance(this).getString(
						"account", null);
				if (mAccount == null || !mAccount.equals(account)) {
					getData(true, false, isMGame);
					new GetSelfProfileTask().execute();
				}
			} else {
				if (mAccount != null) {
					getData(false, false, isMGame);
				}
			}
		}

		mIsFirst = false;
		super.onResume();
	}

	@Override
	protected void onStop() {
		saveIndexs(mGameName);
		
		if (AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			mAccount = AppDataHelper.getInstance(this).getString("account", null);
		}else{
			mAccount = null;
		}
		super.onStop();
	}

	/**
	 * Puts the loading view in its spinning state and hides the tabs before starting the download.
	 * force is only kept for the retry handler; first is handed to init.
	 */
	private void getData(boolean force, boolean first, boolean isMGame) {
		this.mLoadingView.showLoadingImage();
		this.mLoadingView.hideStateImage();
		this.mLoadingView.setText(getResources().getString(
				R.string.loading_text));
		this.mTabHost.setVisibility(View.INVISIBLE);
		this.mLoadingView.setVisibility(View.VISIBLE);
		new GetForumData(force, first, isMGame).execute();
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	/**
	 * Downloads the forum index JSON, rebuilds mInfoList in doInBackground, then builds the tabs
	 * or shows a tap-to-retry failure state.
	 */
	class GetForumData extends AsyncTask<Void, Void, Boolean> {
		private boolean mForceUse;
		private boolean mFirst;
		private boolean mIsMGame;

		public GetForumData(boolean forceUse, boolean first, boolean isMGame) {
			mForceUse = forceUse;
			mFirst = first;
			mIsMGame = isMGame;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Success needs a true result and at least one section; a parsed but empty list is
			// treated as a failure.
			if (result != null && result && mInfoList.size() > 0) {
				mLoadingView.setVisibility(View.GONE);
				mTabHost.setVisibility(View.VISIBLE);
				// init must run before the edit page is given the add, remove and reorder
				// callbacks, because init creates them.
				init(mFirst);

				mEditPage.initView(mSectionNames, mTabNames); // 初始化编辑页面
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
				// The whole loading view becomes a retry button. A touch-down restarts the load
				// with the same flags, and isMGame is checked again. Returning true consumes every
				// touch.
				mLoadingView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							getData(mForceUse, mFirst, isMGame());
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
			Boolean b = false;
			String url = null;
			// Games with a nonzero game fid use the MGame index URL and its "sublist" format;
			// others use the category format below.
			if (mIsMGame) {
				url = mForumMGameIndexUrl;
			} else {
				url = mForumIndexUrl;
			}
			String res = null;
			// Logged-in users request with a fresh cookie, and visitors use a plain GET.
			if (AppDataHelper.getInstance(ForumActivity.this).getBoolean(
					"isLogin", false)) {
				res = ForumUrlHelper.doHttpWithNewCookie(ForumActivity.this,
						url, null, 0);
			} else {
				res = HttpHelper.doGetRequest(url);
			}
			if (res != null) {
				try {
					JSONObject jObject = new JSONObject(res);
					if (mIsMGame) {
						JSONArray sublist = jObject.getJSONArray("sublist");
						mInfoList.clear();
						String redirectFids = AppDataHelper.getInstance(
								ForumActivity.this).getString(
								"forum_redirect_fids", null);
						for (int i = 0; i < sublist.length(); i++) {
							JSONObject sub = sublist.getJSONObject(i);
							ForumInfo info = new ForumInfo();
							info.fid = sub.getInt("fid");
							info.type = sub.getString("type");
							info.name = sub.getString("name");
							// Spaces are removed, and a name containing '|' keeps only the second
							// part, so "Cat|News" becomes "News".
							info.name = info.name.replace(" ", "");
							if (info.name != null && info.name.contains("|")) {
								info.name = info.name.split("\\|")[1];
							}
							if (info.name != null) {
								info.name = Tools.filterHtml(info.name);
							}
							info.posts = sub.getInt("posts");
							info.todayposts = sub.getInt("todayposts");

							// forum_redirect_fids is a comma-separated fid list, and sections
							// whose fid appears in it are left out. For example, "12,15" drops fid
							// 15. add is reset for each fid and set false on a match.
							if (redirectFids != null) {
								String[] fids = redirectFids.split(",");
								if (fids != null) {
									boolean add = true;
									for (int j = 0; j < fids.length; j++) {
										add = true;
										if (info.fid == Integer
												.parseInt(fids[j])) {
											add = false;
											break;
										}
									}
									if (add) {
										mInfoList.add(info);
									}
								}
							} else {
								mInfoList.add(info);
							}
						}
					} else {
						// Category keys in catlist_arr give the order; each category's "forums"
						// array lists fids. Sections are then looked up in forumlist by fid, so
						// their order follows the categories.
						List<String> fidList = new ArrayList<String>();
						JSONArray catlist_arr = jObject
								.getJSONArray("catlist_arr");
						JSONObject catlist = jObject.getJSONObject("catlist");
						if (catlist_arr != null) {
							for (int i = 0; i < catlist_arr.length(); i++) {
								String key = catlist_arr.getString(i);
								JSONObject cat = catlist.optJSONObject(key);
								if (cat != null) {
									JSONArray forums = cat
											.optJSONArray("forums");
									if (forums != null) {
										for (int j = 0; j < forums.length(); j++) {
											fidList.add(forums.getString(j));
										}
									}
								}
							}
						}
						mInfoList.clear();
						JSONObject postlist = jObject
								.getJSONObject("forumlist");
						for (int i = 0; i < fidList.size(); i++) {
							String key = fidList.get(i);
							// A fid missing from forumlist throws JSONException, which fails the
							// whole load.
							JSONObject sub = postlist.getJSONObject(key);
							ForumInfo info = new ForumInfo();
							info.fid = sub.getInt("fid");
							info.type = sub.getString("type");
							info.name = sub.getString("name");
							if (info.name != null && info.name.contains("|")) {
								info.name = info.name.split("\\|")[1];
							}
							if (info.name != null) {
								info.name = Tools.filterHtml(info.name);
							}
							info.posts = sub.getInt("posts");
							info.todayposts = sub.getInt("todayposts");
							info.redirect = sub.getString("redirect");
							// Only sections with an empty redirect string are kept, so sections
							// that redirect elsewhere get no tab.
							if (info.redirect != null
									&& info.redirect.isEmpty()) {
								mInfoList.add(info);
							}
						}
					}
					// Reached only when parsing finished; an empty mInfoList still returns true,
					// and onPostExecute rejects it.
					b = true;
					LogHelper.i(TAG, "" + mInfoList.size());
				} catch (JSONException e) {
					e.printStackTrace();
					b = false;
				}
			}
			return b;
		}
	}

	/**
	 * Rebuilds every section collection from mInfoList, chooses which sections become tabs, and
	 * wires the pager and the edit-page callbacks. first is false on reloads, and then the old
	 * tabs are cleared.
	 */
	private void init(boolean first) {
		mTabSpecs = new ArrayList<TabSpec>();
		mCurTabIndex = 0;
		mSectionMap = new HashMap<String, String>();
		mSectionMap2 = new HashMap<String, String>();
		mSectionList = new ArrayList<String>();
		mSectionNames = new ArrayList<String>();
		mTabNames = new ArrayList<String>();
		mViews = new ArrayList<View>();
		mViews2 = new ArrayList<View>();

		// Each section is added to all four collections in the same order, which keeps their
		// indexes aligned with mViews2 and mTabSpecs.
		for (ForumInfo forumInfo : mInfoList) {
			String tagId = Integer.toString(forumInfo.fid);
			String tagName = forumInfo.name;
			mSectionMap.put(tagId, tagName);
			mSectionList.add(tagId);
			mSectionNames.add(tagName);
			mSectionMap2.put(tagName, tagId);
		}

		// 删去不存在的board
		Iterator<String> iterator = mTabIds.iterator();
		// Saved ids that no longer match a current section are dropped here, so the next
		// saveIndexs no longer stores them.
		while (iterator.hasNext()) {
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
			// The TabSpec tag is the fid, and onTabChanged relies on it. Its content is only a
			// placeholder, because pages come from the pager. Touching a list closes the filter
			// menu.
			for (String itemKey : mSectionList) {
				// 获得视图
				View v = LayoutInflater.from(this).inflate(
						R.layout.forum_tab_item_layout, null);
				TextView tv = (TextView) v.findViewById(R.id.tab_label);
				tv.setText(mSectionMap.get(itemKey));
				TabSpec tabSpec = mTabHost.newTabSpec(itemKey).setIndicator(v)
						.setContent(R.id.blank_view); // 设置原本标签
				ForumListView tabView = new ForumListView(this); // 设置标签view
				tabView.initWithFid(Integer.parseInt(itemKey));
				tabView.getRefreshableView().setOnTouchListener(
						new ListViewTouchListener());
				mViews2.add(tabView);
				mTabSpecs.add(tabSpec);
			}

			// A reload clears the old tabs before adding; on the first build there is nothing to
			// clear.
			if (!first) {
				mTabHost.clearAllTabs();
				mTabWidget.removeAllViewsInLayout();
			}

			// Saved order: each saved id, in turn, adds its section's tab and starts that list
			// loading. Only sections that become tabs load now.
			if (mTabIds.size() > 0) {
				for (int j = 0; j < mTabIds.size(); j++) {
					for (int i = 0; i < mSectionList.size(); i++) {
						if (mSectionList.get(i).equals(mTabIds.get(j))) {
							mTabHost.addTab(mTabSpecs.get(i));
							((ForumListView) mViews2.get(i)).getData();
							mViews.add(mViews2.get(i));
							mTabNames.add(mSectionNames.get(i));
							LogHelper.i(TAG, "add1 " + mSectionNames.get(i));
							break;
						}
					}
				}
			} else {
				// No saved order: default names are matched against section names in default
				// order, and names with no matching section are skipped.
				for (int i = 0; mDefaultSectionNames != null
						&& i < mDefaultSectionNames.length; i++) {
					for (int j = 0; j < mSectionNames.size(); j++) {
						if (mDefaultSectionNames[i].equals(mSectionNames.get(j))) {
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
				// If no saved order or default matched, the first sections become tabs, up to
				// four; with six sections, sections 0 to 3 are shown.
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

			// The adapter copies mViews, so every later change to mViews is followed by setting a
			// new adapter.
			mTabAdapter = new TabAdapter(mViews);
			mTabContentPager.setAdapter(mTabAdapter);
			// Swiping selects the matching tab; onTabChanged moves the pager in turn, keeping both
			// in step.
			mTabContentPager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
					mTabHost.setCurrentTab(arg0);
					mCurTabIndex = arg0;
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
			});
			mTabHost.setCurrentTab(0);

			// Called with a section name from the edit page. The section's spec, name, fid and
			// view are appended, its list loads, and the pager gets a new adapter.
			mAddItemInterface = new AddItemInterface() {
				@Override
				public void addItem(String item) {
					for (int i = 0; i < mSectionNames.size(); i++) {
						if (item.equals(mSectionNames.get(i))) {
							LogHelper.i(TAG, item + "  add");
							mTabHost.addTab(mTabSpecs.get(i));
							mTabNames.add(item);
							mTabIds.add(mSectionMap2.get(item));
							ForumListView tabView = (ForumListView) mViews2.get(i);
							if (mEnssence) {
								tabView.filt(true);
							}
							tabView.getData();
							mViews.add(tabView);
							mTabAdapter = new TabAdapter(mViews);
							mTabContentPager.setAdapter(mTabAdapter);
							// Switches the filter UI and every displayed list, the new one
							// included, back to all posts.
							addSection(false);
							break;
						}
					}
					LogHelper.i(TAG, "" + mViews.size());
				}
			};

			// TabHost can only clear all tabs, so the tab's entries are removed from the parallel
			// lists at the same index. The remaining tabs are then re-added by looking up each
			// name's spec. The removed view stays in mViews2 for reuse.
			mRemoveItemInterface = new RemoveItemInterface() {
				@Override
				public void removeItem(String item) {
					for (int i = 0; i < mTabNames.size(); i++) {
						if (item.equals(mTabNames.get(i))) {
							mTabHost.clearAllTabs();
							mViews.remove(i);
							mTabNames.remove(i);
							mTabIds.remove(i);
							for (int j = 0; j < mTabNames.size(); j++) {
								for (int k = 0; k < mSectionNames.size(); k++) {
									if (mTabNames.get(j)
											.equals(mSectionNames.get(k))) {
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

			// Moves the entry at oldPosition to newPosition and shifts the ones between by one
			// place; for example, [A,B,C,D] with 1 to 3 becomes [A,C,D,B]. All tabs are then
			// re-added in the new order, and the pager gets a new adapter.
			mItemPositionChangeInterface = new ItemPositionChangeInterface() {
				@Override
				public void changePosition(int oldPosition, int newPosition) {
					LogHelper.i(TAG, "change from " + oldPosition + " to "
							+ newPosition);

					mTabHost.setCurrentTab(0);
					mTabHost.clearAllTabs();

					View tmpView = mViews.get(oldPosition);
					String tmpName = mTabNames.get(oldPosition);
					String tmpId = mTabIds.get(oldPosition);

					if (oldPosition < newPosition) {
						for (int i = oldPosition; i < newPosition; i++) {
							mViews.set(i, mViews.get(i + 1));
							mTabNames.set(i, mTabNames.get(i + 1));
							mTabIds.set(i, mTabIds.get(i + 1));
						}
					} else {
						for (int i = oldPosition; i > newPosition; i--) {
							mViews.set(i, mViews.get(i - 1));
							mTabNames.set(i, mTabNames.get(i - 1));
							mTabIds.set(i, mTabIds.get(i - 1));
						}
					}
					mViews.set(newPosition, tmpView);
					mTabNames.set(newPosition, tmpName);
					mTabIds.set(newPosition, tmpId);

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

		// Set up even when there are no sections. A tapped name selects its tab and closes the
		// edit page in the same way as hideEditPage, except that mLastTabName is not restored.
		mItemClickInterface = new ForumEditPage.ItemClickInterface() {
			@Override
			public void onItemClick(String name) {
				for (int i = 0; i < mTabNames.size(); i++) {
					if (mTabNames.get(i).equals(name)) {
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
				// tabId is the fid tag, so its index in mTabIds is also the pager index; the pager
				// jumps there without animation.
				for (int i = 0; i < mTabIds.size(); i++) {
					if (tabId.equals(mTabIds.get(i))) {
						mTabContentPager.setCurrentItem(i, false);

						if (mTabWidget != null
								&& mTabWidget.getChildAt(i) != null) {
							// Scrolls the tab strip so the tab's left edge sits 50 px in from the
							// left, except for the first tab. For example, a left of 300 scrolls
							// to 250, and 0 stays 0.
							float x = mTabWidget.getChildAt(i).getLeft();
							int offset = (int) x;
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
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlayout_forum_edit:
		case R.id.btn_forum_edit:
			// The edit button toggles the edit page. Before the first successful load mTabNames is
			// null, and nothing opens.
			hideFiltView();
			if (mEditting) {
				hideEditPage();
				break;
			}
			if (mTabNames == null) {
				break;
			}
			// Remembers the current tab by name so it can be selected again when the page closes.
			// Tab 0 is selected while editing.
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
			break;
		case R.id.llayout_forum_all_posts:
			mSelectedIv1.setVisibility(View.VISIBLE);
			mSelectedIv2.setVisibility(View.INVISIBLE);
			mSelectedTv1.setTextColor(getResources().getColor(
					R.color.select_game_tab_select_color));
			mSelectedTv2.setTextColor(getResources().getColor(
					R.color.forum_text_color));
			mEnssence = false;
			filt(false);
			break;
		case R.id.llayout_forum_essence_posts:
			mSelectedIv1.setVisibility(View.INVISIBLE);
			mSelectedIv2.setVisibility(View.VISIBLE);
			mSelectedTv1.setTextColor(getResources().getColor(
					R.color.forum_text_color));
			mSelectedTv2.setTextColor(getResources().getColor(
					R.color.select_game_tab_select_color));
			mEnssence = true;
			filt(true);
			break;
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.titlebar_title_layout:
			// The title toggles the all-posts and essence filter menu.
			if (mFiltShow) {
				hideFiltView();
			} else {
				mFiltlLayout.setVisibility(View.VISIBLE);
				mFiltShow = true;
			}
			break;
		// The second title-bar button opens the user center (or login), the third opens reminders,
		// and the fourth starts posting.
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
		default:
			break;
		}
	}

	/**
	 * Applies the same UI state and list filter as tapping the all-posts or essence item in the
	 * filter menu.
	 */
	private void addSection(boolean isEssence) {
		if (isEssence) {
			mSelectedIv1.setVisibility(View.INVISIBLE);
			mSelectedIv2.setVisibility(View.VISIBLE);
			mSelectedTv1.setTextColor(getResources().getColor(
					R.color.forum_text_color));
			mSelectedTv2.setTextColor(getResources().getColor(
					R.color.select_game_tab_select_color));
			mEnssence = true;
			filt(true);
		} else {
			mSelectedIv1.setVisibility(View.VISIBLE);
			mSelectedIv2.setVisibility(View.INVISIBLE);
			mSelectedTv1.setTextColor(getResources().getColor(
					R.color.select_game_tab_select_color));
			mSelectedTv2.setTextColor(getResources().getColor(
					R.color.forum_text_color));
			mEnssence = false;
			filt(false);
		}
	}

	private void hideFiltView() {
		mFiltlLayout.setVisibility(View.GONE);
		mFiltShow = false;
	}

	private void hideEditPage() {
		LogHelper.i(TAG, mLastTabName);
		// Tab 0 is selected first, so it remains current when the remembered tab was removed
		// during editing.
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
		// Back first leaves drag-edit mode, then closes the edit page, and only then leaves the
		// screen.
		if (mEditPage != null && mEditPage.isEditMode()) {
			mEditPage.stopEdit();
		} else if (mEditPage != null && mEditting) {
			hideEditPage();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Loads this game's saved tab order, stored as a comma-separated fid string keyed by game
	 * name. When none is found, it falls back to the default section names from the game config
	 * and may fetch the config.
	 */
	private void queryIndexs(String key) {
		SQLiteDatabase db = DBHelper.getDatabase(this);
		Cursor cursor = db.query("`forum_index`", null, "key=?",
				new String[] { key }, null, null, null);
		if (cursor.moveToNext()) {
			mIndexs = cursor.getString(cursor.getColumnIndex("indexs"));
			if (mIndexs != null) {
				// saveIndexs leaves a trailing comma, and split drops the trailing empty string,
				// so "12,15," yields ids 12 and 15.
				String[] ids = mIndexs.split(",");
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

	private void saveIndexs(String key) {
		// Each id is followed by a comma, so [12, 15] is stored as "12,15,", and no tabs is stored
		// as an empty string.
		StringBuilder sBuilder = new StringBuilder();
		for (int i = 0; i < mTabIds.size(); i++) {
			sBuilder.append(mTabIds.get(i)).append(",");
		}
		SQLiteDatabase db = DBHelper.getDatabase(this);
		ContentValues cv = new ContentValues();
		cv.put("indexs", sBuilder.toString());
		// A non-null mIndexs means a row for this key was read at startup or written here, so it
		// is updated. Otherwise a row is inserted.
		if (mIndexs != null) {
			db.update("`forum_index`", cv, "key=?",
					new String[] { key });
			LogHelper.i("ddd", "update");
		} else {
			cv.put("key", key);
			// If a row for this key already exists, the insert is ignored rather than failing.
			// mIndexs is then set so that later saves update.
			db.insertWithOnConflict("`forum_index`", null, cv,
					SQLiteDatabase.CONFLICT_IGNORE);
			mIndexs = sBuilder.toString();
			LogHelper.i("ddd", "insert");
		}
	}

	/**
	 * Logged-in users go to the user center; others go to login with the user-center request code.
	 */
	private void onTopMeClick() {
		boolean isLogin = AppDataHelper.getInstance(this).getBoolean("isLogin",
				false);
		if (isLogin) {
			goToUserCenter(REQUEST_CODE_TO_USER_CENTER);
		} else {
			goToLogin(REQUEST_CODE_TO_USER_CENTER);
		}
	}

	private void onRingClick() {
		boolean isLogin = AppDataHelper.getInstance(this).getBoolean("isLogin",
				false);
		if (isLogin) {
			goToRemind();
		} else {
			goToLogin(REQUEST_CODE_TO_REMIND);
		}
	}

	private void goToUserCenter(int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, ForumUserCenterActivity.class);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * The unread badge is hidden on opening. The thread notices and all three unread counts are
	 * passed as extras.
	 */
	private void goToRemind() {
		Intent intent = new Intent();
		mNewMsgCountTv.setVisibility(View.GONE);
		intent.setClass(this, ForumRemindActivity.class);
		Bundle bundle = new Bundle();
		ForumMessageItem[] array = new ForumMessageItem[mPostList.size()];
		bundle.putParcelableArray("new_msg", mPostList.toArray(array));
		intent.putExtras(bundle);
		intent.putExtra("count1", mNewMsgCount1);
		intent.putExtra("count2", mNewMsgCount2);
		intent.putExtra("count3", mNewMsgCount3);
		startActivity(intent);
	}

	private void goToLogin(int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		intent.putExtra("from", requestCode);
		startActivityForResult(intent, requestCode);
	}

	private void onPostClick() {
		boolean isLogin = AppDataHelper.getInstance(this).getBoolean("isLogin",
				false);
		if (isLogin) {
			// Posting needs the section list to be loaded. Each section is passed as "fid|name",
			// such as "12|News".
			if (mInfoList.size() == 0) {
				Tools.showTips(this, "请稍等板块信息加载完成后再发帖");
			} else {
				Intent intent = new Intent();
				intent.setClass(this, ForumSelectSectionActivity.class);
				ArrayList<String> forumList = new ArrayList<String>();
				for (ForumInfo info : mInfoList) {
					forumList.add(info.fid + "|" + info.name);
				}
				intent.putStringArrayListExtra("forum_list", forumList);
				startActivity(intent);
			}
		} else {
			goToLogin(REQUEST_CODE_TO_POST_ARTICLE);
		}
	}

	/**
	 * Applies the filter only to the displayed lists and closes the filter menu. Before the first
	 * load mViews is null, and nothing changes.
	 */
	private void filt(boolean isEssence) {
		if (mViews != null) {
			for (int i = 0; i < mViews.size(); i++) {
				ForumListView listView = (ForumListView) mViews.get(i);
				listView.filt(isEssence);
			}
			mFiltlLayout.setVisibility(View.GONE);
			mFiltShow = false;
		}
	}

	class ListViewTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideFiltView();
			// Returns false so the list still receives the touch and scrolls normally.
			return false;
		}
	}

	/**
	 * Runs on GetNewMsgTask's background thread and makes three notice requests in turn. Items
	 * whose newnew is 1 are counted as unread. Each request is independent, so one that fails or
	 * parses badly leaves only its own count at zero.
	 */
	private void getPmlist() {
		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;
		int code = 0;
		String hostUrl = ForumHelper.getHostUrl(this);
		String url = hostUrl + "request_name=notice&filter=threads&page=1";
		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url,
				null, 0);
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject res = jsonObj.getJSONObject("result");
				code = res.getInt("code");
				// Thread notices are the only ones kept. mPostList is cleared only once a response
				// with a result object has parsed.
				mPostList.clear();
				if (200 == code) {
					JSONArray threadlist = jsonObj.getJSONArray("pmlist");
					for (int i = 0; i < threadlist.length(); i++) {
						ForumMessageItem post = new ForumMessageItem(
								threadlist.getJSONObject(i));
						if (1 == Integer.parseInt(post.newnew)) {
							mNewMsgCount1++;
						}
						mPostList.add(post);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// System notices are counted into the second count and not stored.
		url = hostUrl + "request_name=notice&filter=systempm&page=1";
		jsonString = ForumUrlHelper
				.doHttpWithCookieAndTry(this, url, null, 0);
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);
			try {
				code = 0;
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject res = jsonObj.getJSONObject("result");
				code = res.getInt("code");
				if (200 == code) {
					JSONArray threadlist = jsonObj.getJSONArray("pmlist");
					for (int i = 0; i < threadlist.length(); i++) {
						ForumMessageItem post = new ForumMessageItem(
								threadlist.getJSONObject(i));
						if (1 == Integer.parseInt(post.newnew)) {
							mNewMsgCount2++;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Friend notices are counted into the third count and not stored.
		url = hostUrl + "request_name=notice&filter=friend&page=1";
		jsonString = ForumUrlHelper
				.doHttpWithCookieAndTry(this, url, null, 0);
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);
			try {
				code = 0;
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject res = jsonObj.getJSONObject("result");
				code = res.getInt("code");
				if (200 == code) {
					JSONArray threadlist = jsonObj.getJSONArray("pmlist");
					for (int i = 0; i < threadlist.length(); i++) {
						ForumMessageItem post = new ForumMessageItem(
								threadlist.getJSONObject(i));
						if (1 == Integer.parseInt(post.newnew)) {
							mNewMsgCount3++;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the '#'-separated default section names from the stored game config for gameId. If
	 * none are found and getAgain is true, it shows the loading state and fetches the config.
	 * GetGameConfigTask calls back with getAgain false, so the config is fetched at most once per
	 * round.
	 */
	private void querySectionNames(int gameId, boolean getAgain) {
		SQLiteDatabase db = DBHelper.getDatabase(this);
		String sections = null;
		Cursor cursor = db
				.query(" `game_config` ", new String[] { "link" },
						"game_id=? and template=? and name=?",
						new String[] { Integer.toString(gameId), "接口",
								"论坛默认版块" }, null, null, null);
		if (cursor.moveToNext()) {
			sections = cursor.getString(0);
			// Defaults are taken only when no saved tab order exists.
			if (mTabIds.size() == 0) {
				mDefaultSectionNames = sections.split("#");
			}
			LogHelper.i(TAG, sections);
		}
		cursor.close();
		if ((mDefaultSectionNames == null || mDefaultSectionNames.length == 0)
				&& getAgain) {
			mGetConfig = true;
			mLoadingView.showLoadingImage();
			mLoadingView.hideStateImage();
			mLoadingView.setText(getResources().getString(R.string.loading_text));
			mTabHost.setVisibility(View.INVISIBLE);
			mLoadingView.setVisibility(View.VISIBLE);
			new GetGameConfigTask().execute();
		}
	}

	/**
	 * Pages are the list views themselves. The adapter keeps its own copy of the list, so
	 * instantiateItem returns the view and isViewFromObject compares identity.
	 */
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
			// Positions beyond the copied list are ignored rather than indexed.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the user-center and remind result codes clear the stored thread notices.
		switch (resultCode) {
		case RESULT_CODE_FORUM_USER_CENTER:
			mPostList.clear();
			break;
		case RESULT_CODE_FORUM_REMIND:
			mPostList.clear();
			break;
		default:
			break;
		}

		if (AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			CheckIfIsVisitorTask task = new CheckIfIsVisitorTask(this);
			task.execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class GetNewMsgTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			// Shows the sum of the three counts on the badge, capped as "9+"; for example, 3+0+8 =
			// 11 shows "9+", and zero hides it.
			int count = mNewMsgCount1 + mNewMsgCount2 + mNewMsgCount3;
			if (count > 0) {
				String countStr = Integer.toString(count);
				if (count > 9) {
					countStr = "9+";
				}
				mNewMsgCountTv.setText(countStr);
				mNewMsgCountTv.setVisibility(View.VISIBLE);
			} else {
				mNewMsgCountTv.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			getPmlist();
			return null;
		}
	}

	/**
	 * A nonzero game fid marks the game as MGame, which selects the index URL and the JSON format
	 * in GetForumData.
	 */
	private boolean isMGame() {
		if (ForumHelper.getGameFId(this) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private class GetGameConfigTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			CMSHelper.doGetGameConfig(ForumHelper.getGameId(ForumActivity.this),
					ForumActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			querySectionNames(ForumHelper.getGameId(ForumActivity.this), false);
			boolean isMGame = isMGame();
			getData(false, true, isMGame);
			super.onPostExecute(result);
		}
	}

	private class GetSelfProfileTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return getSelfProfile();
		}
	}

	/**
	 * Fetches the user-center data. On code 200 it stores "host#uid" for the check in initData,
	 * and it saves the credit types under the game name.
	 */
	private boolean getSelfProfile() {
		boolean b = false;
		String url = ForumHelper.getHostUrl(this) + "request_name=user_center";
		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url,
				null, 0);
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
					String gameHost = AppDataHelper.getInstance(this)
							.getString("forum_host", null);
					if (gameHost != null) {
						String hostAndUid = gameHost + "#" + uid;
						AppDataHelper.getInstance(this).putString(
								"forum_logined_user_uid", hostAndUid);
					}

					JSONObject extcredits = jsonObj
							.getJSONObject("extcredits");
					// Each key of extcredits is a numeric credit type id; the list is rebuilt,
					// then sorted with the user center's comparator.
					Iterator<String> iterator = extcredits.keys();
					mExtCredits.clear();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONObject item = extcredits.getJSONObject(key);
						ForumExtCredits extCredit = new ForumExtCredits();
						extCredit.typeId = Integer.parseInt(key);
						extCredit.img = item.getString("img");
						extCredit.title = item.getString("title");
						LogHelper.i(TAG, extCredit.title);
						extCredit.unit = item.getString("unit");
						mExtCredits.add(extCredit);
					}
					Collections.sort(mExtCredits,
							new ForumUserCenterActivity.ExtCreditComparator());

					for (int i = 0; i < mExtCredits.size(); i++) {
						mExtCreditTitles.add(mExtCredits.get(i).title);
					}
					StringBuilder sb = new StringBuilder();
					// Builds "title:typeId" pairs joined by commas, such as "Gold:1,Points:2".
					for (int i = 0; i < mExtCredits.size(); i++) {
						sb.append(mExtCredits.get(i).title).append(":")
								.append(mExtCredits.get(i).typeId);
						if (i < mExtCredits.size() - 1) {
							sb.append(",");
						}
					}
					ForumHelper.saveCredits(this, mGameName, sb.toString());
				}
				// Any response whose result code parsed counts as success, including codes other
				// than 200. Only a null response, or a parse failure before the code is read,
				// returns false.
				b = true;
			} catch (JSONException e) {
				// a response already read with a success code still counts
				if (200 == code) {
					b = true;
				} else {
					e.printStackTrace();
				}
			}
		}
		return b;
	}
}
