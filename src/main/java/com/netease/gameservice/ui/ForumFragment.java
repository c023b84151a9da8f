/*
 * Shows the forum tab: a grid of up to ten hot games, a row of up to four recently visited games,
 * mobile and PC game lists, and a search entry. onCreateView first checks a persisted init flag;
 * if it is unset, it shows an error view and sets mInitError. Otherwise initView binds views and
 * listeners, and initData fills the slots from the application's game list and two id strings kept
 * in AppDataHelper. Every pick (a hot slot, a list item or a search result) goes through
 * clickItem, which reorders and persists the recent-id list and then calls enterForum. A
 * recent-slot tap calls enterForum directly. enterForum opens the newer native forum, the older
 * native forum or a web page, depending on which lookup map holds the game id.
 */
package com.netease.gameservice.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumNativeItem;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.ClearEditText;
import com.netease.gameservice.ui.widget.ForumSortListView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.ImageLruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single onClick serves the tab buttons, hot and recent slots and the search box, dispatching on
 * the clicked view's id.
 */
public class ForumFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG = "ForumFragment";
	
	/**
	 * Tags the search activity request; onActivityResult acts only on this code and reads a
	 * positive result code as the chosen game id.
	 */
	public static final int REQUEST_CODE = 1;
	
	private AppDataHelper mAppDataHelper;
	
	private View mFragmentView;
	
	/**
	 * Set only on the failed-init path, where the views and lists stay null; onResume checks it
	 * before touching them.
	 */
	private boolean mInitError;
	
	private ClearEditText mClearEditText;
	private Button mHotBtn;
	private Button mMobileBtn;
	private Button mPcBtn;
	
	private View mHotLine;
	private View mMobileLine;
	private View mPcLine;
	
	private RelativeLayout mSearchLayout;
	private ForumSortListView mSearchListView;
	
	private InputMethodManager mInputMethodManager;
	
	/**
	 * When true, an item click first hides the search layout and soft keyboard.
	 */
	private boolean mSearching;
	
	private ImageLoader mImageLoader;
	
	private ForumSortListView mSortListView;
	
	private List<GameItem> mGameList;
	/**
	 * Persisted under "forum_lately_visit_games" as ids each followed by a semicolon, most recent
	 * first; at most the first four are written.
	 */
	private List<Integer> mLatelyVisitGameIds;	//最近访问的游戏Ids
	
	private LinearLayout mHotLayout;			//热门游戏布局
	private LinearLayout mLatelyLayout;		//最近访问布局
	private LinearLayout mGameListLayout;		//游戏列表布局
	
	/**
	 * Four recent slots; index i shows the game at position i of mLatelyVisitGameIds.
	 */
	private ImageView[] mLatelyGameIv;
	private TextView[] mLatelyGameTv;
	
	private ImageView[] mHotGameIvs;
	private TextView[] mHotGameTvs;
	/**
	 * Filled by splitting the stored hot string on commas; hot slot i opens the game whose id is
	 * mHotGameIds[i].
	 */
	private String[] mHotGameIds;
	
	/**
	 * Built lazily on the first enterForum call from "forum_native_info2" and kept for the
	 * fragment's lifetime; a hit here takes precedence over the application's older forum map.
	 */
	private Map<Integer, ForumNativeItem> mNativeForum2Map = null;	// 所有游戏id 跟 forum信息的对应表

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mAppDataHelper = AppDataHelper.getInstance(getActivity());
		
		// When the flag is false, the method returns before inflating the main layout, so initView
		// and initData never run.
		if(!mAppDataHelper.getBoolean("first_init_success", false)) { 	// 说明启动时的初始化数据失败，初始化游戏数据失败 便不能用
			View rootView01 = inflater.inflate(R.layout.main_init_fail_view, container, false);
			LoadingWidget loadingView= (LoadingWidget)rootView01.findViewById(R.id.main_init_fail_view);
			loadingView.setStateImageResource(R.drawable.loading_fail);
			loadingView.hideLoadingImage();
			loadingView.showStateImage();
			loadingView.setText("网络出错啦，请确认网络正常后重启应用~" );
			// titlebar
			View titlebarBackBtn = rootView01.findViewById(R.id.titlebar_back_btn1);
			titlebarBackBtn.setVisibility(View.GONE);
			
			TextView titlebarTitle = (TextView)rootView01.findViewById(R.id.titlebar_title) ;
			titlebarTitle.setText("论坛");
			// Lets onResume skip setLately, which would otherwise read the null lists.
			mInitError = true;
			return rootView01;
		}
		
		

		// initView must run before initData, because initData writes into the bound views and
		// takes the input service from mClearEditText's context.
		mFragmentView = inflater.inflate(R.layout.forum_fragment_layout_3, container, false);
		initView();
		initData();
		return mFragmentView;
	}
	
	private void initView() {
		mHotBtn = (Button)mFragmentView.findViewById(R.id.btn_forum_tab_hot);
		mMobileBtn = (Button)mFragmentView.findViewById(R.id.btn_forum_tab_mobile);
		mPcBtn = (Button)mFragmentView.findViewById(R.id.btn_forum_tab_pc);
		mHotBtn.setOnClickListener(this);
		mMobileBtn.setOnClickListener(this);
		mPcBtn.setOnClickListener(this);
		mHotLine = mFragmentView.findViewById(R.id.hot_line);
		mMobileLine = mFragmentView.findViewById(R.id.mobile_line);

		// Only the hot tab's underline starts visible, matching the hot grid being the default
		// content.
		mMobileLine.setVisibility(View.INVISIBLE);
		mPcLine = mFragmentView.findViewById(R.id.pc_line);
		mPcLine.setVisibility(View.INVISIBLE);
		
		OnItemClickInterface onItemClickInterface = new OnItemClickInterface();
		
		mSearchLayout = (RelativeLayout)mFragmentView.findViewById(R.id.rlayout_forum_search_game);
		mSearchListView = (ForumSortListView)mFragmentView.findViewById(R.id.slv_forum_search_game);
		// The search list gets item click type 1 and the sort list keeps its default; both share
		// one listener, so a pick from either ends in clickItem.
		mSearchListView.setItemClickType(1);
		mSearchListView.setOnItemClickInterface(onItemClickInterface);
		
		mSortListView = (ForumSortListView)mFragmentView.findViewById(R.id.slv_forum_select_game);
		mSortListView.setOnItemClickInterface(onItemClickInterface);
		
		mHotLayout = (LinearLayout)mFragmentView.findViewById(R.id.llayout_forum_hot);
		mLatelyLayout = (LinearLayout)mFragmentView.findViewById(R.id.llayout_forum_lately);
		mGameListLayout = (LinearLayout)mFragmentView.findViewById(R.id.llayout_forum_game_list);
		
		mLatelyGameIv = new ImageView[4];
		mLatelyGameTv = new TextView[4];
		mLatelyGameIv[0] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_game_img1);
		mLatelyGameIv[1] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_game_img2);
		mLatelyGameIv[2] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_game_img3);
		mLatelyGameIv[3] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_game_img4);
		mLatelyGameTv[0] = (TextView)mFragmentView.findViewById(R.id.tv_forum_game_name1);
		mLatelyGameTv[1] = (TextView)mFragmentView.findViewById(R.id.tv_forum_game_name2);
		mLatelyGameTv[2] = (TextView)mFragmentView.findViewById(R.id.tv_forum_game_name3);
		mLatelyGameTv[3] = (TextView)mFragmentView.findViewById(R.id.tv_forum_game_name4);
		
		// Only the recent-slot images take clicks; onClick maps their ids to slots 0 to 3.
		for (int i=0;i<mLatelyGameIv.length;i++) {
			mLatelyGameIv[i].setOnClickListener(this);
		}
		
		mClearEditText = (ClearEditText)mFragmentView.findViewById(R.id.cet_forum_search);
		// Not focusable, so a tap reaches onClick and opens ForumSearchActivity instead of editing
		// text here.
		mClearEditText.setFocusable(false);
		mClearEditText.setOnClickListener(this);
		
		mHotGameIvs = new ImageView[10];
		mHotGameTvs = new TextView[10];
		mHotGameIvs[0] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_hot_game_img1);
		mHotGameIvs[1] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_hot_game_img2);
		mHotGameIvs[2] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_hot_game_img3);
		mHotGameIvs[3] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_hot_game_img4);
		mHotGameIvs[4] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_hot_game_img5);
		mHotGameIvs[5] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_hot_game_img6);
		mHotGameIvs[6] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_hot_game_img7);
		mHotGameIvs[7] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_hot_game_img8);
		mHotGameIvs[8] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_hot_game_img9);
		mHotGameIvs[9] = (ImageView)mFragmentView.findViewById(R.id.iv_forum_hot_game_img10);
		mHotGameTvs[0] = (TextView)mFragmentView.findViewById(R.id.tv_forum_hot_gamename1);
		mHotGameTvs[1] = (TextView)mFragmentView.findViewById(R.id.tv_forum_hot_gamename2);
		mHotGameTvs[2] = (TextView)mFragmentView.findViewById(R.id.tv_forum_hot_gamename3);
		mHotGameTvs[3] = (TextView)mFragmentView.findViewById(R.id.tv_forum_hot_gamename4);
		mHotGameTvs[4] = (TextView)mFragmentView.findViewById(R.id.tv_forum_hot_gamename5);
		mHotGameTvs[5] = (TextView)mFragmentView.findViewById(R.id.tv_forum_hot_gamename6);
		mHotGameTvs[6] = (TextView)mFragmentView.findViewById(R.id.tv_forum_hot_gamename7);
		mHotGameTvs[7] = (TextView)mFragmentView.findViewById(R.id.tv_forum_hot_gamename8);
		mHotGameTvs[8] = (TextView)mFragmentView.findViewById(R.id.tv_forum_hot_gamename9);
		mHotGameTvs[9] = (TextView)mFragmentView.findViewById(R.id.tv_forum_hot_gamename10);
		
		//设置热门游戏监听器
		RelativeLayout relativeLayout = (RelativeLayout)mFragmentView.findViewById(R.id.rlayout_forum_hot_item1);
		// The whole hot item layout takes the click, not only its icon.
		relativeLayout.setOnClickListener(this);
		relativeLayout = (RelativeLayout)mFragmentView.findViewById(R.id.rlayout_forum_hot_item2);
		relativeLayout.setOnClickListener(this);
		relativeLayout = (RelativeLayout)mFragmentView.findViewById(R.id.rlayout_forum_hot_item3);
		relativeLayout.setOnClickListener(this);
		relativeLayout = (RelativeLayout)mFragmentView.findViewById(R.id.rlayout_forum_hot_item4);
		relativeLayout.setOnClickListener(this);
		relativeLayout = (RelativeLayout)mFragmentView.findViewById(R.id.rlayout_forum_hot_item5);
		relativeLayout.setOnClickListener(this);
		relativeLayout = (RelativeLayout)mFragmentView.findViewById(R.id.rlayout_forum_hot_item6);
		relativeLayout.setOnClickListener(this);
		relativeLayout = (RelativeLayout)mFragmentView.findViewById(R.id.rlayout_forum_hot_item7);
		relativeLayout.setOnClickListener(this);
		relativeLayout = (RelativeLayout)mFragmentView.findViewById(R.id.rlayout_forum_hot_item8);
		relativeLayout.setOnClickListener(this);
		relativeLayout = (RelativeLayout)mFragmentView.findViewById(R.id.rlayout_forum_hot_item9);
		relativeLayout.setOnClickListener(this);
		relativeLayout = (RelativeLayout)mFragmentView.findViewById(R.id.rlayout_forum_hot_item10);
		relativeLayout.setOnClickListener(this);
		
	}
	
	@SuppressLint("UseValueOf")
	private void initData() {
		mInputMethodManager = (InputMethodManager)mClearEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		RequestQueue requestQueue = ((GameServiceApplication)getActivity().getApplicationContext()).getVolleyRequestQueue();
		// Shares the application's Volley queue and the singleton LRU image cache, so icons
		// already fetched elsewhere come from memory.
		mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(getActivity()));
		GameServiceApplication app=(GameServiceApplication) getActivity().getApplicationContext();
		mGameList = app.getGameList();

		mLatelyVisitGameIds = new ArrayList<Integer>();
		// For example, a stored "12;7;" splits into "12" and "7", giving [12, 7]; String.split
		// drops the trailing empty piece.
		String lately = AppDataHelper.getInstance(getActivity()).getString("forum_lately_visit_games", null);
		if (null != lately) {
			String[] gameIds = lately.split(";");
			for (int i=0;i<gameIds.length;i++) mLatelyVisitGameIds.add(new Integer(gameIds[i]));
		}
		// With no history, the recent row stays hidden; showAnimation reveals it on the first
		// pick.
		if (0==mLatelyVisitGameIds.size()){
			mLatelyLayout.setVisibility(View.GONE);
		}
		else{
			//set lately games img and name view
			for (int i=0;i<mLatelyVisitGameIds.size();i++)
				for (int j=0;j<mGameList.size();j++) {
					// Each recent id is matched against the whole game list; a match fills slot i
					// with the game's name and its icon, using the default background as
					// placeholder and error image. An id with no match leaves its slot unchanged.
					GameItem game = mGameList.get(j);
					if (game.id==mLatelyVisitGameIds.get(i).intValue()){
						ImageListener listener = ImageLoader.getImageListener(mLatelyGameIv[i], R.drawable.default_icon_background,
								R.drawable.default_icon_background);
						mImageLoader.get(game.img, listener);
						mLatelyGameTv[i].setText(game.name);
					}
				}
		}
		// For example, a stored "3,15,8" fills hot slots 0, 1 and 2. Ids are compared as strings
		// with each game id's decimal form, at most ten slots are used, and the break stops at the
		// first match.
		String hotGameIds = mAppDataHelper.getString("forum_hot_game_ids", null);
		if (null != hotGameIds) {
			mHotGameIds = hotGameIds.split(",");
			for (int i=0;i<mHotGameIds.length && i<10;i++)
				for (int j=0;j<mGameList.size();j++) {
					if (!mHotGameIds[i].equals(Integer.toString(mGameList.get(j).id))) continue;
					ImageListener listener = ImageLoader.getImageListener(mHotGameIvs[i], R.drawable.default_icon_background,
							R.drawable.default_icon_background);
					mImageLoader.get(mGameList.get(j).img, listener);
					mHotGameTvs[i].setText(mGameList.get(j).name);
					break;
				}
		}
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		// Tab cases swap the hot grid and the sort list and move the underline; slot cases turn
		// the view id into a slot index.
		switch (v.getId()) {
		case R.id.cet_forum_search:
			goToSearch();
			break;
		case R.id.iv_forum_game_img1:
			clickLately(0);
			break;
		case R.id.iv_forum_game_img2:
			clickLately(1);
			break;
		case R.id.iv_forum_game_img3:
			clickLately(2);
			break;
		case R.id.iv_forum_game_img4:
			clickLately(3);
			break;
		
		case R.id.btn_forum_tab_hot:
			// The hot tab still resets the hidden sort list to the full game list.
			mHotLayout.setVisibility(LinearLayout.VISIBLE);
			mSortListView.setVisibility(View.INVISIBLE);
			mHotBtn.setBackgroundResource(R.drawable.forum_tab_hot_cur);
			mMobileBtn.setBackgroundResource(R.drawable.forum_tab_mobile);
			mPcBtn.setBackgroundResource(R.drawable.forum_tab_pc);
			
			mHotLine.setVisibility(View.VISIBLE);
			mMobileLine.setVisibility(View.INVISIBLE);
			mPcLine.setVisibility(View.INVISIBLE);
			mSortListView.setDataList(mGameList);
			break;
		
		case R.id.btn_forum_tab_mobile:
			// Builds a fresh list of type 1 games on every click; INVISIBLE keeps the hot layout's
			// space in the layout.
			mHotLayout.setVisibility(LinearLayout.INVISIBLE);
			mSortListView.setVisibility(View.VISIBLE);
			mHotBtn.setBackgroundResource(R.drawable.forum_tab_hot);
			mMobileBtn.setBackgroundResource(R.drawable.forum_tab_mobile_cur);
			mPcBtn.setBackgroundResource(R.drawable.forum_tab_pc);
			List<GameItem> mobileGameList = new ArrayList<GameItem>();
			for (GameItem game : mGameList) {
				if (game.type == 1)
					mobileGameList.add(game);
			}
			
			mHotLine.setVisibility(View.INVISIBLE);
			mMobileLine.setVisibility(View.VISIBLE);
			mPcLine.setVisibility(View.INVISIBLE);
			mSortListView.setDataList(mobileGameList);
			break;
		case R.id.btn_forum_tab_pc:
			// Same as the mobile tab, but keeps games of type 2.
			mHotLayout.setVisibility(LinearLayout.INVISIBLE);
			mSortListView.setVisibility(View.VISIBLE);
			mHotBtn.setBackgroundResource(R.drawable.forum_tab_hot);
			mMobileBtn.setBackgroundResource(R.drawable.forum_tab_mobile);
			mPcBtn.setBackgroundResource(R.drawable.forum_tab_pc_cur);
			List<GameItem> pcGameList = new ArrayList<GameItem>();
			for (GameItem game : mGameList) {
				if (game.type == 2)
					pcGameList.add(game);
			}
			
			mHotLine.setVisibility(View.INVISIBLE);
			mMobileLine.setVisibility(View.INVISIBLE);
			mPcLine.setVisibility(View.VISIBLE);
			mSortListView.setDataList(pcGameList);
			break;
			
		// Hot items 1 to 10 map to indexes 0 to 9 for clickHot.
		case R.id.rlayout_forum_hot_item1:
			clickHot(0);
			break;
		case R.id.rlayout_forum_hot_item2:
			clickHot(1);
			break;
		case R.id.rlayout_forum_hot_item3:
			clickHot(2);
			break;
		case R.id.rlayout_forum_hot_item4:
			clickHot(3);
			break;
		case R.id.rlayout_forum_hot_item5:
			clickHot(4);
			break;
		case R.id.rlayout_forum_hot_item6:
			clickHot(5);
			break;
		case R.id.rlayout_forum_hot_item7:
			clickHot(6);
			break;
		case R.id.rlayout_forum_hot_item8:
			clickHot(7);
			break;
		case R.id.rlayout_forum_hot_item9:
			clickHot(8);
			break;
		case R.id.rlayout_forum_hot_item10:
			clickHot(9);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The chosen game comes back through onActivityResult as the result code.
	 */
	private void goToSearch(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), ForumSearchActivity.class);
		startActivityForResult(intent,REQUEST_CODE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(REQUEST_CODE == requestCode){
			// Activity.RESULT_CANCELED is 0 and RESULT_OK is -1, so neither is taken as a game id.
			if(resultCode > 0){
				clickItem(resultCode);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A slot index beyond the history is ignored; for example, with two ids, tapping slot 3 does
	 * nothing. This path opens the forum without reordering the history.
	 */
	private void clickLately(int i) {
		if (i<mLatelyVisitGameIds.size()) enterForum(mLatelyVisitGameIds.get(i));
	}
	
	/**
	 * Hot slots without a stored id ignore clicks.
	 */
	private void clickHot(int i) {
		// The tap goes through clickItem, so it also updates the recent list; a stored id that is
		// not an integer makes parseInt throw.
		if (mHotGameIds != null && i < mHotGameIds.length) clickItem(Integer.parseInt(mHotGameIds[i]));
	}
	
	private void clickItem(int id){

		// The name stays null if the id is not in the game list.
		String name = null;
		for (int i=0;i<mGameList.size();i++){
			if (mGameList.get(i).id == id){
				name = mGameList.get(i).name;
				break;
			}
		}
		// The first pick ever defers recording, redrawing and opening to the end of
		// showAnimation's slide.
		if (0==mLatelyVisitGameIds.size()){
			showAnimation(id, name);
		}
		else{
			
			boolean isin = false;
			for (int i=0;i<mLatelyVisitGameIds.size();i++){
				// Only positions 0 to 2 count as already present. For example, picking 9 from
				// [5,9,2,7] copies 5 into index 1 and then 9 into index 0, giving [9,5,2,7].
				// Picking 7 from that list leaves isin false, so addItemToLateLy makes it
				// [7,9,5,2,7] and persists "7;9;5;2;".
				if (id==mLatelyVisitGameIds.get(i).intValue() && i<3) {
					isin = true;
					// A match at index 0 needs no reordering and no write.
					if(i>0) {	//move to lately[0]
						for (int j=i;j>0;j--) mLatelyVisitGameIds.set(j, mLatelyVisitGameIds.get(j-1));
						mLatelyVisitGameIds.set(0, id);
						StringBuilder sBuilder = new StringBuilder();
						// Only the first four ids are persisted, although the in-memory list can
						// hold more.
						int len = mLatelyVisitGameIds.size()>4 ? 4 : mLatelyVisitGameIds.size();
						for (int j=0;j<len;j++)
							sBuilder.append(mLatelyVisitGameIds.get(j)).append(";");
						if (len>0)
							AppDataHelper.getInstance(getActivity()).putString("forum_lately_visit_games", sBuilder.toString());
					}
				}
			}
			if (!isin) {
				addItemToLateLy(id);
			}
			// The forum opens at once and the recent row is not redrawn here; onResume redraws it
			// when the fragment comes back.
			enterForum(name,id);
		}
	}
	
	@SuppressLint("UseValueOf")
    private void addItemToLateLy(int id){
		// The new id goes to the head, and earlier ids shift one place right.
		mLatelyVisitGameIds.add(0, new Integer(id));
		StringBuilder sBuilder = new StringBuilder();
		int len = mLatelyVisitGameIds.size()>4 ? 4 : mLatelyVisitGameIds.size();
		for (int j=0;j<len;j++)
			sBuilder.append(mLatelyVisitGameIds.get(j)).append(";");
		if (len>0)
			AppDataHelper.getInstance(getActivity()).putString("forum_lately_visit_games", sBuilder.toString());
	}
	
	@Override
	public void onResume() {
		// Skipped on the init-error path, where the lists and views were never set up.
		if(!mInitError){
			setLately();
		}
		super.onResume();
	}
	
	private void setLately(){
		//set lately games img and name view
		if(mLatelyVisitGameIds.size() > 0){
			// Capped at the four slots.
			for (int i=0;i<mLatelyVisitGameIds.size() && i<4;i++)
				for (GameItem game : mGameList) {
					if (game.id==mLatelyVisitGameIds.get(i).intValue()){
						ImageListener listener = ImageLoader.getImageListener(mLatelyGameIv[i], R.drawable.default_icon_background,
								R.drawable.default_icon_background);
						mImageLoader.get(game.img, listener);
						mLatelyGameTv[i].setText(game.name);
					}
				}
		}
	}
	
	/**
     * 最近访问动画：游戏图标等控件向下移动出现。
     */
    private void showAnimation(final int id, final String name) {
        //从上方出现
    	Animation mAnimShow = new TranslateAnimation(
	                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    	
        // A 500 ms slide from one own height above to the final position.
        mAnimShow.setDuration(500);
        AnimationListener  mAnimListenerShow = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            	// Records the id, redraws the row so slot 0 shows the new game, then opens its
            	// forum, in that order.
            	addItemToLateLy(id);
            	setLately();
            	enterForum(name, id);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        };
        // The row is made visible so it can slide in; both layouts share one Animation object.
        mLatelyLayout.setVisibility(View.VISIBLE);
        mGameListLayout.setAnimation(mAnimShow);
        mLatelyLayout.setAnimation(mAnimShow);
        mAnimShow.setAnimationListener(mAnimListenerShow);
    }
	
	private void enterForum(String  name, int game_id ){
		// The id is stored first, on every path.
		mAppDataHelper.putInt("forum_game_id", game_id);
		// Builds the newer forum map once and reuses it on later calls.
		if(mNativeForum2Map == null){
			getNativeForumList2();
		}
		ForumNativeItem item2 = mNativeForum2Map.get(game_id);
		// 如果开启了新版的forum
		if(item2 != null){
			String host1 = "http://" + item2.host + "/api/mobile/index.php?";
			Intent intent = new Intent();
			// The forum settings go into AppDataHelper rather than the intent, which carries only
			// the name; only this newer path also stores the avatar flag.
			mAppDataHelper.putString("forum_host_url", host1);
			mAppDataHelper.putString("forum_bintype", item2.binType);
			mAppDataHelper.putString("forum_host", item2.host);
			mAppDataHelper.putString("forum_cookiepre", item2.cookiePre);
			mAppDataHelper.putInt("forum_game_fid", item2.gameFid);
			 mAppDataHelper.putString("forum_avatar_flag", item2.avatarFlag);
			intent.setClass(getActivity(), ForumActivityX32.class);
			intent.putExtra("name", name);
			startActivity(intent);
			return;
		}
		//如果开启旧版本的 forum
		Map<Integer, ForumNativeItem> mNativeForumMap =  ((GameServiceApplication)getActivity().getApplication()).getNativeForumList();
		ForumNativeItem item = mNativeForumMap.get(game_id);
		if(item != null){
			String host = "http://" + item.host + "/mobile.php?";
			Intent intent = new Intent();
			mAppDataHelper.putString("forum_host_url", host);
			mAppDataHelper.putString("forum_bintype", item.binType);
			mAppDataHelper.putString("forum_host", item.host);
			mAppDataHelper.putString("forum_cookiepre", item.cookiePre);
			mAppDataHelper.putInt("forum_game_fid", item.gameFid);
			intent.setClass(getActivity(), ForumActivity.class);
			intent.putExtra("name", name);
			startActivity(intent);
			return;
		}
		// With neither map holding the id, the web activity receives the game id instead of a
		// name.
		Intent intent = new Intent();
		intent.setClass(getActivity(), ForumInWebActivity.class);
		intent.putExtra("gameid", game_id);
		startActivity(intent);
	}
	
	/**
	 * Resolves the name, null when the id is not in the game list, and delegates without touching
	 * the recent history.
	 */
	private void enterForum(int game_id){
		String name = null;
		for(int i = 0; i < mGameList.size();i++){
			if(mGameList.get(i).id == game_id){
				name = mGameList.get(i).name;
				break;
			}
		}
		enterForum(name,game_id);
	}
	/**
	 * Clears the search text, closes the search UI if it is open, then handles the pick like any
	 * other through clickItem.
	 */
	class OnItemClickInterface implements ForumSortListView.OnItemClickInterface{

		@Override
		public void onItemClick(int id) {
			mClearEditText.setText("");
			if(mSearching){
				mSearchLayout.setVisibility(View.GONE);
	        	mInputMethodManager.hideSoftInputFromWindow(mClearEditText.getWindowToken(), 0);
	        	mClearEditText.clearFocus();
	        	mSearching = false;
			}
			clickItem(id);
		}
	}
	
	@SuppressLint("UseSparseArrays")
	private void getNativeForumList2(){
		// Each call replaces the map wholesale.
		mNativeForum2Map = new HashMap<Integer, ForumNativeItem>();
		String  infos = AppDataHelper.getInstance(getActivity()).getString("forum_native_info2", "");
		// Records are separated by commas and fields by semicolons, in the order
		// gameId;host;binType;cookiePre;gameFid;avatarFlag. An empty stored value yields no
		// entries.
		String[] nativeInfoArray = infos.split(",");
		for(String nativeInfo: nativeInfoArray){
			
			String[] objs = nativeInfo.split(";");
			// Records with fewer than six fields are skipped, and fields past the sixth are
			// ignored.
			if(objs.length < 6){
				continue;
			}
			ForumNativeItem item = new ForumNativeItem();
			// A non-numeric id or fid makes Integer.valueOf throw.
			item.gameId = Integer.valueOf(objs[0]);
			item.host = objs[1];
			item.binType = objs[2];
			item.cookiePre = objs[3];
			item.gameFid = Integer.valueOf(objs[4]);
			item.avatarFlag = objs[5];
			// A duplicate gameId overwrites the earlier record, so the last one wins.
			mNativeForum2Map.put(item.gameId, item);
		}
	}
	
}
