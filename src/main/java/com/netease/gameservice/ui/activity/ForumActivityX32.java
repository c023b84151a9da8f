/*
 * Shows one game's forum as a row of section tabs over a swipeable pager, with an edit page for
 * choosing, removing and reordering tabs and an all-posts/essence filter. On start, a logged-in
 * user first goes through a visitor check. Its callback loads the saved tab fids from SQLite, or
 * the default section names from the game config, and then runs GetForumData. That task fills
 * mInfoList in the background, and its onPostExecute calls init to rebuild every section structure
 * and choose the shown tabs. mTabIds, mViews and mTabNames describe the shown tabs as parallel
 * lists, while mSectionList, mSectionNames, mTabSpecs and mViews2 are parallel per section. The
 * tab fids are written back on onStop, and new-message counts are polled at most every two
 * minutes.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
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
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumInfoX32;
import com.netease.gameservice.model.ForumMessageItemX32;
import com.netease.gameservice.model.ForumProfileX32;
import com.netease.gameservice.ui.widget.ForumEditPage;
import com.netease.gameservice.ui.widget.ForumEditPage.AddItemInterface;
import com.netease.gameservice.ui.widget.ForumEditPage.ItemClickInterface;
import com.netease.gameservice.ui.widget.ForumEditPage.ItemPositionChangeInterface;
import com.netease.gameservice.ui.widget.ForumEditPage.RemoveItemInterface;
import com.netease.gameservice.ui.widget.ForumListViewX32;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.CheckIfIsVisitorTaskX32;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Commons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every click on the title bar, the edit toggle and the filter options in onClick,
 * switching on the view id.
 */
public class ForumActivityX32 extends BaseActivity implements OnClickListener{
	
	private final static String TAG = "ForumActivityX32";
	
	private TabHost mTabHost;
	private ViewPager mTabContentPager;
	private TabWidget mTabWidget;
	/**
	 * One TabSpec per section, indexed like mSectionList; only the chosen subset is ever added to
	 * mTabHost.
	 */
	private List<TabSpec> mTabSpecs;
	/**
	 * Fids of the shown tabs in display order, kept at the same length and order as mViews and
	 * mTabNames; saveIndexs persists it as the tab choice for this game.
	 */
	private ArrayList<String> mTabIds;
	private ArrayList<String> mTabNames;
	/**
	 * Every section fid as a string, in mInfoList order; mSectionNames, mTabSpecs and mViews2
	 * share its indexes.
	 */
	private ArrayList<String> mSectionList;
	private ArrayList<String> mSectionNames;
	/**
	 * Maps fid to section name; mSectionMap2 is the reverse map from name to fid, used when a tab
	 * is added by name.
	 */
	private HashMap<String, String> mSectionMap;
	private HashMap<String, String> mSectionMap2;
	/**
	 * List views of the shown tabs, parallel to mTabIds; mViews2 holds one list view per section,
	 * parallel to mSectionList.
	 */
	private List<View> mViews;
	private List<View> mViews2;
	/**
	 * Updated by the pager's onPageSelected and read when the edit page opens, to highlight the
	 * current tab.
	 */
	private int mCurTabIndex;
	private TabAdapter mTabAdapter;
	private HorizontalScrollView mScrollView;
	private ForumEditPage mEditPage;
	private Button mEditBtn;
	private TextView mEditTv;
	/**
	 * True while the edit page is visible; onClick and onBackPressed use it to decide whether to
	 * close the page.
	 */
	private boolean mEditting;
	private RelativeLayout mTopMeBtn;
	private RelativeLayout mTopRingBtn;
	private RelativeLayout mTopEditBtn;
	private TextView mNewMsgCountTv;
	private View mFiltlLayout;
	/**
	 * Current filter, true for essence posts; addItem applies it to a newly added tab before
	 * loading it.
	 */
	public boolean mEnssence;
	private ImageView mSelectedIv1;
	private ImageView mSelectedIv2;
	
	private TextView mSelectedTv1;
	private TextView mSelectedTv2;
	private boolean mFiltShow;
	private List<ForumInfoX32> mInfoList;
	/**
	 * Set when querySectionNames starts GetGameConfigTask, so onCheckDone skips its own first
	 * load; the task's onPostExecute loads the index instead.
	 */
	private boolean mGetConfig;
	
	private String mForumIndexUrl;
	private String mForumMGameIndexUrl;
	/**
	 * Default tab names, split on '#' from the game config; init uses them only when no saved tab
	 * fids exist.
	 */
	private String[] mDefaultSectionNames;
	private LoadingWidget mLoadingView;
	
	/**
	 * Raw comma-separated ids read from (or saved to) the database. Non-null means a row already
	 * exists, so saveIndexs updates it rather than inserting.
	 */
	private String mIndexs;
	
	/**
	 * Name of the tab that was current when the edit page opened; hideEditPage reselects it.
	 */
	private String mLastTabName;
	
	/**
	 * Filled from the index response and handed to the user center screen.
	 */
	private ForumProfileX32 mProfileX32;
	
	private AddItemInterface mAddItemInterface;
	private RemoveItemInterface mRemoveItemInterface;
	private ItemPositionChangeInterface mItemPositionChangeInterface;
	private ItemClickInterface mItemClickInterface;
	
	/**
	 * Account that was logged in at the last onStop, or null; onResume compares it with the
	 * current account to detect a login change.
	 */
	private String mAccount;
	/**
	 * Form hash from the index response, forwarded to the remind and section-select screens.
	 */
	private String mFormHash;
	
	/**
	 * Unread counts from the note list, the system message list and the new friend list, filled in
	 * getPmlist.
	 */
	private int mNewMsgCount1;
	private int mNewMsgCount2;
	private int mNewMsgCount3;
	
	/**
	 * Items from the note list only; passed as a parcelable array to the remind screen.
	 */
	private List<ForumMessageItemX32> mMsgList;
	/**
	 * Starts at 0, so the first getNewMsg call always passes the two-minute gap check.
	 */
	private long mLastGetMsgTime;
	
	private CheckIfIsVisitorTaskX32.OnCheckListener mOnCheckListener;
	private String mGameName;
	/**
	 * True until the first visitor check completes (or at once when not logged in); it picks
	 * between the first-load and reload paths in onCheckDone and onResume.
	 */
	private boolean mIsFirst;
	private boolean mIsMGame;
	
	/**
	 * Request codes for startActivityForResult; goToLogin also puts them in the "from" extra.
	 */
	public static final int REQUEST_CODE_TO_USER_CENTER = 1;
	public static final int REQUEST_CODE_TO_REMIND = 2;
	public static final int REQUEST_CODE_TO_POST_ARTICLE = 3;
	public static final int REQUEST_CODE_TO_FRIEND = 4;
	
	/**
	 * Result codes; onActivityResult acts only on RESULT_CODE_FORUM_USER_CENTER and
	 * RESULT_CODE_FORUM_REMIND.
	 */
	public static final int RESULT_CODE_FORUM_USER_CENTER = 1;
	public static final int RESULT_CODE_FORUM_REMIND = 2;
	public static final int RESULT_CODE_POST_ARTICLE = 3;
	public static final int RESULT_CODE_FRIEND = 4;
	public static final int RESULT_CODE_LOGOUT = 5;
	
	/**
	 * Public and static, so it holds across instances. When it is not NOT_A_FID, onResume selects
	 * and refreshes the tab with this fid and then resets it, so each value is handled once.
	 */
	public static int mPostFid = -1;
	public static final int NOT_A_FID = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before initData, because initData calls showLoadingView, which uses
		// mLoadingView and mTabHost.
		setContentView(R.layout.forum_activity_layout);
		
		initView();
		initData();
	}
	
	/**
	 * Looks up the views and wires the click listeners. The "name" extra becomes the title and
	 * also the database key under which the tab choice is saved.
	 */
	private void initView() {
		LinearLayout backBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		backBtn.setOnClickListener(this);
		
		mGameName = getIntent().getStringExtra("name");
		TextView titleText = (TextView) findViewById(R.id.titlebar_title);
		titleText.setText(mGameName);
		
		ImageView downTriImageView = (ImageView)findViewById(R.id.titlebar_down_triangle);
		downTriImageView.setVisibility(View.VISIBLE);
		RelativeLayout forumlayout = (RelativeLayout)findViewById(R.id.titlebar_title_layout);
		forumlayout.setOnClickListener(this);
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
		// setup() is required before tabs can be added to a TabHost that is not hosted by a
		// TabActivity.
		mTabHost.setup();
		mTabContentPager = (ViewPager) findViewById(R.id.tab_content_pager);
		// Keeps three pages on each side of the current one alive, so TabAdapter.destroyItem is
		// not called for nearby tabs while swiping.
		mTabContentPager.setOffscreenPageLimit(3);
		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
		mScrollView = (HorizontalScrollView) findViewById(R.id.tab_widget_scroller);
		
		mLoadingView = (LoadingWidget) findViewById(R.id.forum_loading_view);
		
		mEditBtn = (Button) findViewById(R.id.btn_forum_edit);
		mEditTv = (TextView) findViewById(R.id.tv_forum_edit);
		mEditBtn.setOnClickListener(this);
		RelativeLayout editLayout = (RelativeLayout) findViewById(R.id.rlayout_forum_edit);
		editLayout.setOnClickListener(this);
		mEditPage = (ForumEditPage) findViewById(R.id.edit_forum_page);
		
		mFiltlLayout = findViewById(R.id.llayout_forum_filt);
		LinearLayout allPostsLayout = (LinearLayout) findViewById(R.id.llayout_forum_all_posts);
		allPostsLayout.setOnClickListener(this);
		LinearLayout essencePostsLayout = (LinearLayout) findViewById(R.id.llayout_forum_essence_posts);
		essencePostsLayout.setOnClickListener(this);
		mSelectedIv1 = (ImageView) findViewById(R.id.iv_forum_selected1);
		mSelectedIv2 = (ImageView) findViewById(R.id.iv_forum_selected2);
		mSelectedTv1 = (TextView) findViewById(R.id.tv_forum_selected1);
		mSelectedTv2 = (TextView) findViewById(R.id.tv_forum_selected2);
	}
	
	/**
	 * Resets the lists and counters and builds the visitor-check callback. It then starts the
	 * first load, going through the visitor check only for a logged-in user.
	 */
	private void initData() {
		mInfoList = new ArrayList<ForumInfoX32>();
		mTabIds = new ArrayList<String>();
		mMsgList = new ArrayList<ForumMessageItemX32>();
		
		mFiltShow = false;
		mGetConfig = false;
		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;
		
		mIsFirst = true;
		mIsMGame = isMGame();
		mForumMGameIndexUrl = ForumUrlHelperX32.forumIndexUrl(ForumActivityX32.this);
		mForumIndexUrl = ForumUrlHelperX32.forumIndexUrl(ForumActivityX32.this);
		
		mProfileX32 = new ForumProfileX32();
		
		// onCheckFail falls back to a load without cookies. On the first success, onCheckDone
		// loads the saved tab fids and a cookie-based first load; on later successes it reloads
		// with first=false, so init clears the existing tabs. Both success paths refresh the
		// message counts.
		mOnCheckListener = new CheckIfIsVisitorTaskX32.OnCheckListener() {
			
			@Override
			public void onCheckFail(String msg) {
				showLoadingView();
				getData(false, false, mIsMGame);
				Commons.toast(ForumActivityX32.this, getResources().getString(R.string.forum_vistor_check_fail),
						Toast.LENGTH_SHORT);
			}
			
			@Override
			public void onCheckDone(boolean isVisitor) {
				if (mIsFirst) {
					queryIndexs(mGameName);
					// When queryIndexs found no saved fids and no stored defaults, it has started
					// GetGameConfigTask, which does the first load itself.
					if (!mGetConfig) {
						getData(true, true, mIsMGame);
					}
					mIsFirst = false;
				}
				else {
					getData(true, false, mIsMGame);
				}
				getNewMsg();
			}
		};
		
		// Without a login, queryIndexs is never called, so mTabIds and mDefaultSectionNames stay
		// empty and init shows the first four sections.
		if (AppDataHelper.getInstance(ForumActivityX32.this).getBoolean("isLogin", false)) {
			showLoadingView();
			new CheckIfIsVisitorTaskX32(ForumActivityX32.this, mOnCheckListener).execute();
		}
		else {
			showLoadingView();
			getData(false, false, mIsMGame);
			mIsFirst = false;
		}
	}
	
	@Override
	protected void onStart() {
		// Records the current game name in shared app data each time the activity becomes visible.
		AppDataHelper.getInstance(ForumActivityX32.this).putString("game_current_game_name", mGameName);
		super.onStart();
	}

	@Override
	protected void onResume() {
		System.gc();
		
		// Finds the shown tab whose fid matches mPostFid, selects it, refreshes its list and
		// clears the marker.
		if (mPostFid != NOT_A_FID) {
			for (int i = 0; i < mTabIds.size(); ++i) {
				if (mPostFid != Integer.parseInt(mTabIds.get(i))) {
					continue;
				}
				LogHelper.i(TAG, "after post1 " + mPostFid);
				mTabHost.setCurrentTab(i);
				((ForumListViewX32)mViews.get(i)).refresh();
				mPostFid = NOT_A_FID;
				break;
			}
			
			if (mPostFid != NOT_A_FID) {
				for (int i = 0; i < mSectionList.size(); ++i) {
					LogHelper.i(TAG, "after post2 " + mPostFid);
					((ForumListViewX32)mViews2.get(i)).refresh();
					mPostFid = NOT_A_FID;
					break;
				}
			}
		}
		
		boolean getMsg = true;
		
		// Skipped on the first pass, because initData has already started loading.
		if (!mIsFirst) {
			if (AppDataHelper.getInstance(ForumActivityX32.this).getBoolean("isLogin", false)) {
				String account = AppDataHelper.getInstance(ForumActivityX32.this).getString("account", null);
				// mAccount is set only in onStop, so this catches a login or an account switch
				// made while another screen was on top. The visitor check then fetches messages
				// itself, which is why getMsg becomes false.
				if (mAccount == null || !mAccount.equals(account)) {
					showLoadingView();
					new CheckIfIsVisitorTaskX32(ForumActivityX32.this, mOnCheckListener)
							.execute();
					
					getMsg = false;
				}
			}
			else {
				// The user was logged in at onStop but is logged out now, so the forum is reloaded
				// without cookies.
				if (mAccount != null) {
					showLoadingView();
					getData(false, false, mIsMGame);
				}
			}
		}
		
		if (getMsg) {
			getNewMsg();
		}
		super.onResume();
	}
	
	/**
	 * Clears the counts and the note list, then starts GetNewMsgTask only when logged in and more
	 * than 120 s have passed since the last start. For example, with a start at t=0 s, a call at
	 * 90 s is skipped and one at 121 s fetches. Because the clearing happens even when the fetch
	 * is skipped, goToRemind would then pass zero counts and an empty list.
	 */
	private void getNewMsg() {
		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;
		mMsgList.clear();
		
		long curTime = System.currentTimeMillis();
		if (curTime - mLastGetMsgTime > 120 * 1000
				&& AppDataHelper.getInstance(ForumActivityX32.this).getBoolean("isLogin", false)) {
			new GetNewMsgTask().execute();
			mLastGetMsgTime = curTime;
		}
	}
	
	/**
	 * Runs getPmlist off the UI thread, then updates the title-bar badge on the UI thread.
	 */
	private class GetNewMsgTask extends AsyncTask<Void, Void , Void> {

		@Override
		protected void onPostExecute(Void result) {
			// The badge shows the sum of the three counts, capped as "9+". For example, 4 + 3 + 5
			// = 12 shows "9+", and a total of 0 hides the badge.
			int count = mNewMsgCount1 + mNewMsgCount2 + mNewMsgCount3;
			if (count > 0) {
				String countStr = Integer.toString(count);
				if (count > 9) {
					countStr = "9+";
				}
				mNewMsgCountTv.setText(countStr);
				mNewMsgCountTv.setVisibility(View.VISIBLE);
			}
			else {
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
	
	@Override
	protected void onStop() {
		// Persists the current tab order under the game name, so the next visit restores it
		// through queryIndexs.
		saveIndexs(mGameName);
		
		if (AppDataHelper.getInstance(ForumActivityX32.this).getBoolean("isLogin", false)) {
			mAccount = AppDataHelper.getInstance(ForumActivityX32.this).getString("account", null);
		}
		else {
			mAccount = null;
		}
		
		super.onStop();
	}
	
	private void getData(boolean useCookie, boolean first, boolean isMGame) {
		new GetForumData(useCookie, first, isMGame).execute();
	}
	
	/**
	 * Uses INVISIBLE rather than GONE for the tab host, so its layout space is kept while the
	 * loading widget covers it.
	 */
	private void showLoadingView() {
		mLoadingView.showLoadingImage();
		mLoadingView.hideStateImage();
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		mTabHost.setVisibility(View.INVISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	/**
	 * Loads the forum index and builds mInfoList in the background. The constructor arguments are
	 * kept so the retry on failure repeats the same request.
	 */
	class GetForumData extends AsyncTask<Void, Void, Boolean> {
		
		private boolean mUseCookie;
		private boolean mFirst;
		private boolean mMGame;
		
		public GetForumData(boolean useCookie, boolean first, boolean isMGame) {
			mUseCookie = useCookie;
			mFirst = first;
			mMGame = isMGame;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Success needs both a true result and at least one section. init creates the
			// edit-page callbacks, so they can only be passed to mEditPage after it runs.
			if (result != null && result && mInfoList.size() > 0) {
				mLoadingView.setVisibility(View.GONE);
				mTabHost.setVisibility(View.VISIBLE);
				
				init(mFirst);
				mEditPage.initView(mSectionNames, mTabNames);
				mEditPage.setAddItemInterface(mAddItemInterface);
				mEditPage.setRemoveItemInterface(mRemoveItemInterface);
		        mEditPage.setItemPositionChange(mItemPositionChangeInterface);
		        mEditPage.setItemClickInterface(mItemClickInterface);
			}
			else {
				// On failure the widget switches to its error text and image, and any touch-down
				// on it starts the same request again; the listener returns true, so it consumes
				// every touch.
				mLoadingView.setText(getResources().getString(R.string.loading_fail));
				mLoadingView.setStateImageResource(R.drawable.loading_fail);
				mLoadingView.showStateImage();
				mLoadingView.hideLoadingImage();
				
				// tapping the failure view retries the request
				mLoadingView.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							getData(mUseCookie, mFirst, mMGame);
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

		@SuppressLint("UseSparseArrays")
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = true;
			
			String url;
			// Chooses the URL from the activity's mIsMGame field.
			if (mIsMGame) {
				url = mForumMGameIndexUrl;
			}
			else {
				url = mForumIndexUrl;
			}
			
			String res;
			// A cookie-based request is used only when the caller asked for one and the user is
			// logged in; otherwise it is a plain GET.
			if (mUseCookie && AppDataHelper.getInstance(ForumActivityX32.this)
					.getBoolean("isLogin", false)) {
				res = ForumUrlHelperX32.doHttpWithNewCookie(ForumActivityX32.this, url, null, 0);
			}
			else {
				res = HttpHelper.doHttpGet(url);
			}
			
			if (res != null) {
				try {
					JSONObject jObject = new JSONObject(res);
					// The profile fields are read with getString, so a missing field throws
					// JSONException and the task reports failure. Only formhash is optional.
					JSONObject variables = jObject.getJSONObject("Variables");
					
					mFormHash = variables.optString("formhash");
					mProfileX32.member_uid = variables.getString("member_uid");
					mProfileX32.member_username = variables.getString("member_username");
					mProfileX32.member_avatar = variables.getString("member_avatar");
					// Swaps the "small" part of the avatar URL for "middle", e.g.
					// ".../avatar_small.jpg" becomes ".../avatar_middle.jpg".
					mProfileX32.member_avatar = mProfileX32.member_avatar.replace("small", "middle");
					mProfileX32.groupid = variables.getString("groupid");
					mProfileX32.ismoderator = variables.getString("ismoderator");
					mProfileX32.readaccess = variables.getString("readaccess");
					
					String gameHost = AppDataHelper.getInstance(ForumActivityX32.this)
							.getString("forum_host", null);
						if (AppDataHelper.getInstance(ForumActivityX32.this)
								.getBoolean("isLogin", false)) {
							// Stored as forum host and uid joined by '#' while logged in, and
							// cleared otherwise.
							String hostAndUid = gameHost + "#" + mProfileX32.member_uid;
							AppDataHelper.getInstance(ForumActivityX32.this)
									.putString("forum_logined_user_uid", hostAndUid);
						}
						else {
							AppDataHelper.getInstance(ForumActivityX32.this)
									.putString("forum_logined_user_uid", null);
						}
					
					// In this branch the sections are a flat "sublist". A name containing '|'
					// keeps only the part after the first '|', and HTML is filtered out of the
					// name.
					if (mIsMGame) {
						JSONArray sublist = variables.getJSONArray("sublist");
						
						mInfoList.clear();
						String redirectFids = AppDataHelper.getInstance(ForumActivityX32.this)
								.getString("forum_redirect_fids", null);
						for (int i = 0; i < sublist.length(); ++i) {
							JSONObject sub = sublist.getJSONObject(i);
							ForumInfoX32 info = new ForumInfoX32();
							info.fid = sub.getInt("fid");
							info.name = sub.getString("name");
							if (info.name != null && info.name.contains("|")) {
								info.name = info.name.split("\\|")[1];
							}
							if (info.name != null) {
								info.name = Commons.filterHtml(info.name);
							}
							info.threads = sub.getString("threads");
							info.posts = sub.getString("posts");
							info.todayposts = sub.getString("todayposts");
							info.icon = sub.optString("icon");
							
							// redirected sections and duplicate names are skipped
							boolean add = true;
							// Any fid listed in the comma-separated "forum_redirect_fids" setting
							// is skipped, as is any name already in mInfoList. For example, with
							// "12,15" a section with fid 15 is left out.
							if (redirectFids != null) {
								String fids[] = redirectFids.split(",");
								if (fids != null) {
									for (int j = 0; j < fids.length; ++j) {
										add = true;
										if (info.fid == Integer.parseInt(fids[j])) {
											add = false;
											break;
										}
									}
								}
							}
							
							if (add) {
								for (int j = 0; j < mInfoList.size(); ++j) {
									if (info.name.equals(mInfoList.get(j).name)) {
										add = false;
										break;
									}
								}
								if (add) {
									mInfoList.add(info);
								}
							}
						}
					}
					else {
						// In this branch, catlist supplies the display order as fid strings
						// gathered from every category's "forums" array.
						List<String> fidList = new ArrayList<String>();
						JSONArray catlist = variables.getJSONArray("catlist");
						for (int i = 0; i < catlist.length(); ++i) {
							JSONObject item = catlist.getJSONObject(i);
							JSONArray forums = item.optJSONArray("forums");
							if (forums != null) {
								for (int j = 0; j < forums.length(); ++j) {
									fidList.add(forums.getString(j));
								}
							}
						}
						
						JSONArray postlist = variables.getJSONArray("forumlist");
						// Maps each top-level forum fid to its cleaned sub forums, or to a list
						// holding only the forum itself.
						Map<Integer, ArrayList<ForumInfoX32>> infoMap = new HashMap<Integer, ArrayList<ForumInfoX32>>();
						for (int i = 0; i < postlist.length(); ++i) {
							JSONObject item = postlist.getJSONObject(i);
							ForumInfoX32 info = infoX32FromJson(item);
							
							JSONArray sublist = item.optJSONArray("sublist");
							ArrayList<ForumInfoX32> subInfoList = new ArrayList<ForumInfoX32>();
							if (sublist != null && sublist.length() > 0) {
								for (int j = 0; j < sublist.length(); ++j) {
									JSONObject subItem = sublist.getJSONObject(j);
									ForumInfoX32 subInfo = infoX32FromJson(subItem);
									
									if (subInfo.name != null && subInfo.name.contains("|")) {
										subInfo.name = subInfo.name.split("\\|")[1];
									}
									
									if (subInfo.name != null) {
										subInfo.name = Commons.filterHtml(subInfo.name);
									}
									
									subInfoList.add(subInfo);
								}
							}
							
							// a forum without sub forums stands for itself
							if (subInfoList.size() == 0) {
								subInfoList.add(info);
							}
							
							infoMap.put(info.fid, subInfoList);
						}
						
						// Builds mInfoList in catlist order and drops repeated names. For example,
						// catlist ["3","7"], where forum 3 has sub forums A and B and forum 7 has
						// none and is named C, gives A, B, C.
						mInfoList.clear();
						for (int i = 0; i < fidList.size(); ++i) {
							ArrayList<ForumInfoX32> infoList = infoMap.get(Integer.parseInt(fidList.get(i)));
							for (int j = 0; j < infoList.size(); ++j) {
								Log.i(TAG, infoList.get(j).name);
								boolean add = true;
								for (int k = 0; k < mInfoList.size(); ++k) {
									if (infoList.get(j).name.equals(mInfoList.get(k).name)) {
										add = false;
										break;
									}
								}
								if (add) {
									mInfoList.add(infoList.get(j));
								}
							}
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					b = false;
				}
			}
			else {
				b = false;
			}
			
			return b;
		}
		
	}
	
	/**
	 * Pager adapter whose page object is the view itself. The constructor copies the given list,
	 * so later changes to mViews take effect only after a new adapter is set, which is why the
	 * tab-edit callbacks create a new one each time.
	 */
	private class TabAdapter extends PagerAdapter {
		
		private List<View> tabViews = new ArrayList<View>();

		private TabAdapter(List<View> views) {
			for (int i = 0; i < views.size(); ++i) {
				tabViews.add(views.get(i));
			}
		}
		
		public void setViews(List<View> views) {
			tabViews.clear();
			for (int i = 0; i < views.size(); ++i) {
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
			return (view == obj);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// Guards against positions beyond the current list after it has shrunk.
			if (position < tabViews.size()) {
				container.removeView(tabViews.get((position)));
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(tabViews.get(position));
			LogHelper.i(TAG, "add view at position : " + position);
			
			return tabViews.get(position);
		}
	}
	
	/**
	 * Rebuilds the per-section structures from mInfoList and then picks the shown tabs. Saved fids
	 * are used first in their saved order, then the configured default names in config order, and
	 * otherwise the first four sections. Only the list views of shown tabs load data. It also
	 * wires the pager and the tab host to follow each other and creates the edit-page callbacks.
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
        
        for (ForumInfoX32 info : mInfoList) {
        	String idStr = Integer.toString(info.fid);
        	String nameStr = info.name;
	    	mSectionMap.put(idStr, nameStr);
	    	mSectionList.add(idStr);
			mSectionNames.add(nameStr);
			mSectionMap2.put(nameStr, idStr);
        }
        
        // drop saved tab ids whose section no longer exists
        {
			Iterator<String> iterator = mTabIds.iterator();
	    	while(iterator.hasNext()) {
	    	    String id = iterator.next();
	    	    boolean exit = false;
	    	    for (int i = 0; i < mSectionList.size(); ++i) {
	    	    	if (id.equals(mSectionList.get(i))) {
	    	    		exit = true;
	    	    		break;
	    	    	}
	    	    }
	    	    if (!exit) {
	    	    	iterator.remove();
	    	    }	
	    	}
        }
        
        if (mSectionList.size() != 0) {
        
        for (String itemKey : mSectionList) {
        	// Each TabSpec shows an inflated label and a blank content view; the real list is
        	// shown by the pager at the same index.
        	View v = LayoutInflater.from(this).inflate(R.layout.forum_tab_item_layout, null);
        	TextView label = (TextView) v.findViewById(R.id.tab_label);
        	label.setText(mSectionMap.get(itemKey));
        	TabHost.TabSpec tabSpec = mTabHost.newTabSpec(itemKey).setIndicator(v).setContent(R.id.blank_view);
        	ForumListViewX32 view = new ForumListViewX32(ForumActivityX32.this);
        	view.initWithFid(Integer.parseInt(itemKey));
        	view.getRefreshableView().setOnTouchListener(new ListViewTouchListener());
        	mViews2.add(view);
        	mTabSpecs.add(tabSpec);
		}
		
        // On a reload the old tabs must be removed before the new ones are added; a first load
        // starts with none.
        if (!first) {
        	mTabHost.clearAllTabs();
        	
        	mTabWidget.removeAllViewsInLayout();
        }
        
        // Walks mTabIds in saved order, so the tabs appear in that order. For example, sections
        // [5,8,9] with mTabIds ["9","5"] give tabs 9 and then 5.
        if (mTabIds.size() > 0) {
        	for (int i = 0; i < mTabIds.size(); ++i) {
	        	for (int j = 0; j < mSectionList.size(); ++j) {
	        		if (!mSectionList.get(j).equals(mTabIds.get(i))) {
	        			continue;
	        		}
	        		mTabHost.addTab(mTabSpecs.get(j));
	        		((ForumListViewX32)mViews2.get(j)).getData();
	        		mViews.add(mViews2.get(j));
	        		mTabNames.add(mSectionNames.get(j));
	        		LogHelper.i(TAG, "add1 " + mSectionNames.get(j));
	        		break;
	        	}
        	}
        }
        else {
        	for (int i = 0; mDefaultSectionNames != null && i < mDefaultSectionNames.length; ++i) {
        		for (int j = 0; j < mSectionNames.size(); ++j) {
	        		if (!mDefaultSectionNames[i].equals(mSectionNames.get(j))) {
	        			continue;
	        		}
	        		mTabHost.addTab(mTabSpecs.get(j));
	        		((ForumListViewX32)mViews2.get(j)).getData();
	        		mViews.add(mViews2.get(j));
	        		mTabNames.add(mSectionMap.get(mSectionList.get(j)));
	        		mTabIds.add(mSectionList.get(j));
	        		LogHelper.i(TAG, "add2 " + mSectionNames.get(j));
	        		break;
	        	}
			}
        	
        	// no configured defaults matched: show the first four sections
        	if (mTabIds.size() == 0) {
            	for (int i = 0; i < 4 && i < mViews2.size(); ++i) {
            		mTabHost.addTab(mTabSpecs.get(i));
            		((ForumListViewX32)mViews2.get(i)).getData();
            		mViews.add(mViews2.get(i));
            		mTabNames.add(mSectionMap.get(mSectionList.get(i)));
            		mTabIds.add(mSectionList.get(i));
            		LogHelper.i(TAG, "add3 " + mSectionNames.get(i));
    			}
        	}
        }
        
        mTabAdapter = new TabAdapter(mViews);
        mTabContentPager.setAdapter(mTabAdapter);
        // Swiping the pager selects the matching tab; the tab-change listener below moves the
        // pager back the other way, keeping both in step.
        mTabContentPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				mTabHost.setCurrentTab(position);
				mCurTabIndex = position;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
        
        mTabHost.setCurrentTab(0);
        
        // Adds the named section as the last tab and appends it to the three parallel lists. It
        // loads the tab's data and replaces the adapter, then addSection(false) switches the
        // filter UI and every shown tab to all posts.
        mAddItemInterface = new AddItemInterface() {
			
			@Override
			public void addItem(String text) {
				for (int i = 0; i < mSectionNames.size(); ++i) {
	        		if (!text.equals(mSectionNames.get(i))) {
	        			continue;
	        		}
	        		LogHelper.i(TAG, text + "  add");
	        		mTabHost.addTab(mTabSpecs.get(i));
	        		mTabNames.add(text);
	        		mTabIds.add(mSectionMap2.get(text));
	        		ForumListViewX32 view = ((ForumListViewX32)mViews2.get(i));
	        		if (mEnssence) {
	        			view.filt(true);
	        		}
	        		view.getData();
	        		mViews.add(view);
	        		mTabAdapter = new TabAdapter(mViews);
	            	mTabContentPager.setAdapter(mTabAdapter);
	        		addSection(false);
	        		break;
	        	}
				LogHelper.i(TAG, "" + mViews.size());
			}
		};
		
		// Removes the named tab from the parallel lists, then clears the tab host and re-adds the
		// remaining specs in list order, so the tab indexes match mViews again.
		mRemoveItemInterface = new RemoveItemInterface() {
			
			@Override
			public void removeItem(String text) {
				for (int i = 0; i < mTabNames.size(); ++i) {
	        		if (!text.equals(mTabNames.get(i))) {
	        			continue;
	        		}

	        		mTabHost.clearAllTabs();
	        		
	        		mViews.remove(i);
	        		mTabNames.remove(i);
	        		mTabIds.remove(i);
	        		
	        		for (int j = 0; j < mTabNames.size(); ++j) {
		        		for (int k = 0; k < mSectionNames.size(); ++k) {
			        		if (mTabNames.get(j).equals(mSectionNames.get(k))) {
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
		};
		
		// Moves the tab at index from to index to and shifts the tabs in between by one. For
		// example, [A,B,C,D] with from=1 and to=3 becomes [A,C,D,B]. The tabs are then re-added in
		// the new order and a new adapter is set.
		mItemPositionChangeInterface = new ItemPositionChangeInterface() {
			
			@Override
			public void changePosition(int from, int to) {
				LogHelper.i(TAG, "change from " + from + " to " + to);
				mTabHost.setCurrentTab(0);
				mTabHost.clearAllTabs();
				
				View tmpView = mViews.get(from);
				String tmpName = mTabNames.get(from);
				String tmpId = mTabIds.get(from);
				if (from < to) {
					for (int i = from; i < to; ++i) {
						mViews.set(i, mViews.get(i+1));
						mTabNames.set(i, mTabNames.get(i+1));
						mTabIds.set(i, mTabIds.get(i+1));
					}
				}
				else {
					for (int i = from; i > to; --i) {
						mViews.set(i, mViews.get(i-1));
						mTabNames.set(i, mTabNames.get(i-1));
						mTabIds.set(i, mTabIds.get(i-1));
					}
				}
				mViews.set(to, tmpView);
				mTabNames.set(to, tmpName);
				mTabIds.set(to, tmpId);
				
				for (int i = 0; i < mTabNames.size(); ++i) {
	        		for (int j = 0; j < mSectionNames.size(); ++j) {
		        		if (mTabNames.get(i).equals(mSectionNames.get(j))) {
		        			mTabHost.addTab(mTabSpecs.get(j));
		        			break;
		        		}
		        	}
	        	}
				
				mTabAdapter = new TabAdapter(mViews);
				mTabContentPager.setAdapter(mTabAdapter);
			}
		};
        }
		
		// Selects the clicked tab and closes the edit page; unlike hideEditPage, it does not fall
		// back to mLastTabName.
		mItemClickInterface = new ItemClickInterface() {
			
			@Override
			public void onItemClick(String text) {
				for (int i = 0; i < mTabNames.size(); ++i) {
	        		if (mTabNames.get(i).equals(text)) {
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
		
		// Finds the tab's index in mTabIds and moves the pager there without animation. It then
		// scrolls the tab strip so the tab sits 50 px from the left edge, e.g. a tab at left 320
		// scrolls to 270, while a tab at 0 stays at 0.
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				for (int i = 0; i < mTabIds.size(); ++i) {
	        		if (tabId.equals(mTabIds.get(i))) {
	        			mTabContentPager.setCurrentItem(i, false);
	        			if (mTabWidget != null && mTabWidget.getChildAt(i) != null) {
	        				float x = mTabWidget.getChildAt(i).getLeft();
		        			int intX = (int) x;
		        			if (intX > 0) {
		        				intX -= 50;
		        			}
		        			mScrollView.smoothScrollTo(intX, 0);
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
			hideFiltView();
			
			if (mEditting) {
				hideEditPage();
			}
			else {
				// mTabNames is null until the first successful init, so the edit page cannot open
				// before the sections have loaded.
				if (mTabNames == null) {
					break;
				}
				if (mTabNames.size() > mCurTabIndex) {
					mEditPage.setHighLight(mTabNames.get(mCurTabIndex));
					mLastTabName = mTabNames.get(mCurTabIndex);
				}
				
				mEditTv.setVisibility(View.VISIBLE);
				// Shows the number of tabs in the edit header text.
				mEditTv.setText(String.format("%d个栏目点击进入", mTabNames.size()));
				mEditPage.setVisibility(View.VISIBLE);
				mScrollView.setVisibility(View.INVISIBLE);
				mEditBtn.setBackgroundResource(R.drawable.arrow_up_50);
				mTabHost.setCurrentTab(0);
				mEditting = true;
			}
			break;
		
		// The two filter options set the selection marks and text colours and apply the matching
		// filter to every shown tab.
		case R.id.llayout_forum_all_posts:
			mSelectedIv1.setVisibility(View.VISIBLE);
			mSelectedIv2.setVisibility(View.INVISIBLE);
			mSelectedTv1.setTextColor(getResources().getColor(R.color.select_game_tab_select_color));
			mSelectedTv2.setTextColor(getResources().getColor(R.color.forum_text_color));
			mEnssence = false;
			filt(false);
			break;
		case R.id.llayout_forum_essence_posts:
			mSelectedIv1.setVisibility(View.INVISIBLE);
			mSelectedIv2.setVisibility(View.VISIBLE);
			mSelectedTv1.setTextColor(getResources().getColor(R.color.forum_text_color));
			mSelectedTv2.setTextColor(getResources().getColor(R.color.select_game_tab_select_color));
			mEnssence = true;
			filt(true);
			break;
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		// The title area toggles the filter panel open and closed.
		case R.id.titlebar_title_layout:
			if (mFiltShow) {
				hideFiltView();
			}
			else {
				mFiltlLayout.setVisibility(View.VISIBLE);
				mFiltShow = true;
			}
			break;
		// titlebar_right_2 leads to the user center, titlebar_right_3 to the remind screen and
		// titlebar_right_4 to section selection for posting; each closes the filter panel.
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
		}
	}
	
	/**
	 * Sets the filter UI and mEnssence, with true meaning essence posts, and applies the filter to
	 * the shown tabs.
	 */
	private void addSection(boolean smooth) {
		if (smooth) {
			mSelectedIv1.setVisibility(View.INVISIBLE);
			mSelectedIv2.setVisibility(View.VISIBLE);
			mSelectedTv1.setTextColor(getResources().getColor(R.color.forum_text_color));
			mSelectedTv2.setTextColor(getResources().getColor(R.color.select_game_tab_select_color));
			mEnssence = true;
			filt(true);
		}
		else {
			mSelectedIv1.setVisibility(View.VISIBLE);
			mSelectedIv2.setVisibility(View.INVISIBLE);
			mSelectedTv1.setTextColor(getResources().getColor(R.color.select_game_tab_select_color));
			mSelectedTv2.setTextColor(getResources().getColor(R.color.forum_text_color));
			mEnssence = false;
			filt(false);
		}
	}
	
	private void hideFiltView() {
		mFiltlLayout.setVisibility(View.GONE);
		mFiltShow = false;
	}
	
	/**
	 * Reselects the tab that was current when the edit page opened, or the first tab if that name
	 * was removed, and restores the tab strip.
	 */
	private void hideEditPage() {
		LogHelper.i(TAG, mLastTabName);
		
		mTabHost.setCurrentTab(0);
		for (int i = 0; i < mTabNames.size(); ++i) {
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
	
	/**
	 * Closes the filter panel on any touch of a list; it returns false so the list still scrolls.
	 */
	class ListViewTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideFiltView();
			
			return false;
		}
		
	}
	
	/**
	 * Back first leaves the edit page's own edit mode, then closes the edit page, and only then
	 * leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if (mEditPage != null && mEditPage.isEditMode()) {
			mEditPage.stopEdit();
		}
		else {
			if (mEditPage != null && mEditting) {
				hideEditPage();
			}
			else {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Builds one section from JSON. On a JSONException the partly filled object is still returned,
	 * e.g. a missing "threads" leaves threads, posts and the later fields unset while fid and name
	 * are kept.
	 */
	private ForumInfoX32 infoX32FromJson(JSONObject item) {
		ForumInfoX32 info = new ForumInfoX32();
		
		try {
			info.fid = item.getInt("fid");
			info.name = item.getString("name");
			
			// Keeps the part after the first '|', and strips HTML only when the name contains
			// "font".
			if (info.name != null && info.name.contains("|")) {
				info.name = info.name.split("\\|")[1];
			}
			
			if (info.name != null && info.name.contains("font")) {
				info.name = Commons.filterHtml(info.name);
			}
			
			info.threads = item.getString("threads");
			info.posts = item.getString("posts");
			info.todayposts = item.getString("todayposts");
			info.description = item.optString("description");
			info.icon = item.optString("icon");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	/**
	 * Loads the comma-separated tab fids saved for this game. A row that exists sets mIndexs, so a
	 * later saveIndexs updates it instead of inserting.
	 */
	private void queryIndexs(String key) {
		SQLiteDatabase db = DBHelper.getDatabase(ForumActivityX32.this);
    	String where = "key=?";
    	String[] selectArgs = {key};
    	
    	Cursor cursor = db.query("`forum_index`", null, where, selectArgs, null, null, null);
    	
    	if (cursor.moveToNext()) {
    		mIndexs = cursor.getString(cursor.getColumnIndex("indexs"));
        	if (mIndexs != null) {
        		// saveIndexs writes a trailing comma, and String.split drops trailing empty
        		// strings, so "5,9," gives ["5","9"].
        		String[] ids = mIndexs.split(",");
        		for (int i = 0; i < ids.length; ++i) {
        			mTabIds.add(ids[i]);
        		}
        	}
		}
    	cursor.close();
    	
    	// With no saved fids, the default names come from the game config; draw=true lets it start
    	// a config fetch when none are stored.
    	if (mTabIds.size() == 0) {
    		int gameId = AppDataHelper.getInstance(ForumActivityX32.this).getInt("forum_game_id", 0);
        	querySectionNames(gameId, true);
    	}
	}
	
	/**
	 * Joins mTabIds with a comma after each entry, e.g. ["5","9"] becomes "5,9,". It updates the
	 * existing row, or inserts one (ignoring a conflicting key) and sets mIndexs so later saves
	 * update.
	 */
	private void saveIndexs(String key) {
		StringBuilder sBuilder = new StringBuilder();
		for (int i = 0; i < mTabIds.size(); ++i) {
			sBuilder.append(mTabIds.get(i)).append(",");
		}
		
		SQLiteDatabase db = DBHelper.getDatabase(ForumActivityX32.this);
		
		ContentValues cv = new ContentValues();
		cv.put("indexs", sBuilder.toString());
		
		if (mIndexs != null) {
			String where = "key=?";
			String[] args = {key};
			db.update("`forum_index`", cv, where, args);
		}
		else {
			cv.put("key", key);
			db.insertWithOnConflict("`forum_index`", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			mIndexs = sBuilder.toString();
		}
	}
	
	/**
	 * Logged-in users go straight to the target screen; others go to login with the same request
	 * code.
	 */
	private void onTopMeClick() {
		if (AppDataHelper.getInstance(ForumActivityX32.this).getBoolean("isLogin", false)) {
			goToUserCenter(REQUEST_CODE_TO_USER_CENTER);
		} else {
			goToLogin(REQUEST_CODE_TO_USER_CENTER);
		}
	}

	private void onRingClick() {
		if (AppDataHelper.getInstance(ForumActivityX32.this).getBoolean("isLogin", false)) {
			goToRemind();
		} else {
			goToLogin(REQUEST_CODE_TO_REMIND);
		}
	}

	private void goToUserCenter(int requestCode) {
		Intent intent = new Intent();
		intent.putExtra("intent_extra_flag_profile", mProfileX32);
		intent.setClass(this, ForumUserCenterActivityX32.class);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Hides the badge, then passes the note list, the three counts and the form hash to the remind
	 * screen.
	 */
	private void goToRemind() {
		Intent intent = new Intent();
		mNewMsgCountTv.setVisibility(View.GONE);
		intent.setClass(this, ForumRemindActivityX32.class);
		Bundle bundle = new Bundle();
		ForumMessageItemX32[] array = new ForumMessageItemX32[mMsgList.size()];
		bundle.putParcelableArray("new_msg", mMsgList.toArray(array));
		intent.putExtras(bundle);
		intent.putExtra("count1", mNewMsgCount1);
		intent.putExtra("count2", mNewMsgCount2);
		intent.putExtra("count3", mNewMsgCount3);
		intent.putExtra("formhash", mFormHash);
		startActivity(intent);
	}

	private void goToLogin(int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		intent.putExtra("from", requestCode);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Posting needs both a login and a loaded section list. Each section is passed as "fid|name",
	 * e.g. "12|" followed by the section name.
	 */
	private void onPostClick() {
		if (AppDataHelper.getInstance(ForumActivityX32.this).getBoolean("isLogin", false)) {
			if (mInfoList.size() == 0) {
				Commons.showTips(this, "请稍等板块信息加载完成后再发帖");
			} else {
				Intent intent = new Intent();
				intent.setClass(this, ForumSelectSectionActivityX32.class);
				ArrayList<String> forumList = new ArrayList<String>();
				for (ForumInfoX32 info : mInfoList) {
					forumList.add(info.fid + "|" + info.name);
				}
				intent.putStringArrayListExtra("forum_list", forumList);
				intent.putExtra("formhash", mFormHash);
				startActivity(intent);
			}
		} else {
			goToLogin(REQUEST_CODE_TO_POST_ARTICLE);
		}
	}

	/**
	 * mViews is null until the first init, in which case nothing is filtered. Only the shown tabs
	 * are filtered, and the filter panel is closed.
	 */
	private void filt(boolean enssence) {
		if (mViews == null) {
			return;
		}
		
		for (int i = 0; i < mViews.size(); ++i) {
			((ForumListViewX32) mViews.get(i)).filt(enssence);
		}
		
		mFiltlLayout.setVisibility(View.GONE);
		mFiltShow = false;
	}
	
	/**
	 * Runs on the GetNewMsgTask background thread and makes three cookie-based requests, for
	 * notes, system messages and new friends. A null response or bad JSON affects only its own
	 * count. Each count is the number of items whose "newnew" value parses to 1, and only the note
	 * items are kept, with an avatar URL built from their author id.
	 */
	private void getPmlist() {
		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;
		
		String url = ForumUrlHelperX32.noteListUrl(this, 1);
		
		String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);
			
			try {
				JSONObject jObject = new JSONObject(jsonString);
				JSONArray list = jObject.getJSONObject("Variables")
						.getJSONArray("list");
				mMsgList.clear();
				
				for (int i = 0; i < list.length(); ++i) {
					ForumMessageItemX32 item = new ForumMessageItemX32(
							list.getJSONObject(i));
					item.avatarurl = ForumUrlHelperX32.makeAvatarUrl(this, item.authorid);
					if (1 == Integer.parseInt(item.newnew)) {
						mNewMsgCount1++;
					}
					mMsgList.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		url = ForumUrlHelperX32.systemMsgUrl(this, 1);
		
		jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);
			
			try {
				JSONObject jObject = new JSONObject(jsonString);
				JSONArray list = jObject.getJSONObject("Variables")
						.getJSONArray("list");
				
				for (int i = 0; i < list.length(); ++i) {
					ForumMessageItemX32 item = new ForumMessageItemX32(
							list.getJSONObject(i));
					if (1 == Integer.parseInt(item.newnew)) {
						mNewMsgCount2++;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		url = ForumUrlHelperX32.newFriendUrl(this, 1);
		
		jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);
			
			try {
				JSONObject jObject = new JSONObject(jsonString);
				JSONArray list = jObject.getJSONObject("Variables")
						.getJSONArray("list");
				
				for (int i = 0; i < list.length(); ++i) {
					ForumMessageItemX32 item = new ForumMessageItemX32(
							list.getJSONObject(i));
					if (1 == Integer.parseInt(item.newnew)) {
						mNewMsgCount3++;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the default tab names from the game_config row matching the game id and the fixed
	 * template and name arguments, splitting the link on '#', e.g. "A#B#C" gives three names. When
	 * none are stored and draw is true, it shows the loading view, sets mGetConfig and fetches the
	 * config in the background.
	 */
	private void querySectionNames(int gameId, boolean draw) {
    	SQLiteDatabase db = DBHelper.getDatabase(ForumActivityX32.this);
    	
    	String table = " `game_config` ";
    	String[] columns = {"link"};
    	String selection = "game_id=? and template=? and name=?";
    	String[] args = {Integer.toString(gameId), "接口", "论坛默认版块"};
    	
        Cursor cursor = db.query(table, columns, selection, args, null, null, null);
        
        if (cursor.moveToNext()){
        	String sections = cursor.getString(0);
			if (mTabIds.size() == 0) {
				mDefaultSectionNames = sections.split("#");
			}
			
			LogHelper.i(TAG, sections);
		}
        
        cursor.close();
        
        // no default sections stored yet: fetch the game config first
        if (mDefaultSectionNames == null || mDefaultSectionNames.length == 0) {
        	if (draw) {
        		mGetConfig = true;
        		mLoadingView.showLoadingImage();
        		mLoadingView.hideStateImage();
        		mLoadingView.setText(getResources().getString(R.string.loading_text));
        		mTabHost.setVisibility(View.INVISIBLE);
        		mLoadingView.setVisibility(View.VISIBLE);
        		
        		new GetGameConfigTask().execute();
        	}
        }
	}
	
	/**
	 * Fetches the game config in the background, then re-reads the default names with draw=false,
	 * so an empty config cannot start another fetch, and runs the first cookie-based load.
	 */
	private class GetGameConfigTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			querySectionNames(ForumHelper.getGameId(ForumActivityX32.this), false);
			getData(true, true, mIsMGame);
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			CMSHelper.doGetGameConfig(ForumHelper.getGameId(ForumActivityX32.this), 
					ForumActivityX32.this);
			return null;
		}
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code, not the request code; returning from the user center or
		// remind screen clears the cached note list.
		switch (resultCode) {
		case RESULT_CODE_FORUM_USER_CENTER:
			mMsgList.clear();
			break;
		case RESULT_CODE_FORUM_REMIND:
			mMsgList.clear();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A non-zero forum fid from ForumHelper selects the flat "sublist" parsing in GetForumData.
	 */
	private boolean isMGame() {
		return ForumHelper.getGameFId(ForumActivityX32.this) != 0;
	}
}
