/*
 * Shows recommended card decks grouped into menus. JSON fetched from the "url" intent extra
 * becomes a slide-in side menu of categories, each holding tabs whose pages are
 * RecommendListViews. A cached copy from Tools.queryCommon is shown at once and refreshed silently
 * in the background. Without a cache, the data is fetched, shown and cached, with a tap-to-retry
 * screen on failure. Choosing a menu item rebuilds the tabs and pager pages; the TabHost and
 * ViewPager are kept in step through listeners, and slideMenu toggles the menu with an animation.
 */
package com.netease.gameservice.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.RecommendMenuItem;
import com.netease.gameservice.model.RecommendTagItem;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.RecommendListView;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardRecommendActivity extends BaseActivity implements OnClickListener{
	
	private static final String TAG = "CardRecommendActivity";
	private TabHost mTabHost = null;
	private ViewPager mTabContentPager;
	private List<RecommendMenuItem> mMenuList;
	private List<RecommendTagItem> mTagList;
	private List<View> mViews;
	private TabWidget mTabWidget;
	private HorizontalScrollView mScrollView;
	private ListView mMenuListView;
	private LinearLayout mMenuLayout;
	/**
	 * True while the side menu is open. It flips only when the slide animation ends.
	 */
	private boolean mMenuShown = false;
	private MenuAdapter mMenuAdapter;
	private FrameLayout mMainLayout;
	private LoadingWidget mLoadingWidget;
	private RoundedImageView mEditBtn;
	private String mTagUrl = null;
	private ImageLoader mImageLoader;
	/**
	 * Index of the highlighted menu row. It starts at 0 to match the first menu that
	 * initTagsByData shows, and changes only on menu item clicks.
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
		mScrollView = (HorizontalScrollView)findViewById(R.id.tab_widget_scroller);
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
		// TabHost.setup() must run before tabs are added when the TabHost is looked up with
		// findViewById rather than hosted by a TabActivity.
		mTabHost.setup();
		// 设置缓存数量
		mTabContentPager.setOffscreenPageLimit(3);
		mMenuList = new ArrayList<RecommendMenuItem>();
		mTagList = new ArrayList<RecommendTagItem>();
        RequestQueue queue = ((GameServiceApplication)getApplicationContext()).getVolleyRequestQueue();
        // This loader serves both the menu row images and the menu icon shown in the title bar
        // button.
        mImageLoader = new ImageLoader(queue, ImageLruCache.getInstance(this));

		Intent mIntent = getIntent();
		if(mIntent != null)
		try {
			// If the extra is absent, mTagUrl stays null, verifyURL presumably rejects it, and the
			// loading view offers a retry.
			mTagUrl = mIntent.getStringExtra("url");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With cached data, the screen renders immediately and GetTagsTask only refreshes the
		// cache for the next visit. Without it, GetTagsAndShowTask fetches, renders and then
		// caches.
		String commonData = Tools.queryCommon(this, mTagUrl);
		if(commonData != null){
			initTagsByData(commonData);
			new GetTagsTask().execute();		
		}else
			new GetTagsAndShowTask().execute();
	}
	
	/**
	 * View holder stored as each row's tag, so recycled rows skip the findViewById lookups.
	 */
	private class ListViewItemHolder {
		public TextView tagNameTextView;
		public NetworkImageView tagImageView;
	}
	private class MenuAdapter extends BaseAdapter {

		private List<RecommendMenuItem> mList;

		public MenuAdapter(List<RecommendMenuItem> list){

			mList = list;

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
			return position;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewItemHolder holder;
			// New rows are inflated and given a holder; recycled rows reuse the holder stored in
			// their tag.
			if (convertView == null) {
				holder = new ListViewItemHolder();
	
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.game_guidance_menu_listview_item, parent,
						false);

				if (convertView != null) {

					holder.tagNameTextView = (TextView) convertView.findViewById(R.id.tag_textview);

					holder.tagImageView = (NetworkImageView) convertView.findViewById(R.id.recommend_item_image);

					convertView.setTag(holder);


				}

			} else {

				holder = (ListViewItemHolder) convertView.getTag();

			}
			String tagName = mList.get(position).menuName;			
			String tagUrl = mList.get(position).imageUrl;
			holder.tagNameTextView.setText(tagName);
			holder.tagImageView.setImageUrl(tagUrl,mImageLoader);
				// The background is set in both branches because a recycled row may still carry
				// the highlight from another position.
				if(mMenuSelectedIndex == position)
					convertView.setBackgroundColor(getResources().getColor(R.color.list_item_selected_color));
				else
					convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.column_background_selector));
			return convertView;

		}
	}
	
	/**
	 * Expects a top-level object whose keys are menu names, each mapping to {"img": icon, "deck":
	 * [{"name", "url"}...]}. For example, {"A":{"img":"i","deck":[{"name":"n","url":"u"}]}} yields
	 * menu "A" with one tag "n". Menus follow the JSONObject key order, and missing strings become
	 * "". Any exception, such as a missing "deck" array, stops parsing and is only printed,
	 * leaving the loading view visible.
	 */
	private void initTagsByData(String data){
		try {
	        JSONObject resultObject = new JSONObject(data);
	        Iterator menuIterator = resultObject.keys();
	        while (menuIterator.hasNext()) {
	        	String menu = (String) menuIterator.next();
	        	JSONObject tagsObject = resultObject.optJSONObject(menu);
	        	JSONArray tagsArray = tagsObject.optJSONArray("deck");
	        	String imageUrl = tagsObject.optString("img");
	        	RecommendMenuItem menuItem = new RecommendMenuItem();
	        	menuItem.menuName = menu;
	        	menuItem.imageUrl = imageUrl;
	        	for(int i = 0; i< tagsArray.length(); i++){
	        		JSONObject tagObject = tagsArray.getJSONObject(i);
			        String name = tagObject.optString("name");
			        String url = tagObject.optString("url");
			        RecommendTagItem tagItem = new RecommendTagItem();
			        tagItem.name = name;
			        tagItem.url = url;
			        menuItem.tagList.add(tagItem);
	        	}
	        	mMenuList.add(menuItem);
	        }
	        mMenuAdapter = new MenuAdapter(mMenuList);
	        mMenuListView.setAdapter(mMenuAdapter);
	        // The first menu is shown and the loading view swapped for the main layout only after
	        // the adapter is attached.
	        showTagsByIndex(0);
	        mLoadingWidget.setVisibility(View.GONE);
	        mMainLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}        
	}
	
	private class GetTagsAndShowTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			String tagData = null;
			// The fetch runs only if the URL passes Tools.verifyURL; otherwise the task returns
			// null.
			if(Tools.verifyURL(mTagUrl))
				tagData = HttpHelper.doGetRequest(mTagUrl);
			return tagData;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A null result (bad URL or failed request) shows the fail layout with a retry and
			// caches nothing.
			if(result != null){
				initTagsByData(result);
				// Renders the fresh data first, then stores it in the cache under mTagUrl for the
				// next launch.
				Tools.insertOrReplaceCommon(CardRecommendActivity.this, mTagUrl, result);
			} else {
				mLoadingWidget.showFailLayout(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Only ACTION_DOWN triggers a retry. The listener is removed first, so
						// further touches during the reload start no extra tasks, and returning
						// true consumes every event.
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
	 * Background refresh used when cached data is already on screen: the result only replaces the
	 * cache and the UI is left untouched.
	 */
	private class GetTagsTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			String tagData = null;
			if(Tools.verifyURL(mTagUrl))
				tagData = HttpHelper.doGetRequest(mTagUrl);
			return tagData;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(result != null){
				Tools.insertOrReplaceCommon(CardRecommendActivity.this, mTagUrl, result);
			}
		}
	}

	private void initListener(){
		((LinearLayout)findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
		// A tap on the cover closes the menu only while it is open.
		findViewById(R.id.cover_layout).setOnClickListener(this);
	    mEditBtn.setOnClickListener(this);
	    mTabContentPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Page changes select the tab with the same index. onTabChanged then moves the
				// pager to the page already current, which ends the exchange.
				mTabHost.setCurrentTab(position);
			}
		});
				
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
		{
		      public void onTabChanged(String tabId) 
		      {
					// Tabs are tagged with their tag name, so the index is found by matching
					// names; the first match wins when names repeat. The tab strip then scrolls so
					// the selected tab's left edge is at the start.
					for (int i = 0; i < mTagList.size(); i++) {
						String name = mTagList.get(i).name;
						if(tabId.equals(name)){
							mTabContentPager.setCurrentItem(i, true);
							float left = mTabWidget.getChildAt(i).getLeft();
							mScrollView.smoothScrollTo((int) left, 0);
							break;
						}
					}
		      }
		});
		mMenuListView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Closes the menu, rebuilds the tabs for the chosen category, and refreshes the
				// adapter so the row highlight moves.
				slideMenu(mMenuListView);
				showTagsByIndex(position);
				mMenuSelectedIndex = position;
				mMenuAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		// The title-bar button toggles the menu open or closed.
		case R.id.titlebar_btn_3:
			slideMenu(mMenuListView);
			break;
		case R.id.cover_layout:
			if(mMenuShown)
				slideMenu(mMenuListView);
			break;
		default:
			break;
		}
		
	}
	
	private void showTagsByIndex(int index) {
		// Out-of-range indexes are ignored. Otherwise the title is set to the menu name and the
		// menu image is loaded into the title-bar button, with the "more" drawable used while
		// loading and on error.
		if(index >= 0 && index < mMenuList.size()){
			((TextView)findViewById(R.id.titlebar_title)).setText(mMenuList.get(index).menuName);
		    ImageListener imageListener = ImageLoader.getImageListener(mEditBtn, R.drawable.more, R.drawable.more);
		    mImageLoader.get(mMenuList.get(index).imageUrl, imageListener);
			mTabHost.setCurrentTab(0);
			mTabHost.clearAllTabs();	
			mTagList = mMenuList.get(index).tagList;
			// A menu with no tags leaves the tab strip empty and keeps the pager's previous
			// adapter.
			if(mTagList.size() == 0)
				return;
			mViews = new ArrayList<View>();	
			for (RecommendTagItem tagItem : mTagList) {    		    		
				TextView indicator = (TextView) LayoutInflater.from(this).inflate(
						R.layout.game_guidance_tabwidget_item_view,
						mTabWidget, false);		
				indicator.setText(tagItem.name);
			// Each tab's content is an empty LinearLayout, since the pager holds the real pages;
			// the tab serves as a clickable indicator.
			mTabHost.addTab(mTabHost.newTabSpec(tagItem.name).setIndicator(indicator)
				.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						LinearLayout localView = new LinearLayout(CardRecommendActivity.this);
						return localView;
					}}));
			// Pages are added in the same order as tabs, so tab i and page i always refer to the
			// same tag.
			RecommendListView recommendListView = new RecommendListView(this);
			recommendListView.initWithUrl(tagItem.url);
			mViews.add(recommendListView);
		}
		mTabContentPager.setAdapter(new TabAdapter(mViews));
		mTabHost.setCurrentTab(0);
		}
	}
	
	/**
	 * Pager adapter over a fixed list of prebuilt views. Each view is also its own key object,
	 * which is why isViewFromObject compares by identity.
	 */
	private class TabAdapter extends PagerAdapter{
		private List<View> mViews;

		private TabAdapter(List<View> views){
			mViews = views;
		}
		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override  
		public void destroyItem(ViewGroup container, int position, Object object)    
		{   
			container.removeView(mViews.get(position));   
			
		}
		
		@Override  
		public Object instantiateItem(ViewGroup container, int position)    
		{    
			ViewPager pViewPager = ((ViewPager)container);
			pViewPager.addView(mViews.get(position));
			LogHelper.i(TAG, "add view at position : " + position);
		    return mViews.get(position);    
		}
	}	

	/**
	 * 动画滑动实现侧滑
	 */
	public void  slideMenu(View v){		
		// The offset is the menu width from dimens. When the menu is open it slides from 0 to
		// width (out to the right); when closed it slides from width to 0 (in). setFillAfter keeps
		// the end position, and mMenuShown flips only at the end of the 350 ms animation, so
		// clicks during the slide still see the old state.
		TranslateAnimation translateAnimation;
		int width = getResources().getDimensionPixelSize(R.dimen.game_guidance_menu_width);
		if(mMenuShown){
			translateAnimation = new TranslateAnimation(0, width, 0, 0);
		}else{
			translateAnimation = new TranslateAnimation(width, 0, 0, 0);
		}
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(350);
		translateAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The menu is raised above the tabs as opening starts, and the tab host is raised
				// back only after closing finishes, so the menu stays visible for the whole slide.
				if(!mMenuShown){
					mMainLayout.bringChildToFront(mMenuLayout);
					mMainLayout.updateViewLayout(mMenuLayout, mMenuLayout.getLayoutParams());
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(mMenuShown){
					mMainLayout.bringChildToFront(mTabHost);
					mMainLayout.updateViewLayout(mTabHost, mTabHost.getLayoutParams());
				}
				mMenuShown = !mMenuShown;
			}
		});
		v.startAnimation(translateAnimation);
	}
}
