/*
 * Shows a browsable set of recommendation menus, each holding tags rendered as tabs over swipeable
 * list pages. The source URL arrives as the "url" intent extra. JSON found for that URL is shown
 * at once while a background download refreshes the stored copy; with nothing found, the screen
 * waits for the download instead. initTagsByData turns the JSON into menu items, and
 * showTagsByIndex rebuilds the tabs and pages for one menu. The TabHost and ViewPager follow each
 * other through their listeners, and slideMenu animates the side menu, flipping mMenuShown only
 * when the animation ends.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.RecommendMenuItem;
import com.netease.gameservice.model.RecommendTagItem;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.RecommendListView;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardRecommendActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "CardRecommendActivity";

    private TabHost mTabHost;
    private ViewPager mTabContentPager;
    private TabWidget mTabWidget;
    private HorizontalScrollView mScrollView;
    private LinearLayout mMenuLayout;
    private ListView mMenuListView;
    private RoundedImageView mEditBtn;
    private LoadingWidget mLoadingWidget;


    /**
     * Parsed menus are kept in the order their JSON keys are iterated. mTagList is swapped to the
     * selected menu's own tag list, and tab indexes match its positions.
     */
    private List<RecommendMenuItem> mMenuList;
    private List<RecommendTagItem> mTagList;

    private List<View> mViews;
    /**
     * Flipped only in onAnimationEnd, so during the 350 ms slide it still holds the state from
     * before the slide began.
     */
    private boolean mMenuShown = false;
    
    private FrameLayout mMainLayout;
    private MenuAdapter mMenuAdapter;

    public static final String URL = "url";

    /**
     * Stays null if the intent has no "url" extra; it serves as both the download address and the
     * storage key.
     */
    private String mTagUrl = null;
    private ImageLoader mImageLoader;
    /**
     * Row highlighted by MenuAdapter; it starts at 0 to match the first menu shown after parsing.
     */
    private int mMenuSelectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_recommend_activity_layout);

        initView();
        initData();
        initListener();
    }

    private void initView(){
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabContentPager = (ViewPager) findViewById(R.id.tab_content_pager);
        mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
        mScrollView = (HorizontalScrollView) findViewById(R.id.tab_widget_scroller);
        mMenuLayout = (LinearLayout)findViewById(R.id.menu_layout);
        mMenuListView = (ListView)findViewById(R.id.menu_listview);
        mEditBtn = (RoundedImageView)findViewById(R.id.titlebar_btn_3);
        mEditBtn.setBackgroundResource(R.drawable.more);
        mEditBtn.setVisibility(View.VISIBLE);
        mMainLayout = (FrameLayout)findViewById(R.id.recommend_main_layout);
        mLoadingWidget = (LoadingWidget)findViewById(R.id.loading_view);
        mLoadingWidget.setText(getResources().getString(R.string.loading));
    }

    private void initData(){
        mTabHost.setup();
        mTabContentPager.setOffscreenPageLimit(3); // pre-load three pages;
        mMenuList = new ArrayList<RecommendMenuItem>();
        mTagList = new ArrayList<RecommendTagItem>();
        
        // One Volley queue and image cache serve both the menu button image and the menu row
        // images.
        RequestQueue mQueue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(mQueue, ImageLruCache.getInstance(this));

        Intent intent = getIntent();
        if (intent != null) {
            try {
                mTagUrl = intent.getStringExtra(URL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Looks up JSON for mTagUrl; the download tasks store their results with
        // insertOrReplaceCommon under the same key.
        String json = Commons.queryCommon(this, mTagUrl);

        if(json != null) {
        		// Stored JSON is shown immediately. GetTagsTask only refreshes the stored copy, so
        		// new data appears the next time the activity is created.
        		initTagsByData(json);
        		new GetTagsTask().execute();
        } else {
        		// Only this path fills the screen once the download ends; if the download fails,
        		// the loading view offers a retry.
        		new GetTagsAndShowTask().execute();
        }
    }

    private void initListener(){
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.cover_layout).setOnClickListener(this);
        mEditBtn.setOnClickListener(this);

        mTabContentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Swiping to a page selects the tab at the same index.
                mTabHost.setCurrentTab(arg0);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Tab ids are tag names (see newTabSpec in showTagsByIndex), so the index is found
                // by name, and with duplicate names the first match wins. The scroller then moves
                // to the indicator's left edge; for example, an indicator at left 240 px gives
                // smoothScrollTo(240, 0).
                for (int i=0; i<mTagList.size(); i++) {
                    String name = mTagList.get(i).name;;
                    if (tabId.equals(name)) {
                        mTabContentPager.setCurrentItem(i, true);
                        float newX = mTabWidget.getChildAt(i).getLeft();
                        mScrollView.smoothScrollTo((int)newX, 0);
                        break;
                    }
                }
            }
        });

        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Slides the menu, then rebuilds the tabs for row i. mMenuSelectedIndex is set
                // before notifyDataSetChanged so the redraw highlights the new row.
                slideMenu(mMenuListView);
                showTagsByIndex(i);
                mMenuSelectedIndex = i;
                mMenuAdapter.notifyDataSetChanged();
            }
        });
 
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // The cover only closes the menu; taps while the menu is hidden do nothing.
            case R.id.cover_layout:
                if (mMenuShown) {
                    slideMenu(mMenuListView);
                }
                break;

            case R.id.titlebar_back_btn:
                onBackPressed();
                break;

            // The title bar button toggles the menu in either direction.
            case R.id.titlebar_btn_3:
                slideMenu(mMenuListView);
                break;
        }
    }

    /**
     * Expects a JSON object whose keys are menu names. Each value is an object with an "img" URL
     * and a "deck" array of objects carrying "name" and "url". Menus are appended to mMenuList
     * without clearing it first.
     */
    private void initTagsByData(String json) {
        try {
            JSONObject itemJsonObject = new JSONObject(json);
            Iterator<String> itemIterator = itemJsonObject.keys();
            while(itemIterator.hasNext()){
                String itemTitle = itemIterator.next();

                // A value that is not an object, or one that lacks "deck", yields null here, and
                // the next dereference throws. The catch then abandons the rest, leaving the menus
                // parsed so far in mMenuList but no adapter set and the loading view still
                // showing.
                JSONObject object = itemJsonObject.optJSONObject(itemTitle);
                JSONArray tagArray = object.optJSONArray("deck");
                String imageUrl = object.optString("img");

                RecommendMenuItem menuItem = new RecommendMenuItem();
                menuItem.menuName = itemTitle;
                menuItem.imageUrl = imageUrl;

                for(int i = 0; i < tagArray.length();i++){
                    JSONObject tagObject = tagArray.getJSONObject(i);
                    String tagName = tagObject.optString("name");
                    String url = tagObject.optString("url");
                    RecommendTagItem tagItem = new RecommendTagItem();
                    tagItem.name = tagName;
                    tagItem.url = url;
                    menuItem.tagList.add(tagItem);
                }
                mMenuList.add(menuItem);
            }
            mMenuAdapter = new MenuAdapter(mMenuList);
            mMenuListView.setAdapter(mMenuAdapter);
            // The first menu is shown, then the loading view is swapped for the main layout.
            showTagsByIndex(0);
            mLoadingWidget.setVisibility(View.GONE);
            mMainLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showTagsByIndex(int index){
    		// This guard turns an empty menu list or an out-of-range row into a no-op instead of
    		// an index error.
    		if (index < 0 || index >= mMenuList.size()) {
    			return ;
    		}
        TextView title = (TextView)findViewById(R.id.titlebar_title);
        title.setText(mMenuList.get(index).menuName);

        // The Volley listener shows the "more" drawable while the menu image loads and again if
        // the load fails.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(mEditBtn, R.drawable.more, R.drawable.more);
        mImageLoader.get(mMenuList.get(index).imageUrl, listener);
        
        // Tab 0 is selected before clearing and again after rebuilding, so each menu opens on its
        // first tag.
        mTabHost.setCurrentTab(0);

        mTabHost.clearAllTabs();
        
        // Aliases the menu item's own list, which onTabChanged then searches by name.
        mTagList = mMenuList.get(index).tagList;
        
        // With no tags, the TabHost is left empty and the pager is not rebuilt.
        if (mTagList.size() == 0) {
            return;
        }

        mViews = new ArrayList<View>();

        for (RecommendTagItem tagItem: mTagList) {
            TextView indicator = (TextView) LayoutInflater.from(this).inflate(
                    R.layout.game_guidance_tabwidget_item_view, mTabWidget, false);
            indicator.setText(tagItem.name);
            mTabHost.addTab(mTabHost.newTabSpec(tagItem.name)
                    .setIndicator(indicator)
                    .setContent(new TabHost.TabContentFactory() {

                @Override
                public View createTabContent(String tag) {
                    LinearLayout layout = new LinearLayout(CardRecommendActivity.this);
                    return layout;
                }
            }));

            // Every tag's page is a RecommendListView built up front with its own URL, and the
            // pager reuses these instances.
            RecommendListView tabView = new RecommendListView(this);
            tabView.initWithUrl(tagItem.url);
            mViews.add(tabView);
        }

        mTabContentPager.setAdapter(new TabAdapter(mViews));
        mTabHost.setCurrentTab(0);
    }

    /**
     * Background refresh only: on success it replaces the stored JSON and leaves the screen
     * unchanged.
     */
    private class GetTagsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String json = null;
            // A null result covers both a URL failing verification and a GET that returns null.
            if (Commons.verifyURL(mTagUrl)) {
                json = HttpHelper.doHttpGet(mTagUrl);
            }          
            return json;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
				Commons.insertOrReplaceCommon(CardRecommendActivity.this, mTagUrl, s);
            }
        }

    }
    
    /**
     * Used when nothing was stored. On success it builds the screen before storing the JSON; on
     * failure the loading view shows its fail layout.
     */
    private class GetTagsAndShowTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String json = null;
            
            if (Commons.verifyURL(mTagUrl)) {
                json = HttpHelper.doHttpGet(mTagUrl);
            }
        
            return json;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
            		initTagsByData(s);
				Commons.insertOrReplaceCommon(CardRecommendActivity.this, mTagUrl, s);
            } else {
                mLoadingWidget.showFailLayout(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the press starts a retry. The listener removes itself first so one
                        // tap launches one new task, and returning true consumes every touch.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mLoadingWidget.setOnTouchListener(null);
                            mLoadingWidget.showLoadingLayout(getResources().getString(R.string.loading));
                            new GetTagsAndShowTask().execute();
                        }
                        return true;
                    }
                });
            }
        }

    }

    /**
     * Serves prebuilt pages, where each view is both the page and its key object, hence the
     * identity check in isViewFromObject. Views removed by destroyItem stay in mViews and are
     * added back unchanged.
     */
    private class TabAdapter extends PagerAdapter {

        private List<View> mViews;

        private TabAdapter(List<View> views) {
            mViews = views;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }


        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(mViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(mViews.get(position));
            LogHelper.i(TAG, "add view at position : " + position);
            return mViews.get(position);
        }

    }

    public void slideMenu(View view) {

        // Width in pixels, used as the slide distance; for example, with 300 px, opening animates
        // x from 300 to 0 and closing from 0 to 300.
        final int menuwidth = this.getResources().getDimensionPixelSize(R.dimen.game_guidance_menu_width);

        TranslateAnimation translateAnimation;
        if(!mMenuShown){
            translateAnimation = new TranslateAnimation(menuwidth, 0, 0, 0);
        }else{
            translateAnimation = new TranslateAnimation(0, menuwidth, 0, 0);
        }
        // fillAfter keeps the view at its final offset after the animation.
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(350);
        // Opening brings the menu to the front at the start so it is visible while sliding.
        // Closing returns mTabHost to the front only after the slide finishes.
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (!mMenuShown){
                    mMainLayout.bringChildToFront(mMenuLayout);
                    mMainLayout.updateViewLayout(mMenuLayout,mMenuLayout.getLayoutParams());
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mMenuShown){
                    mMainLayout.bringChildToFront(mTabHost);
                    mMainLayout.updateViewLayout(mTabHost, mTabHost.getLayoutParams());
                }
                // The toggle comes last, so the checks above still see the old state.
                mMenuShown = !mMenuShown;
            }
        });
        view.startAnimation(translateAnimation);

    }

    private class ListViewItemHolder{
        public TextView tagNameTextView;
        public NetworkImageView tagImageView;
    }

    /**
     * Lists menus by name and image, and rows reuse a ListViewItemHolder stored in the view tag.
     */
    private class MenuAdapter extends BaseAdapter{

        private List<RecommendMenuItem> mList;

        public MenuAdapter(List<RecommendMenuItem> menuList) {
            mList = menuList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("ResourceAsColor")
		@Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ListViewItemHolder holder;
            if (view == null) {
                holder = new ListViewItemHolder();

                view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.game_guidance_menu_listview_item, viewGroup, false);
                if (view != null) {
                    holder.tagNameTextView = (TextView)view.findViewById(R.id.tag_textview);
                    holder.tagImageView = (NetworkImageView)view.findViewById(R.id.recommend_item_image);
                    view.setTag(holder);
                }
            } else {
                holder = (ListViewItemHolder)view.getTag();
            }

            String tagName = mList.get(i).menuName;
            String imageUrl = mList.get(i).imageUrl;

            holder.tagNameTextView.setText(tagName);
            // NetworkImageView loads through the activity's ImageLoader, which shares the cache
            // with the menu button.
            holder.tagImageView.setImageUrl(imageUrl, mImageLoader);

            // Both branches set a background because recycled rows keep the previous one.
            if (mMenuSelectedIndex == i) {
               view.setBackgroundColor(getResources().getColor(R.color.list_item_selected_color));
            } else {
                view.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.column_background_selector));
            }

            return view;
        }
    }
}
