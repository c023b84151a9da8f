package com.netease.gameservice;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.netease.gameservice.model.BannerItem;
import com.netease.gameservice.model.ForumMessageItem;
import com.netease.gameservice.model.ForumMessageItemX32;
import com.netease.gameservice.model.ForumNativeItem;
import com.netease.gameservice.model.GameConfigItem;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.activity.ForumActivity;
import com.netease.gameservice.ui.activity.ForumActivityX32;
import com.netease.gameservice.ui.activity.ForumInWebActivity;
import com.netease.gameservice.ui.activity.ForumRemindActivity;
import com.netease.gameservice.ui.activity.ForumRemindActivityX32;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivity;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameservice.ui.activity.GameGiftBagActivity;
import com.netease.gameservice.ui.activity.GameGuidanceActivity;
import com.netease.gameservice.ui.activity.GameNewsActivity;
import com.netease.gameservice.ui.activity.LoginActivity;
import com.netease.gameservice.ui.activity.MyGmProfileActivity;
import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.ui.activity.NewsViewerWithTitleBarActivity;
import com.netease.gameservice.ui.activity.WebAppActivity;
import com.netease.gameservice.ui.activity.WebAppLandscapeActivity;
import com.netease.gameservice.ui.fragment.MenuLeftFragment;
import com.netease.gameservice.ui.widget.Banner;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.ForumPostWidget;
import com.netease.gameservice.ui.widget.ForumSectionWidget;
import com.netease.gameservice.ui.widget.ForumSubjectWidget;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.GridViewInScrollView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.UpdateUtils;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the activity callbacks, it handles clicks on the title bar, user and notice buttons, the
 * banner and the six featured tiles through a single onClick switch on view id.
 */
public class MainForumActivity extends FragmentActivity implements
		View.OnClickListener {

	private final String TAG = MainForumActivity.class.getSimpleName();

	private DrawerLayout mDrawerLayout;
	private Banner mBanner;
	private ImageView mLeftTipsImageView;
	private ImageView mRightTipsImageView;
	private LinearLayout mBodyLayout;
	private PullToRefreshScrollView mScrollView;
	private GridViewInScrollView mAssistantGridView;
	private ForumSectionWidget mForumSectionWidget;
	/**
	 * Time of the last back press that showed the exit tip; 0 until then, so the first press never
	 * exits.
	 */
	private long mExitTime = 0;
	/**
	 * Left drawer fragment; its recent-games list is refreshed after each game switch.
	 */
	private MenuLeftFragment mMenuLeftFragment; 

	/** 广告图片列表 */
	private List<BannerItem> mBannerItemList;
	/** 广告配置列表 */
	private List<GameConfigItem> mBannerConfigList;
	/** 助手配置列表 */
	private List<GameConfigItem> mAssistantConfigList;
	/** 精选配置列表 */
	private List<GameConfigItem> mEssenceConfigList;
	/** 专题配置列表 */
	private List<GameConfigItem> mSubjectConfigList;
	/** 论坛配置Map */
	private HashMap<String, GameConfigItem> mForumDataConfigMap;
	/** 主配置列表 */
	private List<GameConfigItem> mMainConfigList;
	/** 帖子配置列表 */
	private List<GameConfigItem> mSectionConfigList;
	/** 消息列表，用来发送给消息页显示 */
	private List<ForumMessageItem> mMsgList;
	/**
	 * Thread notices parsed through the new forum API; the legacy list above is filled only by the
	 * old API path.
	 */
	private List<ForumMessageItemX32> mMsgListX32;
	/**
	 * Set only when the helper list has at least four entries, and again in cleanLayout.
	 */
	private AssistantAdapter mAssistantAdapter;
	private AppDataHelper mAppDataHelper;
	/** 新消息数量 */
	private int mNewMsgCount1;
	/**
	 * Unread counts of the second (system) and third (friend) message lists; with the first count
	 * they are summed to decide the badge and passed to the remind screen.
	 */
	private int mNewMsgCount2;
	private int mNewMsgCount3;
	/** 上一次获取消息的时间 */
	private long mLastGetMsgTime;
	/**
	 * Volley image loader sharing the application's request queue and the shared LRU image cache.
	 */
	private ImageLoader mImageLoader;
	/**
	 * Subject and post widgets added to mBodyLayout at run time, kept here so cleanLayout can
	 * remove exactly them.
	 */
	private List<View> mViewList;
	/**
	 * True when the current game has an entry in the application's second native-forum array; it
	 * selects the X32 screens and message URLs.
	 */
	private boolean mNewApi;

	/**
	 * When the stored init flag is false, the screen shows only a failure message and none of the
	 * init steps run, so every field stays null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_forum);

		if (!AppDataHelper.getInstance(getApplicationContext()).getBoolean(
				"first_init_success", false)) {
			findViewById(R.id.llayout_main).setVisibility(View.GONE);
			LoadingWidget loadingWidget = (LoadingWidget) findViewById(R.id.widget_loading);
			loadingWidget.setVisibility(View.VISIBLE);
			loadingWidget.showEmptyLayout("初始化失败，请确认网络后重启");
			loadingWidget.setStateImageResource(R.drawable.loading_fail);
		} else {
			// Order matters: initData and setData write into the views found by initView, and
			// initListener attaches to those same views.
			initView();
			initData();
			initListener();
			setIntent();
			checkUpdate();
		}
	}

	/**
	 * Opens the message or GM profile screen when the launching intent carries that activity's
	 * simple name as its "data" extra; any other value or a missing extra does nothing.
	 */
	private void setIntent() {
		Intent intent = getIntent();
		if (null == intent) {
			return;
		}
		String str = null;
		try {
			str = intent.getStringExtra("data");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null == str) {
			return;
		}
		if (str.equals(MyMessageActivity.class.getSimpleName())) {
			Intent myIntent = new Intent(this, MyMessageActivity.class);
			startActivity(myIntent);
		} else if (str.equals(MyGmProfileActivity.class.getSimpleName())) {
			Intent myIntent = new Intent(this, MyGmProfileActivity.class);
			startActivity(myIntent);
		}
	}

	/**
	 * The init flag guard is needed because mForumSectionWidget is only assigned when init
	 * succeeded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (AppDataHelper.getInstance(getApplicationContext()).getBoolean(
				"first_init_success", false)) {
			mForumSectionWidget.refreshSection();
		}
	}

	/**
	 * Guarded for the same reason: getNewMessage and setNoticeIcon use mMsgList and
	 * mAppDataHelper, which are null after a failed init.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppDataHelper.getInstance(getApplicationContext()).getBoolean(
				"first_init_success", false)) {
			getNewMessage();
			setNoticeIcon();
		}
	}

	/**
	 * Looks up the fixed views; the dynamic widgets are built later in setData.
	 */
	private void initView() {
		mBanner = (Banner) findViewById(R.id.banner);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
		// 抽屉打开时不显示遮罩
		mDrawerLayout.setScrimColor(0x00000000);

		mForumSectionWidget = (ForumSectionWidget) findViewById(R.id.widget_forum_section);

		mLeftTipsImageView = (ImageView) findViewById(R.id.iv_left_tips);
		mRightTipsImageView = (ImageView) findViewById(R.id.iv_right_tips);
		mScrollView = (PullToRefreshScrollView) findViewById(R.id.ptrsv_container);
		// Pull-to-refresh is limited to pulling down from the top; the labels apply to that header
		// only.
		mScrollView.setPullToRefreshOverScrollEnabled(false);
		mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mScrollView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.loading));
		mScrollView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mScrollView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
		mAssistantGridView = (GridViewInScrollView) findViewById(R.id.gv_assistant);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		// Title comes from the stored current game name, which may be null if none was saved.
		String name = AppDataHelper.getInstance(this).getString("game_current_game_name", null);
		tvTitle.setText(name);
		mBodyLayout = (LinearLayout) findViewById(R.id.llayout_body);
		
		// The drawer menu is a layout-declared fragment, found by id rather than added in code.
		mMenuLeftFragment = (MenuLeftFragment) getSupportFragmentManager().findFragmentById(R.id.id_left_menu); 
	}

	/**
	 * mAppDataHelper must be set before setData, since every config query reads the game id
	 * through it.
	 */
	private void initData() {
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		mImageLoader = new ImageLoader(((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue(), ImageLruCache.getInstance(this));
		mMsgList = new ArrayList<ForumMessageItem>();
		mMsgListX32 = new ArrayList<ForumMessageItemX32>();
		mViewList = new ArrayList<View>();

		setData();
	}

	/**
	 * Rebuilds all game-dependent content from the database for the game id currently stored; it
	 * is called at start, after a switch and to restore the old game when a switch fails.
	 */
	private void setData() {
		// Each call (the first and every game switch) starts from empty lists, so a template the
		// game lacks leaves its section empty rather than showing the last game's items.
		mBannerConfigList = new ArrayList<GameConfigItem>();
		mAssistantConfigList = new ArrayList<GameConfigItem>();
		mEssenceConfigList = new ArrayList<GameConfigItem>();
		mSubjectConfigList = new ArrayList<GameConfigItem>();
		mForumDataConfigMap = new HashMap<String, GameConfigItem>();
		mSectionConfigList = new ArrayList<GameConfigItem>();
		// Root rows have parent_id 0; each one's id is then the parent_id of its child rows.
		mMainConfigList = getConfigListFromDataBase(0);
		// An empty root list gets one retry after 100 ms on the UI thread before the screen is
		// built with what exists.
		if (mMainConfigList.size() == 0) {
			LogHelper.i(TAG, "Fail to Get Config Data");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mMainConfigList = getConfigListFromDataBase(0);
		}
		LogHelper.i(TAG, "Main Config Data Cout -->" + mMainConfigList.size());

		// Root rows whose template matches none of the six names are ignored; if two root rows
		// share a template, the later one's children replace the earlier ones.
		for (int i = 0; i < mMainConfigList.size(); i++) {
			GameConfigItem item = mMainConfigList.get(i);
			if (item.template.equals("banner")) {
				mBannerConfigList = getConfigListFromDataBase(item.id);
				LogHelper.i(TAG, "Banner Config Data Cout -->" + mBannerConfigList.size());
			} else if (item.template.equals("辅助")) {
				mAssistantConfigList = getConfigListFromDataBase(item.id);
				LogHelper.i(TAG, "Assistant Config Data Cout -->" + mAssistantConfigList.size());
			} else if (item.template.equals("精选")) {
				mEssenceConfigList = getConfigListFromDataBase(item.id);
				LogHelper.i(TAG, "Essence Config Data Cout -->" + mEssenceConfigList.size());
			} else if (item.template.equals("专题")) {
				mSubjectConfigList = getConfigListFromDataBase(item.id);
				LogHelper.i(TAG, "Subject Config Data Cout -->" + mSubjectConfigList.size());
			} else if (item.template.equals("论坛")) {
				mForumDataConfigMap = getConfigMapFromDataBase(item.id);
				LogHelper.i(TAG, "ForumData Config Data Cout -->" + mForumDataConfigMap.size());
			} else if (item.template.equals("帖子")) {
				mSectionConfigList = getConfigListFromDataBase(item.id);
			}
		}

		// 设置轮播广告
		mBannerItemList = new ArrayList<BannerItem>();
		// The banner item's info is the config row's template, which onBannerPressed uses to
		// decide between a web link and a thread.
		for (int i = 0; i < mBannerConfigList.size(); i++) {
			GameConfigItem config = mBannerConfigList.get(i);
			BannerItem item = new BannerItem();
			item.id = config.id;
			item.imgUrl = config.img;
			item.url = config.link;
			item.info = config.template;
			mBannerItemList.add(item);
		}
		mBanner.setBannerData(mBannerItemList);
		// 设置助手九宫格
		if (mAssistantConfigList.size() >= 4) {
			mAssistantGridView.setVisibility(View.VISIBLE);
			// Only the first four helpers are shown; with fewer than four the grid's visibility
			// and adapter are left as they were.
			mAssistantConfigList = mAssistantConfigList.subList(0, 4);
			mAssistantAdapter = new AssistantAdapter(mAssistantConfigList);
			mAssistantGridView.setAdapter(mAssistantAdapter);
		}
		// 设置精选布局
		if (mEssenceConfigList.size() >= 3) {
			// Tiles are filled in groups of three: three or more entries show the first group, six
			// or more also show the second; e.g. five entries show tiles 1 to 3 only.
			findViewById(R.id.llayout_group_1).setVisibility(View.VISIBLE);
			GameConfigItem item1 = mEssenceConfigList.get(0);
			loadImage(item1.img, (ImageView) findViewById(R.id.iv_item_image_1),
					R.drawable.default_img_background_vertical);
			((TextView) findViewById(R.id.tv_item_title_1)).setText(item1.name);
			((TextView) findViewById(R.id.tv_item_content_1)).setText(item1.tips);

			GameConfigItem item2 = mEssenceConfigList.get(1);
			loadImage(item2.img, (ImageView) findViewById(R.id.iv_item_image_2),
					R.drawable.default_img_background_vertical);
			((TextView) findViewById(R.id.tv_item_title_2)).setText(item2.name);
			((TextView) findViewById(R.id.tv_item_content_2)).setText(item2.tips);

			GameConfigItem item3 = mEssenceConfigList.get(2);
			loadImage(item3.img, (ImageView) findViewById(R.id.iv_item_image_3),
					R.drawable.default_img_background);
			((TextView) findViewById(R.id.tv_item_title_3)).setText(item3.name);
			((TextView) findViewById(R.id.tv_item_content_3)).setText(item3.tips);
		}
		if (mEssenceConfigList.size() >= 6) {
			findViewById(R.id.llayout_group_2).setVisibility(View.VISIBLE);
			GameConfigItem item4 = mEssenceConfigList.get(3);
			loadImage(item4.img, (ImageView) findViewById(R.id.iv_item_image_4),
					R.drawable.default_img_background);
			((TextView) findViewById(R.id.tv_item_title_4)).setText(item4.name);
			((TextView) findViewById(R.id.tv_item_content_4)).setText(item4.tips);

			GameConfigItem item5 = mEssenceConfigList.get(4);
			loadImage(item5.img, (ImageView) findViewById(R.id.iv_item_image_5),
					R.drawable.default_img_background_vertical);
			((TextView) findViewById(R.id.tv_item_title_5)).setText(item5.name);
			((TextView) findViewById(R.id.tv_item_content_5)).setText(item5.tips);

			GameConfigItem item6 = mEssenceConfigList.get(5);
			loadImage(item6.img, (ImageView) findViewById(R.id.iv_item_image_6),
					R.drawable.default_img_background_vertical);
			((TextView) findViewById(R.id.tv_item_title_6)).setText(item6.name);
			((TextView) findViewById(R.id.tv_item_content_6)).setText(item6.tips);
		}

		// Default -1 when no game id is stored; judgeApiVersion then finds no native entry and
		// picks the old API.
		int gameId = mAppDataHelper.getInt("forum_game_id", -1);
		// Sets mNewApi, which later picks the thread, remind and message-fetch variants, before
		// the section and dynamic widgets are built.
		judgeApiVersion(gameId);
		
		// The section widget gets the forum children keyed by name, as built by
		// getConfigMapFromDataBase.
		mForumSectionWidget.initData(mForumDataConfigMap);

		// Subject widgets are added before post widgets, so they appear above them in mBodyLayout.
		setSubjectModule();
		setPostWidget();
	}

	/**
	 * Appends one post widget per post-section row, each full width and as tall as its content.
	 */
	private void setPostWidget() {
		for (int i = 0; i < mSectionConfigList.size(); i++) {
			// The link of a post section is parsed as a forum id; as in setSubjectModule, an entry
			// whose link is not a number is skipped.
			try {
				int fid = Integer.parseInt(mSectionConfigList.get(i).link);
				ForumPostWidget forumPostWidget = new ForumPostWidget(this);
				forumPostWidget.init(fid);
				android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				// Tracked so cleanLayout can remove it when the game changes.
				mViewList.add(forumPostWidget);
				mBodyLayout.addView(forumPostWidget, lp);
			} catch (NumberFormatException e) {

			}
		}
	}

	/**
	 * Wires clicks, the drawer animation, pull-to-refresh and the helper grid; it must run after
	 * initView.
	 */
	private void initListener() {
		findViewById(R.id.rlayout_titlebar).setOnClickListener(this);
		findViewById(R.id.rlayout_user).setOnClickListener(this);
		findViewById(R.id.rlayout_notice).setOnClickListener(this);
		findViewById(R.id.rlayout_item_1).setOnClickListener(this);
		findViewById(R.id.rlayout_item_2).setOnClickListener(this);
		findViewById(R.id.rlayout_item_3).setOnClickListener(this);
		findViewById(R.id.rlayout_item_4).setOnClickListener(this);
		findViewById(R.id.rlayout_item_5).setOnClickListener(this);
		findViewById(R.id.rlayout_item_6).setOnClickListener(this);
		mBanner.setOnClickListener(this);
		mForumSectionWidget.setOnTitleClickListener(new ForumSectionWidget.OnTitleClickListener() {

			@Override
			public void onClick() {
				// A forum id of 0 is passed when the section title is tapped, as opposed to a
				// specific board id from an item tap.
				gotoFroum(0);
				LogHelper.saveALog(MainForumActivity.this, -1, "论坛");
			}
		});
		mForumSectionWidget.setOnItemClickListener(new ForumSectionWidget.OnItemClickListener() {

			@Override
			public void onClick(int fid, String name) {
				gotoFroum(fid);
				LogHelper.saveALog(MainForumActivity.this, fid, "论坛");
			}
		});
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int arg0) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// The content view is taken as the drawer layout's first child and is moved and
				// scaled along with the menu.
				View mContent = mDrawerLayout.getChildAt(0);
				View mMenu = drawerView;
				// scale runs from 1 (closed) to 0 (open). At slideOffset 0.5: menu scale 1 -
				// 0.3*0.5 = 0.85, menu alpha 0.6 + 0.4*0.5 = 0.8, content scale 0.8 + 0.5*0.2 =
				// 0.9, content shifted half the menu width, user button alpha 0.5.
				float scale = 1 - slideOffset;
				float rightScale = 0.8f + scale * 0.2f;

				// Only the drawer tagged "LEFT" drives the animation.
				if (drawerView.getTag().equals("LEFT")) {

					float leftScale = 1 - 0.3f * scale;

					ViewHelper.setScaleX(mMenu, leftScale);
					ViewHelper.setScaleY(mMenu, leftScale);
					ViewHelper.setAlpha(mMenu, 0.6f + 0.4f * (1 - scale));
					ViewHelper.setTranslationX(mContent,
							mMenu.getMeasuredWidth() * (1 - scale));
					// Pivot at the content's left edge, halfway down, so it shrinks toward the
					// left while sliding right.
					ViewHelper.setPivotX(mContent, 0);
					ViewHelper.setPivotY(mContent,
							mContent.getMeasuredHeight() / 2);
					mContent.invalidate();
					ViewHelper.setScaleX(mContent, rightScale);
					ViewHelper.setScaleY(mContent, rightScale);
					ViewHelper.setAlpha(findViewById(R.id.rlayout_user), scale);
				}

			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}
		});
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// The refresh task only waits and then ends the refresh animation; no data is
				// reloaded.
				new GetDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
			}
		});
		mAssistantGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onAssistantItemClick(position);
			}
		});
	}

	/**
	 * Returns the child rows of the given parent for the stored game, limited to type "论坛", in
	 * cursor order; no matching rows gives an empty list.
	 */
	private List<GameConfigItem> getConfigListFromDataBase(int id) {

		// -1 is used when no game id is stored, so the query then matches only rows stored with
		// game_id -1.
		int game_id = mAppDataHelper.getInt("forum_game_id", -1);
		SQLiteDatabase sqld = DBHelper.getDatabase(this);
		Cursor cursor = sqld            
				.query(
						" `game_config` ",
						new String[] { "id", "img", "link", "name", "template",
								"tips" },
						"game_id=? and parent_id=? and type=?",
						new String[] { Integer.toString(game_id),
								Integer.toString(id), "论坛" },
						null, null, null);
		List<GameConfigItem> data = new ArrayList<GameConfigItem>();
		// Columns are read by position, so the order must match the projection above: id, img,
		// link, name, template, tips.
		while (cursor.moveToNext()) {
			GameConfigItem item = new GameConfigItem();
			item.id = cursor.getInt(0);
			item.img = cursor.getString(1);
			item.link = cursor.getString(2);
			item.name = cursor.getString(3);
			item.template = cursor.getString(4);
			item.tips = cursor.getString(5);
			data.add(item);
		}
		cursor.close();
		return data;
	}

	/**
	 * Same query as getConfigListFromDataBase, but keyed by row name for lookup by the forum
	 * section widget.
	 */
	private HashMap<String, GameConfigItem> getConfigMapFromDataBase(int id) {
		int game_id = mAppDataHelper.getInt("forum_game_id", -1);
		SQLiteDatabase sqld = DBHelper.getDatabase(this);
		Cursor cursor = sqld
				.query(
						" `game_config` ",
						new String[] { "id", "img", "link", "name", "template",
								"tips" },
						"game_id=? and parent_id=? and type=?",
						new String[] { Integer.toString(game_id),
								Integer.toString(id), "论坛" },
						null, null, null);
		HashMap<String, GameConfigItem> data = new HashMap<String, GameConfigItem>();
		while (cursor.moveToNext()) {
			GameConfigItem item = new GameConfigItem();
			item.id = cursor.getInt(0);
			item.img = cursor.getString(1);
			item.link = cursor.getString(2);
			item.name = cursor.getString(3);
			item.template = cursor.getString(4);
			item.tips = cursor.getString(5);
			// Rows with the same name overwrite each other; the last one read from the cursor
			// remains.
			data.put(item.name, item);
		}
		cursor.close();
		return data;
	}

	/**
	 * Runs the version check only when the stored "need_check_version" flag is true, passing false
	 * as its second argument.
	 */
	private void checkUpdate() {
		boolean need = mAppDataHelper.getBoolean("need_check_version",
				false);
		if (need) {
			UpdateUtils.checkVersion(this, false);
		}
	}

	/**
	 * Featured tiles map in order to list indexes 0 to 5; those tiles are only made visible by
	 * setData when the list has that many entries.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rlayout_titlebar:
				// Tapping the title bar scrolls the page back to the top.
				mScrollView.getRefreshableView().scrollTo(0, 0);
				break;
			case R.id.rlayout_user:
				mDrawerLayout.openDrawer(Gravity.LEFT);
				break;
			case R.id.rlayout_notice:
				onNoticePressed();
				break;
			case R.id.banner:
				onBannerPressed();
				break;
			case R.id.rlayout_item_1:
				onEssencePressed(0);
				break;
			case R.id.rlayout_item_2:
				onEssencePressed(1);
				break;
			case R.id.rlayout_item_3:
				onEssencePressed(2);
				break;
			case R.id.rlayout_item_4:
				onEssencePressed(3);
				break;
			case R.id.rlayout_item_5:
				onEssencePressed(4);
				break;
			case R.id.rlayout_item_6:
				onEssencePressed(5);
				break;
			default:
				break;
		}
	}

	/**
	 * Logged-in users go to the reminder screen; others are sent to login first.
	 */
	private void onNoticePressed() {
		if (mAppDataHelper.getBoolean("isLogin",
				false)) {
			goToRemind();
		} else {
			goToLogin();
		}
	}

	/**
	 * Does nothing when the banner has no current item; otherwise any click, even one with an
	 * unknown type, is logged.
	 */
	private void onBannerPressed() {
		BannerItem item = mBanner.getCurrentItem();
		if (item != null) {
			if (item.info != null && item.info.equals("链接")) {
				gotoWebAppActivity(item.url);
			} else if (item.info != null
					&& item.info.equals("帖子")) {
				try {
					// A thread link has the form fid_tid, e.g. "12_3456" gives forum 12 and thread
					// 3456; a missing part or a non-number throws and is caught, so the click only
					// logs.
					String[] split_id = item.url.split("_");
					int fid = Integer.valueOf(split_id[0]);
					int tid = Integer.valueOf(split_id[1]);
					gotoForumArticleDetail(tid, fid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			LogHelper.saveALog(this, item.id, "banner");
		}
	}

	/**
	 * Same dispatch as the banner, driven by the tile's template and link; the click is logged
	 * even when the template matches neither case.
	 */
	private void onEssencePressed(int position) {
		GameConfigItem itme = mEssenceConfigList.get(position);
		if (itme.template != null && itme.template.equals("链接")) {
			gotoWebAppActivity(itme.link);
		} else if (itme.template != null
				&& itme.template.equals("帖子")) {
			try {
				String[] split_id = itme.link.split("_");
				int fid = Integer.valueOf(split_id[0]);
				int tid = Integer.valueOf(split_id[1]);
				gotoForumArticleDetail(tid, fid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		LogHelper.saveALog(this, itme.id, "精选");
	}

	private void goToLogin() {
		final Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * Enters the stored game's forum at the given board id.
	 */
	private void gotoFroum(int fid) {
		int gameId = mAppDataHelper.getInt("forum_game_id", -1);
		String gameName = mAppDataHelper.getString(
				"game_current_game_name", null);
		enterForum(gameName, gameId, fid);
	}

	/**
	 * Web links open in the news viewer wrapped in a NewsItem with only the url set; a null url
	 * opens nothing.
	 */
	private void gotoWebAppActivity(String url) {
		if (url != null) {
			Intent intent;
			intent = new Intent(this, NewsViewerWithTitleBarActivity.class);
			NewsItem item = new NewsItem();
			item.url = url;
			intent.putExtra("news_item", item);
			startActivity(intent);
		}
	}

	/**
	 * Both branches pass the same extras; only the target activity differs between the new and the
	 * old API.
	 */
	private void gotoForumArticleDetail(int tid, int fid) {
		final Intent intent = new Intent();
		if (mNewApi) {
			intent.putExtra("tid", tid);
			intent.putExtra("fid", fid);
			intent.putExtra("anoymous", false);
			intent.setClass(this, ForumThreadDetailActivityX32.class);
		} else {
			intent.putExtra("tid", tid);
			intent.putExtra("fid", fid);
			intent.putExtra("anoymous", false);
			intent.setClass(this, ForumThreadDetailActivity.class);
		}
		startActivity(intent);
	}

	/**
	 * Hands the three unread counts and the latest thread notices to the API-matching reminder
	 * screen.
	 */
	private void goToRemind() {
		final Intent rmIntent = new Intent();
		final Bundle rmBundle = new Bundle();
		rmIntent.putExtra("count1", mNewMsgCount1);
		rmIntent.putExtra("count2", mNewMsgCount2);
		rmIntent.putExtra("count3", mNewMsgCount3);
		if (mNewApi) {	
			rmIntent.setClass(this, ForumRemindActivityX32.class);
			ForumMessageItemX32[] array = new ForumMessageItemX32[mMsgListX32.size()];
			rmBundle.putParcelableArray("new_msg", mMsgListX32.toArray(array));
		} else {
			rmIntent.setClass(this, ForumRemindActivity.class);
			ForumMessageItem[] array = new ForumMessageItem[mMsgList.size()];
			rmBundle.putParcelableArray("new_msg", mMsgList.toArray(array));
		}
		rmIntent.putExtras(rmBundle);
		startActivity(rmIntent);
		// The badge is hidden as soon as the reminder screen is opened; it shows again only after
		// a later fetch counts unread entries.
		mRightTipsImageView.setVisibility(View.GONE);
	}

	/**
	 * 助手的九宫格点击监听事件
	 * 
	 * @param position 点击的位置
	 */
	private void onAssistantItemClick(int position) {
		// Every branch shares the intent carrying the selected game item and the helper's name as
		// title; the template string picks the target.
		GameConfigItem item = mAssistantConfigList.get(position);
		
		Intent intent = new Intent();
		
		GameItem gameItem = Commons.getSelectedGameItem(this);
		intent.putExtra("game_item", gameItem);
		intent.putExtra("title", item.name);
		LogHelper.d(TAG, item.name);
        if(item.template.compareTo("列表") == 0)
		{
			intent.putExtra("tag_type", item.name);
			ComponentName comp = new ComponentName(this,GameGuidanceActivity.class);
			intent.setComponent(comp);
            startActivity(intent);
		}
        else if(item.template.compareTo("礼包") == 0)
        {
            ComponentName comp = new ComponentName(this,GameGiftBagActivity.class);
            intent.setComponent(comp);
            startActivity(intent);
        }
        else if(item.template.compareTo("页面") == 0)
        {
            ComponentName comp = new ComponentName(this,WebAppActivity.class);
            // 需要带 token 登录的页面不在此打开
            if(item.link.indexOf("act=do_login_with_token") < 0)
            {
                // Links that contain "act=do_login_with_token" are ignored here, so such a tap
                // only logs.
                intent.putExtra("url", item.link);
                intent.setComponent(comp);
                startActivity(intent);
            }
        }
        else if(item.template.compareTo("页面2") == 0)
        {
            ComponentName comp = new ComponentName(this,WebAppActivity.class);
            // "页面2" needs login; without it a dialog offers cancel or going to the login screen.
            if(!mAppDataHelper.getBoolean("isLogin", false))
            {
            	final DialogNormal dialog = new DialogNormal(this,R.style.NoTitleDialog);
        		dialog.setData("提醒", "未登录不能使用该功能，请先登录再进入使用。", "取消", "登录");
        		dialog.mLeftButton.setOnClickListener(new View.OnClickListener()
        		{
        			@Override
        			public void onClick(View arg0)
        			{
        				dialog.dismiss();
        			}

        		});
        		dialog.mRightButton.setOnClickListener(new View.OnClickListener()
        		{
        			@Override
        			public void onClick(View arg0)
        			{
        				dialog.dismiss();
        				Intent intent = new Intent(MainForumActivity.this, LoginActivity.class);
        				startActivity(intent);
        			}
        		});
        		dialog.show();
            }
            else
            {
            	String sid = mAppDataHelper.getString("sid",null);
            	Log.i(TAG, "link=" + item.link + "  tips=" + item.tips);
            	// The link is a format string: its first placeholder gets the row's tips and its
            	// second the stored sid, e.g. "a=%s&sid=%s" with tips "7" and sid "x" gives
            	// "a=7&sid=x".
            	String url = String.format(item.link, item.tips, sid);
            	intent.putExtra("url", url);
            	intent.setComponent(comp);
                startActivity(intent);
            }
        }
        else if(item.template.compareTo("横屏") == 0)
        {
            ComponentName comp = new ComponentName(this,WebAppLandscapeActivity.class);
            intent.putExtra("url", item.link);
            intent.setComponent(comp);
            startActivity(intent);
        } 

		else if (item.template.compareTo("新闻") == 0) {
			ComponentName comp = new ComponentName(this,
					GameNewsActivity.class);
			intent.setComponent(comp);
			startActivity(intent);
		}
		else if (item.template.compareTo("视频") == 0) {
			// Video entries and any unknown template get the same upgrade toast.
			GSToast toast = new GSToast(this, "此版本暂不支持此功能，建议升级到最新版本", 0);
			toast.show();
		} else {
			GSToast toast = new GSToast(this, "此版本暂不支持此功能，建议升级到最新版本", 0);
			toast.show();
		}

		// Every tap is logged under "辅助" whatever branch ran.
		LogHelper.d(TAG, item.template);
		LogHelper.saveALog(this, item.id, "辅助");
	}

	/**
	 * Grid adapter for the helper icons; count and getItem use the list it was given, while
	 * getView reads the activity's mAssistantConfigList.
	 */
	private class AssistantAdapter extends BaseAdapter {

		private List<GameConfigItem> mDataList;

		public AssistantAdapter(List<GameConfigItem> list) {
			mDataList = list;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Views are inflated once and reused; the holder saves the icon and name lookups on
			// recycled views.
			if (convertView == null) {
				convertView = LayoutInflater.from(MainForumActivity.this).inflate(
						R.layout.assistant_gridview_item, parent, false);
				holder = new ViewHolder();
				holder.mIconImageView = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.mNameTextView = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reads the activity's list, which setData and cleanLayout both pass in as mDataList
			// when creating the adapter.
			GameConfigItem item = mAssistantConfigList.get(position);
			holder.mNameTextView.setText(item.name);
			loadImage(item.img, holder.mIconImageView);
			return convertView;
		}

		private class ViewHolder {
			public ImageView mIconImageView;
			public TextView mNameTextView;
		}

	}

	/**
	 * Lets the pull-to-refresh header show for 300 ms in the background, then ends it on the UI
	 * thread.
	 */
	private class GetDataTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			mScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Invalid URLs get the icon placeholder right away; valid ones show it while loading and on
	 * error.
	 */
	private void loadImage(String url, ImageView imageView) {
		if (Commons.verifyURL(url)) {
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
					R.drawable.default_icon_background,
					R.drawable.default_icon_background);
			mImageLoader.get(url, listener);
		} else {
			imageView.setImageResource(R.drawable.default_icon_background);
		}
	}

	/**
	 * Same as the two-argument form, with the caller's placeholder for loading, error and invalid
	 * URLs.
	 */
	private void loadImage(String url, ImageView imageView, int defaultId) {
		if (Commons.verifyURL(url)) {
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
					defaultId, defaultId);
			mImageLoader.get(url, listener);
		} else {
			imageView.setImageResource(defaultId);
		}
	}

	/**
	 * Exit needs two presses within 2000 ms: e.g. a press at 10000 ms shows the tip and stores the
	 * time; a press at 11500 ms is 1500 ms later and exits.
	 */
	@Override
	public void onBackPressed() {
		if (System.currentTimeMillis() - mExitTime > 2000) {
			Commons.showTips(this, "再按一次退出" + getResources().getString(R.string.app_name));
			mExitTime = System.currentTimeMillis();
		} else {
			// The "isStarted" flag is cleared before the process is killed, since nothing runs
			// after killProcess.
			AppDataHelper.getInstance(this).putBoolean("isStarted", false);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

	/**
	 * Picks the forum screen by which native-forum array holds the game id: the second array gives
	 * the X32 screen, the first the old screen, neither the web forum, which gets only the game
	 * id.
	 */
	private void enterForum(String gameName, int id, int fid) {
		SparseArray<ForumNativeItem> nativeSparseArray = ((GameServiceApplication) getApplication())
				.getNativeForumSparseArray2();
		ForumNativeItem item = nativeSparseArray.get(id);
		if (item != null) {
			Intent it = new Intent();
			it.setClass(this, ForumActivityX32.class);
			it.putExtra("name", gameName);
			it.putExtra("fid", fid);
			this.startActivity(it);

		} else {
			ForumNativeItem item1 = (ForumNativeItem) ((GameServiceApplication) getApplication())
					.getNativeForumSparseArray().get(id);
			if (item1 != null) {
				Intent it = new Intent();
				it.setClass(this, ForumActivity.class);
				it.putExtra("name", gameName);
				it.putExtra("fid", fid);
				this.startActivity(it);
			} else {
				Intent it = new Intent();
				it.setClass(this, ForumInWebActivity.class);
				it.putExtra("gameid", id);
				this.startActivity(it);
			}
		}
	}

	/**
	 * Adds one subject widget per subject row, with the link parsed as its tag id; rows with a
	 * non-numeric link are skipped.
	 */
	private void setSubjectModule() {
		int numPerpage = 10;
		// A single subject shows 20 posts per page; two or more show 10 each.
		if(mSubjectConfigList.size() == 1)
		{
			numPerpage = 20;
		}
		for (int i = 0; i < mSubjectConfigList.size(); i++) {
			try {
				int tagId = Integer.parseInt(mSubjectConfigList.get(i).link);
				String tagName = mSubjectConfigList.get(i).name;
				ForumSubjectWidget forumSubjectWidget = new ForumSubjectWidget(this);
				forumSubjectWidget.init(tagName, tagId, numPerpage);
				android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				mViewList.add(forumSubjectWidget);
				mBodyLayout.addView(forumSubjectWidget, lp);
			} catch (NumberFormatException e) {

			}
		}

	}



	/**
	 * The left badge shows only when "readMessage" is stored as false; a missing value counts as
	 * read.
	 */
	private void setNoticeIcon() {
		if (mAppDataHelper.getBoolean("readMessage", true)) {
			mLeftTipsImageView.setVisibility(View.GONE);
		} else {
			mLeftTipsImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Counts and the legacy list are reset on every call, even when no fetch follows, so within
	 * the two-minute window they stay zero until the next fetch.
	 */
	private void getNewMessage() {
		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;
		mMsgList.clear();
		long curTime = System.currentTimeMillis();
		// A fetch runs only when more than 2*60*1000 = 120000 ms have passed since the last one
		// and the user is logged in; the time is recorded when the task starts, not when it
		// finishes.
		if (curTime - mLastGetMsgTime > 2 * 60 * 1000
				&& AppDataHelper.getInstance(this).getBoolean(
						"isLogin", false)) {
			// save the time
			new GetNewMsgTask().execute();
			mLastGetMsgTime = curTime;
		}
	}

	/**
	 * Fetches the three message lists off the UI thread, then shows the badge if any are unread.
	 */
	private class GetNewMsgTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			// The badge is only ever shown here, never hidden; goToRemind hides it.
			int count = mNewMsgCount1 + mNewMsgCount2 + mNewMsgCount3;
			if (count > 0) {
				mRightTipsImageView.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(mNewApi) {
				getPmlistX32();
			} else {
				getPmlist();
			}
			return null;
		}

	}
	
	/**
	 * Requests page 1 of notes, system messages and new friends; only the notes are kept as items,
	 * the other two only give counts, and a null response leaves that count at 0.
	 */
	private void getPmlistX32(){
		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;
		String url = ForumUrlHelperX32.noteListUrl(this, 1);
		String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);

		if(jsonString!=null)
		{
			mNewMsgCount1 = handleMsgX32(jsonString, mMsgListX32);
		}
		
		url = ForumUrlHelperX32.systemMsgUrl(this, 1);
		jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);

		if(jsonString!=null)
		{
			mNewMsgCount2 = handleMsgX32(jsonString, null);
		}
		
		url = ForumUrlHelperX32.newFriendUrl(this, 1);
		jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);

		if(jsonString!=null)
		{
			mNewMsgCount3 = handleMsgX32(jsonString, null);
		}
	}
	
	/**
	 * Counts list entries whose newnew field parses to 1, and adds every parsed entry to msgList
	 * when one is given.
	 */
	private int handleMsgX32(String jsonString, List<ForumMessageItemX32> msgList) {
		int count = 0;
		if(msgList != null) {
			msgList.clear();
		}
		
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			JSONObject varObj = jsonObj.getJSONObject("Variables");
			JSONArray threadlist = varObj.getJSONArray("list");
			for(int i=0; i<threadlist.length(); i++)
			{
				ForumMessageItemX32 post = new ForumMessageItemX32(threadlist.getJSONObject(i));
				try{
					// A null or non-numeric newnew throws NumberFormatException and the entry is
					// simply not counted; it is still added.
					if(1==Integer.parseInt(post.newnew)) {
						count++;
					}
				}catch(NumberFormatException e) {
					
				}
				if(msgList != null) {
					msgList.add(post);
				}
			}
		} catch (JSONException e) {
			// A JSON error stops parsing; the count and entries gathered so far are kept.
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Old-API version of getPmlistX32: the same three lists, as the threads, systempm and friend
	 * filters on the forum host URL.
	 */
	private void getPmlist(){
		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;
		String url;
		String hostUrl = ForumHelper.getHostUrl(this);
		// The host URL is assumed to end ready for query parameters, since the request name is
		// appended directly.
		url = hostUrl + "request_name=notice&filter=threads&page=1";

		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);

		if(jsonString!=null)
		{
			mNewMsgCount1 = handleMsg(jsonString, mMsgList);
		}
		
		url = hostUrl + "request_name=notice&filter=systempm&page=1";
		jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);

		if(jsonString!=null)
		{
			mNewMsgCount2 = handleMsg(jsonString, null);
		}
		
		url = hostUrl + "request_name=notice&filter=friend&page=1";
		jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);

		if(jsonString!=null)
		{
			mNewMsgCount3 = handleMsg(jsonString, null);
		}
	}
	
	/**
	 * Old-API parsing: the list is read only when result.code is 200, otherwise the count is 0 and
	 * the list left empty.
	 */
	private int handleMsg(String jsonString, List<ForumMessageItem> msgList) {
		int count = 0;
		if(msgList != null) {
			msgList.clear();
		}
		
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			JSONObject resultObj = jsonObj.getJSONObject("result");
			int code = resultObj.getInt("code");
			if(200==code)
			{
				// Unlike the new API, the message array is at the top level under "pmlist", not
				// inside a result object.
				JSONArray threadlist = jsonObj.getJSONArray("pmlist");
				for(int i=0; i<threadlist.length(); i++)
				{
					ForumMessageItem post = new ForumMessageItem(threadlist.getJSONObject(i));
					try{
						if(1==Integer.parseInt(post.newnew)) {
							count++;
						}
					}catch(NumberFormatException e) {
						
					}
					if(msgList != null) {
						msgList.add(post);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * 判定当前游戏是否有新版的API
	 * @param id
	 */
	private void judgeApiVersion(int id) {
		// Reset first so a game missing from the second native array always gets the old API; the
		// result is also stored as "forum_new_api" for other screens.
		mNewApi = false;
		SparseArray<ForumNativeItem> nativeSparseArray = ((GameServiceApplication) getApplication())
				.getNativeForumSparseArray2();
		ForumNativeItem item = nativeSparseArray.get(id);
		if (item != null) {
			mNewApi = true;
		}
		AppDataHelper.getInstance(this).putBoolean("forum_new_api", mNewApi);
	}
	
	/**
	 * Request code 1 returns the chosen game id as the result code; only a positive id different
	 * from the stored one starts a switch.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Default 0 here, unlike -1 elsewhere; either way no positive result code equals it.
		final int gameId = mAppDataHelper.getInt("forum_game_id", 0);
		if (1 == requestCode
				&& resultCode > 0 && gameId != resultCode) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			// The chosen game's name comes in the result's "name" extra and becomes the title
			// while the config loads.
			String name = data.getExtras().getString("name");
			cleanLayout(name);
			// The layout is cleared first so stale content is not shown while the config is
			// fetched; onSwitchGame runs only if the fetch reports success, else the last game
			// is shown again.
			new GetGameConfigTask(resultCode).execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Switches the screen to another game; clear asks for cleanLayout first, and callers that
	 * already cleared pass false.
	 */
	public void onSwitchGame(int gameId, boolean clear) {
		int id = mAppDataHelper.getInt("forum_game_id", 0);
		mDrawerLayout.closeDrawer(Gravity.LEFT);
		if (gameId != id) {
			if (clear) {
				cleanLayout(null);
			}
			// Checks again against the stored id with a -1 default before changing any stored
			// state.
			int gameId_save = mAppDataHelper.getInt("forum_game_id", -1);
			if (gameId != gameId_save) {
				SparseArray<GameItem> mSparseArray = ((GameServiceApplication) getApplicationContext())
				.getGameSparseArray();
				GameItem item = mSparseArray.get(gameId); 
				if (item!=null) {
					mAppDataHelper.putString(
							"game_current_game_name", item.name);
					TextView tvTitle = (TextView)findViewById(R.id.tv_title);
					tvTitle.setText(item.name);
				}
				// Both ids must be stored before setData, whose queries and API check read
				// "forum_game_id".
				mAppDataHelper.putInt("forum_game_id", gameId);
				mAppDataHelper.putInt("select_game_id", gameId);
				setData();
				// Re-runs the launch-intent routing, so a "data" extra on the launching intent
				// opens its screen again.
				this.setIntent();
				// Records the game in the recent list, then has the drawer menu reload it.
				ForumHelper.addItemToLateLy(this, gameId, null, 3, true);
				mMenuLeftFragment.setLatelyGame();
			}
		}		
	}
	
	/**
	 * Empties every game-dependent view and sets the title to name; a null name blanks it.
	 */
	private void cleanLayout(String name)
	{
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText(name);
		// These lists are cleared in place; setData creates new ones before refilling.
		mBannerItemList.clear();
		mBanner.setBannerData(mBannerItemList);
		// The grid gets a new adapter over the now-empty list so no old icons remain.
		mAssistantConfigList.clear();
		mAssistantAdapter = new AssistantAdapter(mAssistantConfigList);
		mAssistantGridView.setAdapter(mAssistantAdapter);
		findViewById(R.id.llayout_group_1).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.iv_item_image_1)).setImageResource(R.drawable.default_img_background_vertical);
		((TextView)findViewById(R.id.tv_item_title_1)).setText(null);
		((TextView)findViewById(R.id.tv_item_content_1)).setText(null);
		((ImageView)findViewById(R.id.iv_item_image_2)).setImageResource(R.drawable.default_img_background_vertical);
		((TextView)findViewById(R.id.tv_item_title_2)).setText(null);
		((TextView)findViewById(R.id.tv_item_content_2)).setText(null);
		((ImageView)findViewById(R.id.iv_item_image_3)).setImageResource(R.drawable.default_img_background);
		((TextView)findViewById(R.id.tv_item_title_3)).setText(null);
		((TextView)findViewById(R.id.tv_item_content_3)).setText(null);
		findViewById(R.id.llayout_group_2).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.iv_item_image_4)).setImageResource(R.drawable.default_img_background);
		((TextView)findViewById(R.id.tv_item_title_4)).setText(null);
		((TextView)findViewById(R.id.tv_item_content_4)).setText(null);
		((ImageView)findViewById(R.id.iv_item_image_5)).setImageResource(R.drawable.default_img_background_vertical);
		((TextView)findViewById(R.id.tv_item_title_5)).setText(null);
		((TextView)findViewById(R.id.tv_item_content_5)).setText(null);
		((ImageView)findViewById(R.id.iv_item_image_6)).setImageResource(R.drawable.default_img_background_vertical);
		((TextView)findViewById(R.id.tv_item_title_6)).setText(null);
		((TextView)findViewById(R.id.tv_item_content_6)).setText(null);
		// The forum section is only hidden here; setData hands it new data again.
		mForumSectionWidget.hideGridView();
		// Only the tracked dynamic widgets are removed; the fixed layout children stay.
		for (int i = 0; i < mViewList.size(); i++) {
			mBodyLayout.removeView(mViewList.get(i));
		}
		mViewList.clear();
	}
	
	/**
	 * Downloads a game's config in the background before the screen is rebuilt for it.
	 */
	private class GetGameConfigTask extends AsyncTask<Void, Void, Boolean> {

		private int mGameId;

		public GetGameConfigTask(int gameId) {
			mGameId = gameId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// The result reports whether the config download succeeded; null is treated as failure
			// below.
			return CMSHelper.doGetGameConfig(mGameId, MainForumActivity.this);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result) {
				// false because onActivityResult already cleared the layout before starting this
				// task.
				onSwitchGame(mGameId, false);
			} else {
				// the new game's config could not be had: the last game, still selected, shows again
				cleanLayout(mAppDataHelper.getString("game_current_game_name", null));
				setData();
			}
			super.onPostExecute(result);
		}

	}
}
