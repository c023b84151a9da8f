/*
 * Shows the forum home tab: a row of up to four recently visited games, up to ten hot games, and
 * game lists filtered into mobile and PC tabs, and opens a game's forum when one is picked.
 * onCreateView either shows an error view, when the first network initialization never succeeded,
 * or inflates the layout and runs initView and then initData, which needs the views that initView
 * binds. Each pick (a recent slot, a hot slot, a list row, or a search result returned through
 * onActivityResult) ends in clickItem or enterForum. clickItem reorders and saves the shared
 * recent-id list, and enterForum stores the chosen forum's settings in AppDataHelper and starts
 * one of three activities. Recent and hot ids are matched by id against the application's game
 * list to get names and icon URLs, and the icons load through a Volley ImageLoader.
 */
package com.netease.gameservice.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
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
import com.netease.gameservice.ui.activity.ForumActivity;
import com.netease.gameservice.ui.activity.ForumActivityX32;
import com.netease.gameservice.ui.activity.ForumInWebActivity;
import com.netease.gameservice.ui.activity.ForumSearchActivity;
import com.netease.gameservice.ui.widget.ClearEditText;
import com.netease.gameservice.ui.widget.ForumSortListView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ImageLruCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the forum tab; it is its own click listener for the search box, tab buttons, recent
 * icons and hot items, and tells them apart by view id in onClick.
 */
public class ForumFragment extends Fragment implements View.OnClickListener {


    /**
     * Request code used when starting the search activity; onActivityResult acts only on results
     * carrying this code.
     */
    static final public int REQUEST_CODE = 1;
    private static final String TAG = ForumFragment.class.getSimpleName();

    private View mFragmentView;
    private Button mHotBtn;
    private Button mMobileBtn;
    private Button mPcBtn;
    private View mHotLine;
    private View mMobileLine;
    private View mPcLine;

    private ClearEditText mClearEditText;

    private RelativeLayout mSearchLayout;
    private LinearLayout mHotLayout;
    private LinearLayout mLatelyLayout;
    private LinearLayout mGameListLayout; 

    private ForumSortListView mSearchListView;
    private ForumSortListView mSortListView;

    private ImageLoader mImageLoader;
    private List<GameItem> mGameList;

    private ImageView[] mLatelyGameIv;
    private TextView[] mLatelyGameTv;

    /**
     * When true, a list-item pick first closes the search layout and the soft keyboard; it is
     * reset to false after that.
     */
    private boolean mSearching;

    private AppDataHelper mAppDataHelper;

    /**
     * Recently visited game ids, most recent first. They are loaded in initData, reordered or
     * extended by clickItem and the animation callback, and read by setLately and clickLately, so
     * all of these share this one list.
     */
    private List<Integer> mLatelyVisitGameIds;

    private InputMethodManager mInputMethodManager;

    /**
     * Hot game ids split from the comma-separated preference; null when that preference was never
     * saved. Index i matches hot slot i.
     */
    private String[] mHotGameIds;
    private ImageView[] mHotGameIvs;
    private TextView[] mHotGameTvs;    

    /**
     * Lazily filled map from game id to forum settings, built once by getNativeForumList2 on the
     * first enterForum call and then reused for the fragment's lifetime.
     */
    private SparseArray<ForumNativeItem> mNativeSparseArray = null;

    /**
     * Set when the init-failure view was shown; in that case initView and initData never ran, so
     * most view and data fields stay null.
     */
    private boolean mInitError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 
    	mAppDataHelper = AppDataHelper.getInstance(getActivity());
    	boolean firstInitSuccess = mAppDataHelper.getBoolean("first_init_success", false);//首次网络获取初始化数据已经成功
    	// When initialization data was never fetched, only a static error view with the "论坛" title
    	// is returned. The back button is hidden, and no listeners or data are set up.
    	if (!firstInitSuccess) {
    		View view = inflater.inflate(R.layout.main_init_fail_view, container, false);
    		LoadingWidget initLoading = (LoadingWidget)view.findViewById(R.id.main_init_fail_view);
    		initLoading.setStateImageResource(R.drawable.loading_fail);
    		initLoading.hideLoadingImage();
    		initLoading.showStateImage();
    		initLoading.setText("网络出错啦，请确认网络正常后重启应用~");
    		view.findViewById(R.id.titlebar_back_btn1).setVisibility(View.GONE);
    		TextView title = (TextView)view.findViewById(R.id.titlebar_title);
    		title.setText("论坛");
    		// onResume checks this flag to skip setLately, which would otherwise read
    		// mLatelyVisitGameIds and the view arrays that were never assigned.
    		mInitError = true;
    		return view;
    	}
    	else {
            // initView must run before initData, because initData reads mClearEditText,
            // mLatelyLayout and the slot arrays that initView binds.
            mFragmentView = inflater.inflate(R.layout.forum_fragment_layout_3, container, false);
            initView();
    		initData();
            return mFragmentView;
    	}
    }

    /**
     * 初始化view
     */
    private void initView() {

        mHotBtn = (Button) mFragmentView.findViewById(R.id.btn_forum_tab_hot);
        mMobileBtn = (Button) mFragmentView.findViewById(R.id.btn_forum_tab_mobile);
        mPcBtn = (Button) mFragmentView.findViewById(R.id.btn_forum_tab_pc);
        mHotBtn.setOnClickListener(this);
        mMobileBtn.setOnClickListener(this);
        mPcBtn.setOnClickListener(this);

        mHotLine = mFragmentView.findViewById(R.id.hot_line);
        mMobileLine = mFragmentView.findViewById(R.id.mobile_line);
        // The hot tab starts selected, so only its underline stays visible; onClick flips these
        // three underlines when the tab changes.
        mMobileLine.setVisibility(View.INVISIBLE);
        mPcLine = mFragmentView.findViewById(R.id.pc_line);
        mPcLine.setVisibility(View.INVISIBLE);
 
        // 初始化搜索布局
        OnItemClickInterface listener = new OnItemClickInterface();
        mSearchLayout = (RelativeLayout) mFragmentView.findViewById(R.id.rlayout_forum_search_game);
        mSearchListView = (ForumSortListView) mFragmentView.findViewById(R.id.slv_forum_search_game);
        mSearchListView.setItemClickType(1);
        mSearchListView.setOnItemClickInterface(listener);

        // 初始化论坛游戏列表布局
        mSortListView = (ForumSortListView) mFragmentView.findViewById(R.id.slv_forum_select_game);
        mSortListView.setOnItemClickInterface(listener);

        mHotLayout = (LinearLayout) mFragmentView.findViewById(R.id.llayout_forum_hot);
        mLatelyLayout = (LinearLayout) mFragmentView.findViewById(R.id.llayout_forum_lately);
        mGameListLayout = (LinearLayout) mFragmentView.findViewById(R.id.llayout_forum_game_list);

        // Four recent-game slots; index i here matches index i of mLatelyVisitGameIds and the case
        // in onClick that calls clickLately(i).
        mLatelyGameIv = new ImageView[4];
        mLatelyGameTv = new TextView[4];
        mLatelyGameIv[0] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_game_img1);
        mLatelyGameIv[1] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_game_img2);
        mLatelyGameIv[2] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_game_img3);
        mLatelyGameIv[3] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_game_img4);

        mLatelyGameTv[0] = (TextView) mFragmentView.findViewById(R.id.tv_forum_game_name1);
        mLatelyGameTv[1] = (TextView) mFragmentView.findViewById(R.id.tv_forum_game_name2);
        mLatelyGameTv[2] = (TextView) mFragmentView.findViewById(R.id.tv_forum_game_name3);
        mLatelyGameTv[3] = (TextView) mFragmentView.findViewById(R.id.tv_forum_game_name4);

        for (int i = 0; i < mLatelyGameIv.length; i++) {
            mLatelyGameIv[i].setOnClickListener(this);
        }

        // 初始化热门推荐
        mClearEditText = (ClearEditText) mFragmentView.findViewById(R.id.cet_forum_search);
        // The search box is not focusable, so a tap does not open the keyboard here; it arrives in
        // onClick and opens the search activity instead.
        mClearEditText.setFocusable(false);
        mClearEditText.setOnClickListener(this);

        // Ten hot slots; each clickable container is wired below, and its index in onClick matches
        // its index in mHotGameIds.
        mHotGameIvs = new ImageView[10];
        mHotGameTvs = new TextView[10];
        mHotGameIvs[0] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_hot_game_img1);
        mHotGameIvs[1] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_hot_game_img2);
        mHotGameIvs[2] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_hot_game_img3);
        mHotGameIvs[3] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_hot_game_img4);
        mHotGameIvs[4] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_hot_game_img5);
        mHotGameIvs[5] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_hot_game_img6);
        mHotGameIvs[6] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_hot_game_img7);
        mHotGameIvs[7] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_hot_game_img8);
        mHotGameIvs[8] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_hot_game_img9);
        mHotGameIvs[9] = (ImageView) mFragmentView.findViewById(R.id.iv_forum_hot_game_img10);

        mHotGameTvs[0] = (TextView) mFragmentView.findViewById(R.id.tv_forum_hot_gamename1);
        mHotGameTvs[1] = (TextView) mFragmentView.findViewById(R.id.tv_forum_hot_gamename2);
        mHotGameTvs[2] = (TextView) mFragmentView.findViewById(R.id.tv_forum_hot_gamename3);
        mHotGameTvs[3] = (TextView) mFragmentView.findViewById(R.id.tv_forum_hot_gamename4);
        mHotGameTvs[4] = (TextView) mFragmentView.findViewById(R.id.tv_forum_hot_gamename5);
        mHotGameTvs[5] = (TextView) mFragmentView.findViewById(R.id.tv_forum_hot_gamename6);
        mHotGameTvs[6] = (TextView) mFragmentView.findViewById(R.id.tv_forum_hot_gamename7);
        mHotGameTvs[7] = (TextView) mFragmentView.findViewById(R.id.tv_forum_hot_gamename8);
        mHotGameTvs[8] = (TextView) mFragmentView.findViewById(R.id.tv_forum_hot_gamename9);
        mHotGameTvs[9] = (TextView) mFragmentView.findViewById(R.id.tv_forum_hot_gamename10);

        RelativeLayout rlayoutHotItem1 = (RelativeLayout) mFragmentView.findViewById(R.id.rlayout_forum_hot_item1);
        RelativeLayout rlayoutHotItem2 = (RelativeLayout) mFragmentView.findViewById(R.id.rlayout_forum_hot_item2);
        RelativeLayout rlayoutHotItem3 = (RelativeLayout) mFragmentView.findViewById(R.id.rlayout_forum_hot_item3);
        RelativeLayout rlayoutHotItem4 = (RelativeLayout) mFragmentView.findViewById(R.id.rlayout_forum_hot_item4);
        RelativeLayout rlayoutHotItem5 = (RelativeLayout) mFragmentView.findViewById(R.id.rlayout_forum_hot_item5);
        RelativeLayout rlayoutHotItem6 = (RelativeLayout) mFragmentView.findViewById(R.id.rlayout_forum_hot_item6);
        RelativeLayout rlayoutHotItem7 = (RelativeLayout) mFragmentView.findViewById(R.id.rlayout_forum_hot_item7);
        RelativeLayout rlayoutHotItem8 = (RelativeLayout) mFragmentView.findViewById(R.id.rlayout_forum_hot_item8);
        RelativeLayout rlayoutHotItem9 = (RelativeLayout) mFragmentView.findViewById(R.id.rlayout_forum_hot_item9);
        RelativeLayout rlayoutHotItem10 = (RelativeLayout) mFragmentView.findViewById(R.id.rlayout_forum_hot_item10);

        rlayoutHotItem1.setOnClickListener(this);
        rlayoutHotItem2.setOnClickListener(this);
        rlayoutHotItem3.setOnClickListener(this);
        rlayoutHotItem4.setOnClickListener(this);
        rlayoutHotItem5.setOnClickListener(this);
        rlayoutHotItem6.setOnClickListener(this);
        rlayoutHotItem7.setOnClickListener(this);
        rlayoutHotItem8.setOnClickListener(this);
        rlayoutHotItem9.setOnClickListener(this);
        rlayoutHotItem10.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    @SuppressLint("UseValueOf")
	private void initData() {
        // The input method manager is kept so that OnItemClickInterface can hide the soft keyboard
        // after a search pick.
        mInputMethodManager = (InputMethodManager) mClearEditText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        RequestQueue requestQueue = ((GameServiceApplication) getActivity().getApplicationContext())
                .getVolleyRequestQueue();
        // Images go through the application's shared Volley queue and a singleton LRU cache, so
        // icons already loaded elsewhere in the app can come from memory.
        mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(getActivity()));


        GameServiceApplication app = ((GameServiceApplication) getActivity().getApplicationContext());
        // Every id lookup in this class (names, icons and tab filters) searches this
        // application-wide list linearly.
        mGameList = app.getGameList();
        
        // 获取最近游戏列表
        mLatelyVisitGameIds = ForumHelper.getLateVisitGameIds(getActivity(), false);
        // With no recent visits, the recent row stays hidden until showAnimation makes it visible
        // on the first pick.
        if (mLatelyVisitGameIds.size() == 0) {
        	mLatelyLayout.setVisibility(View.GONE);
        }
        else {
            for (int i = 0; i < mLatelyVisitGameIds.size(); i++) {
                for (int j = 0; j < mGameList.size(); j++) {
                    GameItem game = mGameList.get(j);
                    // The list holds Integer objects; comparing with an int field unboxes the
                    // value, so ids are compared by number and not by reference.
                    if (game.id == mLatelyVisitGameIds.get(i)) {
                        ImageListener listener = ImageLoader.getImageListener(mLatelyGameIv[i],
                                R.drawable.default_icon_background, R.drawable.default_icon_background);
                        mImageLoader.get(game.img, listener);
                        mLatelyGameTv[i].setText(game.name);
                    }
                }
            }
        }

        // 获取热门推游戏列表
        String forumHotGameIds = mAppDataHelper.getString("forum_hot_game_ids", null);
        // Without the preference, the hot slots keep their layout defaults and mHotGameIds stays
        // null, which clickHotItem checks for.
        if (forumHotGameIds != null) {
            // For example, "5,12,40" gives three ids: slot 0 shows game 5, slot 1 game 12 and slot
            // 2 game 40, and slots 3 to 9 keep their defaults.
            mHotGameIds = forumHotGameIds.split(",");
            for (int i = 0; i < mHotGameIds.length; i++) {
            	// Only ten views exist, so any ids after the tenth are skipped to stay within the
            	// mHotGameIvs and mHotGameTvs bounds.
            	if (i >= 10) break;
                for (int j = 0; j < mGameList.size(); j++) {
                    // Ids are compared as strings, so "07" would not match id 7; an id missing
                    // from mGameList leaves its slot unfilled, though tapping it still calls
                    // clickHotItem.
                    if (mHotGameIds[i].equals(Integer.toString(mGameList.get(j).id))) {

                        ImageListener listener = ImageLoader.getImageListener(mHotGameIvs[i],
                                R.drawable.default_icon_background, R.drawable.default_icon_background);
                        mImageLoader.get(mGameList.get(j).img, listener);
                        mHotGameTvs[i].setText(mGameList.get(j).name);
                        // The first matching game fills the slot, and the inner search stops
                        // there.
                        break;
                    }
                }
            }
        }

    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // Tab cases set the visible panel, the button backgrounds and the underline together; a
        // maintainer adding a tab must update all three groups in every case.
        switch (v.getId()) {
            case R.id.cet_forum_search:
                goToSearch();  // 进入搜索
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
                mHotLayout.setVisibility(View.VISIBLE);
                mSortListView.setVisibility(View.INVISIBLE);
                mHotBtn.setBackgroundResource(R.drawable.forum_tab_hot_cur);
                mMobileBtn.setBackgroundResource(R.drawable.forum_tab_mobile);
                mPcBtn.setBackgroundResource(R.drawable.forum_tab_pc);
                mHotLine.setVisibility(View.VISIBLE);
                mMobileLine.setVisibility(View.INVISIBLE);
                mPcLine.setVisibility(View.INVISIBLE);
                // The hot tab hides the sorted list but still resets it to the full game list, so
                // the list is not left holding a filtered set.
                mSortListView.setDataList(mGameList);
                break;
            case R.id.btn_forum_tab_mobile:
                mHotLayout.setVisibility(View.INVISIBLE);
                mSortListView.setVisibility(View.VISIBLE);
                mHotBtn.setBackgroundResource(R.drawable.forum_tab_hot);
                mMobileBtn.setBackgroundResource(R.drawable.forum_tab_mobile_cur);
                mPcBtn.setBackgroundResource(R.drawable.forum_tab_pc);
                // A new filtered list is built on every tap from mGameList; type 1 selects the
                // mobile games, and the PC case below uses type 2.
                List<GameItem> moblieGameList = new ArrayList<GameItem>();
                for (GameItem data : mGameList) {
                    if (data.type == 1)
                        moblieGameList.add(data);
                }
                mHotLine.setVisibility(View.INVISIBLE);
                mMobileLine.setVisibility(View.VISIBLE);
                mPcLine.setVisibility(View.INVISIBLE);
                mSortListView.setDataList(moblieGameList);
                break;
            case R.id.btn_forum_tab_pc:
                mHotLayout.setVisibility(View.INVISIBLE);
                mSortListView.setVisibility(View.VISIBLE);
                mHotBtn.setBackgroundResource(R.drawable.forum_tab_hot);
                mMobileBtn.setBackgroundResource(R.drawable.forum_tab_mobile);
                mPcBtn.setBackgroundResource(R.drawable.forum_tab_pc_cur);
                List<GameItem> pcGameList = new ArrayList<GameItem>();
                for (GameItem data : mGameList) {
                    if (data.type == 2)
                        pcGameList.add(data);
                }
                mHotLine.setVisibility(View.INVISIBLE);
                mMobileLine.setVisibility(View.INVISIBLE);
                mPcLine.setVisibility(View.VISIBLE);
                mSortListView.setDataList(pcGameList);
                break;
            case R.id.rlayout_forum_hot_item1:
                // mHotGameIds is null when "forum_hot_game_ids" was never saved, and holds fewer
                // than ten entries when fewer ids were saved; taps on slots without an id are
                // ignored.
                clickHotItem(0);
                break;
            case R.id.rlayout_forum_hot_item2:
                clickHotItem(1);
                break;
            case R.id.rlayout_forum_hot_item3:
                clickHotItem(2);
                break;
            case R.id.rlayout_forum_hot_item4:
                clickHotItem(3);
                break;
            case R.id.rlayout_forum_hot_item5:
                clickHotItem(4);
                break;
            case R.id.rlayout_forum_hot_item6:
                clickHotItem(5);
                break;
            case R.id.rlayout_forum_hot_item7:
                clickHotItem(6);
                break;
            case R.id.rlayout_forum_hot_item8:
                clickHotItem(7);
                break;
            case R.id.rlayout_forum_hot_item9:
                clickHotItem(8);
                break;
            case R.id.rlayout_forum_hot_item10:
                clickHotItem(9);
                break;

            default:
                break;
        }

    }

    /**
     * 进入搜索activity
     */
    private void goToSearch() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ForumSearchActivity.class);
        // Started for a result so that the chosen game comes back through onActivityResult.
        startActivityForResult(intent, REQUEST_CODE);
    }

    /*
     * 接收activity返回值 从而判断游戏论坛
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code itself carries the chosen game id. RESULT_OK (-1) and RESULT_CANCELED
        // (0) are not positive, so they never open a forum.
        if ((REQUEST_CODE == requestCode) && resultCode > 0) {
            clickItem(resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 从最近中进入论坛activity
     * 
     * @param i
     */
    private void clickLately(int i) {
        // A slot past the end of the recent list (for example slot 3 when only two games were
        // visited) does nothing. This path opens the forum directly, without reordering the recent
        // list.
        if (i < mLatelyVisitGameIds.size()) {
            enterForum(mLatelyVisitGameIds.get(i));
        }
    }

    private void clickHotItem(int index) {
        // Parses the stored id text with Integer.parseInt and routes it through clickItem, so a
        // hot pick also updates the recent list.
        if (mHotGameIds != null && index < mHotGameIds.length) {
            clickItem(Integer.parseInt(mHotGameIds[index]));
        }
    }

    /**
     * 进入论坛子activity
     * 
     * @param gameId
     */
    private void clickItem(int gameId) {

        // 根据游戏id查找游戏名称
        String gameName = null;
        // gameName stays null when the id is not in mGameList; it is passed on to enterForum
        // anyway.
        for (int i = 0; i < mGameList.size(); i++) {
            if (mGameList.get(i).id == gameId) {
                gameName = mGameList.get(i).name;
                break;
            }
        }
        
        // 获取最近游戏列表
        if (mLatelyVisitGameIds.size() == 0) {
            // 动画由游戏列表向下偏移
            showAnimation(gameId, gameName);
        }
        else {

            // Set when the game was found among the first three recent entries, so the reorder
            // below handles it and ForumHelper is not asked to add it.
            boolean exit = false;
            

            //如果在最近访问游戏列表
            for (int i = 0; i < mLatelyVisitGameIds.size(); i++) {
                if (gameId == mLatelyVisitGameIds.get(i)) {
                    // Only positions 0 to 2 are moved in place; an id found at position 3, or not
                    // found at all, goes to ForumHelper.addItemToLateLy instead.
                    if (i < 3) {
                        exit = true;

                        // 重新排序
                        if (i > 0) {
                            // Shifts the entries before position i one step right and puts the
                            // game first. For example, [7,3,9,5] with 9 clicked (i = 2) becomes
                            // [7,3,3,5], then [7,7,3,5], then [9,7,3,5].
                            for (int j = i; j > 0; j--) {
                                mLatelyVisitGameIds.set(j, mLatelyVisitGameIds.get(j - 1));
                            }
                            mLatelyVisitGameIds.set(0, gameId);
                            StringBuilder sBuilder = new StringBuilder();
                            int size = 0;
                            // At most four ids are saved. The example above is stored as
                            // "9;7;3;5;" under "forum_lately_visit_games", with each id followed
                            // by a semicolon.
                            if (mLatelyVisitGameIds.size() > 4) {
                            	size = 4;
                            }
                            else {
                            	size = mLatelyVisitGameIds.size();
                            }
                            for (int j = 0; j < size; j++) {
                                sBuilder.append(mLatelyVisitGameIds.get(j)).append(";");
                            }
                            if (size > 0) {
                                AppDataHelper.getInstance(getActivity()).putString("forum_lately_visit_games", sBuilder.toString());
                            }
                        }
                    }
                }
            }
            // Passes a cap of four to ForumHelper, with the newest game first according to the
            // existing comment.
            if (!exit) {
                // 最多保留四个,新的放在第一个
                ForumHelper.addItemToLateLy(getActivity(), gameId, mLatelyVisitGameIds, 4, false);
            }

            // The list was reordered in memory; the recent row on screen is redrawn by setLately
            // in onResume when the user comes back.
            enterForum(gameName, gameId);
        }
    }
    
    @Override
    public void onResume() {
    	// Redraws the recent row each time the fragment resumes, so the order changed by clickItem
    	// shows after returning from a forum.
    	if (!mInitError) {
    		setLately();
    	}
        
        super.onResume();
    }
    
    private void setLately() {
        if (mLatelyVisitGameIds.size() > 0) {
            // Stops at four because only four slot views exist, even when the list holds more ids.
            for (int i = 0; (i < mLatelyVisitGameIds.size()) && (i < 4); i++) {
                for (GameItem game : mGameList) {
                    // A recent id missing from mGameList leaves its slot showing what it held
                    // before.
                    if (game.id == mLatelyVisitGameIds.get(i)) {
                        ImageListener listener = ImageLoader.getImageListener(mLatelyGameIv[i],
                                R.drawable.default_icon_background, R.drawable.default_icon_background);
                        mImageLoader.get(game.img, listener);
                        mLatelyGameTv[i].setText(game.name);
                    }
                }
            }
        }
    }

    private void showAnimation(final int gameId, final String gameName) {
        // Moves the view from one full own height above its place (-1.0 of its height) down to its
        // place (0.0) on the Y axis, with no horizontal movement.
        Animation mAnimShow = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                , Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        // 500 ms slide; the forum opens only when onAnimationEnd fires.
        mAnimShow.setDuration(500);

        mAnimShow.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // 最多保留四个,新的放在第一个
                ForumHelper.addItemToLateLy(getActivity(), gameId, mLatelyVisitGameIds, 4, false);

                // Refreshes the recent row right after the first id is added, so slot 0 shows the
                // new game before the forum activity opens.
                setLately();

                // 点击游戏进入论坛
                enterForum(gameName, gameId);

            }
        });

        // The recent row was GONE because no games had been visited; making it visible here is
        // what lets it slide in along with the game list.
        mLatelyLayout.setVisibility(View.VISIBLE);

        // The same animation object is attached to both layouts, so they move together and its
        // single listener handles the end.
        mGameListLayout.setAnimation(mAnimShow);
        mLatelyLayout.setAnimation(mAnimShow);
    }

    private void enterForum(int gameId) {
        // 根据游戏id查找游戏名称
        String gameName = null;
        for (int i = 0; i < mGameList.size(); i++) {
            if (mGameList.get(i).id == gameId) {
                gameName = mGameList.get(i).name;
                break;
            }
        }

        // 点击游戏进入论坛
        enterForum(gameName, gameId);
    }

    private void enterForum(String gameName, int gameId) {
    	
        // The chosen id is saved under two keys before the target activity is picked, so whichever
        // activity opens can read it.
        mAppDataHelper.putInt("forum_game_id", gameId);
        mAppDataHelper.putInt("select_game_id", gameId);
        
        // 点击游戏进入论坛
        Intent intent = new Intent();
        // The cached forum list is parsed only on the first call.
        if (mNativeSparseArray == null) {
            getNativeForumList2();
        }
       
        // First choice: a forum found in the "forum_native_info2" list opens ForumActivityX32, and
        // its URL is built from the host with the "/api/mobile/index.php?" path.
        ForumNativeItem item = mNativeSparseArray.get(gameId);
        String forumUrl = null;
        if (null != item) {
            // The URL and the host, bin type, cookie prefix, fid and avatar flag are written to
            // AppDataHelper rather than to the intent, so the started activity must read them from
            // there.
            forumUrl = "http://" + item.host + "/api/mobile/index.php?";
            mAppDataHelper.putString("forum_host_url", forumUrl);
            mAppDataHelper.putString("forum_bintype", item.binType);
            mAppDataHelper.putString("forum_host", item.host);
            mAppDataHelper.putString("forum_cookiepre", item.cookiePre);
            mAppDataHelper.putInt("forum_game_fid", item.gameFid);
            mAppDataHelper.putString("forum_avatar_flag", item.avatarFlag);
            intent.setClass(getActivity(), ForumActivityX32.class);
            intent.putExtra("name", gameName);
            startActivity(intent);
        }
        else {
        	// Second choice: the application's own forum map. A match opens ForumActivity with a
        	// "/mobile.php?" URL, and unlike the first choice it stores no avatar flag.
        	SparseArray<ForumNativeItem> nativeSparseArray = ((GameServiceApplication)(getActivity().getApplication())).getNativeForumSparseArray();
            item = nativeSparseArray.get(gameId);
            if (item != null) {
                forumUrl = "http://" + item.host + "/mobile.php?";
                mAppDataHelper.putString("forum_host_url", forumUrl);
                mAppDataHelper.putString("forum_bintype", item.binType);
                mAppDataHelper.putString("forum_host", item.host);
                mAppDataHelper.putString("forum_cookiepre", item.cookiePre);
                mAppDataHelper.putInt("forum_game_fid", item.gameFid);
                intent.setClass(getActivity(), ForumActivity.class);
                intent.putExtra("name", gameName);
                startActivity(intent);
            }
            else {
            	// With no forum entry for the id, a web activity opens and gets only the game id
            	// as the "gameid" extra.
            	intent.setClass(getActivity(), ForumInWebActivity.class);
            	intent.putExtra("gameid", gameId);
            	startActivity(intent);
            }
        }
    }

    /**
     * 获取缓存中游戏论坛列表
     */
    private void getNativeForumList2() {

        // Replaces any earlier map, so each call re-reads the stored string from the start.
        mNativeSparseArray = new SparseArray<ForumNativeItem>();

        String forumsStr = AppDataHelper.getInstance(getActivity())
                .getString("forum_native_info2", "");
        // The format is comma-separated entries, each made of semicolon-separated fields: game id,
        // host, bin type, cookie prefix, fid and avatar flag. For example, "12;h;b;c;34;f" maps
        // game 12 to fid 34.
        String[] forums = forumsStr.split(",");

        for (String str : forums) {
            String[] values = str.split(";");
            // Entries with fewer than six fields are skipped; fields after the sixth are ignored.
            if (values.length >= 6) {
                ForumNativeItem item = new ForumNativeItem();
                // Integer.valueOf throws NumberFormatException for a non-numeric id or fid, and
                // nothing here catches it.
                item.gameId = Integer.valueOf(values[0]);
                item.host = values[1];
                item.binType = values[2];
                item.cookiePre = values[3];
                item.gameFid = Integer.valueOf(values[4]);
                item.avatarFlag = values[5];
                mNativeSparseArray.put(item.gameId, item);
            }
        }

    }

    /**
     * One listener instance is shared by both the search list and the sorted game list, so picks
     * from either take the same path into clickItem.
     */
    class OnItemClickInterface implements ForumSortListView.OnItemClickInterface {
        @Override
        public void onItemClick(int id, String name) {
        	
            // ----------清空editText--------------
            mClearEditText.setText("");

            // Hides the search panel, closes the keyboard and drops focus before leaving search
            // mode; the text was already cleared above.
            if (mSearching) {
                mSearchLayout.setVisibility(View.GONE);
                mInputMethodManager.hideSoftInputFromWindow(mClearEditText.getWindowToken(), 0);
                mClearEditText.clearFocus();
                mSearching = false;
            }

            // The list passes the game id, and clickItem looks the name up again from mGameList,
            // so the name argument is not used here.
            clickItem(id);
        }
    }
	
}
