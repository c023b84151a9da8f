/*
 * Shows a news screen of four tabs for the selected game, each page a NewsListView, with a TabHost
 * and a ViewPager kept in step. If the first_init_success preference is not set, a failure view is
 * returned instead and no tabs are built. initTabs looks up each tab's tag id in the tag_list
 * table, or starts SelectGameActivity when no game is selected. When the fragment is shown again
 * after the selected game changed, every tab is marked in mIsSwitched, the current tab reloads at
 * once and the others reload when next selected.
 */
package com.netease.gameservice.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.model.TabItem;
import com.netease.gameservice.ui.widget.CompatibleViewPager;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.NewsListView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment{
	protected static final String TAG = "NewsFragment";
	/**
	 * Set once tabs are built so the next showing skips the game check in onHiddenChanged; only a
	 * hide clears it.
	 */
	private boolean mIsFirst;
	/**
	 * One entry per tab; true means the tab must reload ignoring its time check the next time it
	 * is selected, because the game changed.
	 */
	private boolean [] mIsSwitched;
	private View mFragmentView;
	private TabHost mTabhost;
	private CompatibleViewPager mTabContentPager;
	private String[] mTabNames;
	private ArrayList<TabItem> mTabList;
	private GameItem mGameItem;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (!AppDataHelper.getInstance(getActivity()).getBoolean("first_init_success", false)) {
			// 初始化时联网失败
			View view = inflater.inflate(R.layout.main_init_fail_view, container, false);
			LoadingWidget loadingWidget = (LoadingWidget)view.findViewById(R.id.main_init_fail_view);
			loadingWidget.setStateImageResource(R.drawable.loading_fail);
			loadingWidget.hideLoadingImage();
			loadingWidget.showStateImage();
			loadingWidget.setText("网络出错啦，请确认网络正常后重启应用~");

			view.findViewById(R.id.titlebar_back_btn).setVisibility(View.INVISIBLE);
			((TextView)view.findViewById(R.id.titlebar_title)).setText("推荐");
			return view;
		}

		mFragmentView = inflater.inflate(R.layout.news_fragment_layout, container, false);

		mTabhost = (TabHost)mFragmentView.findViewById(R.id.tabhost);
		mTabContentPager = (CompatibleViewPager)mFragmentView.findViewById(R.id.tab_content_pager);

		mTabhost.setup();
		// Keeps up to two pages on either side of the current one attached, so with four tabs only
		// the far page is removed.
		mTabContentPager.setOffscreenPageLimit(2);
		mIsFirst = false;
		mIsSwitched = new boolean[] {false, false, false, false};
		mTabNames = new String[]{"精选","新闻公告", "攻略", "娱乐汇总"};
		initTabs();
		return mFragmentView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			if(mIsFirst)//判断是否是第一次进入该fragment
				return;
			GameItem item = Tools.getSelectedGameItem(getActivity());
			// Nothing happens if either game is unknown or the id is unchanged. On a change all
			// tabs are flagged, then the tab whose name matches the current TabHost tag reloads at
			// once with its tag id and has its flag cleared.
			if (item != null&&mGameItem != null&&mGameItem.id != item.id) {
				for (int i=0;i<mIsSwitched.length;i++){
					mIsSwitched[i] = true;
				}
				mGameItem = item;
				for (int i=0;i<mTabNames.length;i++) {
					if(mTabNames[i].equals(mTabhost.getCurrentTabTag())){
						((NewsListView)mTabList.get(i).tabView).refreshDataIgnoreTime(Integer.toString(mGameItem.id), getTagId(i));
						mIsSwitched[i] = false;
					}
				}
			} 
		}
		mIsFirst = false;
		super.onHiddenChanged(hidden);
	}

	private void initTabs() {
		mGameItem = Tools.getSelectedGameItem(getActivity());
		// Without a selected game the tabs, pager and listeners are not created; the game picker
		// is launched instead.
		if(mGameItem == null){
			Intent intent = new Intent(getActivity(), SelectGameActivity.class);
			getActivity().startActivity(intent);
			return;
		}

		SQLiteDatabase db = DBHelper.getDatabase(getActivity());
		Cursor cursor = null;

		int []tabSelectors = {	R.drawable.news_tab_jingxuan_selector,
				R.drawable.news_tab_shouyou_selector,
				R.drawable.news_tab_duanyou_selector,R.drawable.news_tab_quanbu_selector};
		String []tabStrs = {"头条","新闻","攻略","娱乐"};

		mTabList = new ArrayList<TabItem>();

		for (int i=0 ;i < mTabNames.length ;i++) {
			NewsListView tabView = new NewsListView(getActivity());
			if(i == 0){
				tabView.setBannerEnabled(true);
			}
			// Tab 0 looks up its tag by name alone, tabs 1 and 3 by name and game name; tab 2 runs
			// no query of its own.
			switch (i) {
			case 0:
				cursor = db.query(" `tag_list` ", new String[]{ "id"}, "tag_name=?", 
						new String[]{mTabNames[i]}, null, null, null);
				break;
			case 1:
			case 3:
				cursor = db.query(" `tag_list` ", new String[]{ "id"}, "tag_name=? and game_name=?", 
						new String[]{mTabNames[i],mGameItem.name}, null, null, null);
				break;
			default:
				break;
			}
			// The first matching row's id becomes the tab's tag; when no row matches, tag -1 is
			// used.
			if (cursor != null && cursor.moveToNext()) {
				LogHelper.i(TAG, Integer.toString(cursor.getInt(0)));
				switch (i) {
				case 0:
					tabView.initWithTagAndTypeAndGame(Integer.toString(cursor.getInt(0)),Integer.toString(mGameItem.id),
							"首页");
					break;
				case 1:
					tabView.initWithTagAndTypeAndGame(Integer.toString(cursor.getInt(0)),Integer.toString(mGameItem.id),
							"新闻");
					break;
				case 3:
					tabView.initWithTagAndTypeAndGame(Integer.toString(cursor.getInt(0)),Integer.toString(mGameItem.id),
							"新闻");
					break;
				default:
					break;
				}
				cursor.close();
			} else {
				tabView.initWithTagAndTypeAndGame("-1",Integer.toString(mGameItem.id),"新闻");
			}

			// The guides tab is then set up by game and type alone.
			if (i == 2) {
				tabView.initWithGameAndType(Integer.toString(mGameItem.id),"攻略");
			}
			mTabList.add(new TabItem(mTabNames[i], tabView, tabSelectors[i]));
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.news_tab_item_view, null);
			((TextView)v.findViewById(R.id.tab_label)).setText(tabStrs[i]);
			// Tab names serve as TabHost tags and as tag_list lookup keys; the visible content is
			// the pager page, so each TabHost tab points at a blank view.
			mTabhost.addTab(mTabhost.newTabSpec(mTabNames[i]).setIndicator(v).setContent(R.id.blank_view));

			mIsFirst = true;
		}

		mTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				for (int i = 0 ;i < mTabList.size() ;i++) {
					if (tabId.equals(mTabList.get(i).tabTag)) {
						mTabContentPager.setCurrentItem(i, false);
						// A flagged tab reloads ignoring time with a freshly queried tag id and
						// clears its flag; an unflagged one calls refreshData.
						if (mIsSwitched[i]) {
							((NewsListView)mTabList.get(i).tabView).refreshDataIgnoreTime(Integer.toString(mGameItem.id), getTagId(i));
							mIsSwitched[i] = false;
						} else {
							((NewsListView)mTabList.get(i).tabView).refreshData();
						}
						break;
					}
				}
			}
		});

		mTabContentPager.setAdapter(new TabAdapter(mTabList));

		mTabContentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Swiping the pager selects the matching tab, which then runs onTabChanged and
				// refreshes that page.
				mTabhost.setCurrentTab(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if(state ==ViewPager.SCROLL_STATE_IDLE){//判断ViewPager是否滑动停止
					final int currentItem = mTabContentPager.getCurrentItem();
				}
			}
		});

		// The listener is attached after the tabs were added, so the first tab's data is requested
		// directly here.
		mTabhost.setCurrentTab(0);
		((NewsListView)mTabList.get(0).tabView).refreshData();
	}

	/**
	 * Repeats the tag_list lookups from initTabs for one tab index; returns null for tab 2 or when
	 * no row matches.
	 */
	private String getTagId(int i){
		SQLiteDatabase db = DBHelper.getDatabase(getActivity());
		Cursor cursor = null;
		String tagId = null;
		switch (i) {
		case 0:
			cursor = db.query(" `tag_list` ", new String[]{ "id"}, "tag_name=?", 
					new String[]{mTabNames[i]}, null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				tagId = Integer.toString(cursor.getInt(0));
			}
			break;
		case 1:
		case 3:
			cursor = db.query(" `tag_list` ", new String[]{ "id"}, "tag_name=? and game_name=?", 
					new String[]{mTabNames[i],mGameItem.name}, null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				tagId = Integer.toString(cursor.getInt(0));
			}
			break;
		default:
			break;
		}
		return tagId;
	}
	
	/**
	 * Pages are the NewsListView objects themselves, so isViewFromObject compares by identity and
	 * instantiateItem and destroyItem just add or remove that view.
	 */
	private class TabAdapter extends PagerAdapter{
		private List<TabItem> mList;
		private TabAdapter(List<TabItem> list) {mList = list;}
		@Override
		public int getCount() {
			return mList.size();
		}


		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v == obj;
		}
		
		@Override
	    public void destroyItem(ViewGroup container, int position, Object object) {  
	       container.removeView(mList.get(position).tabView);  
	    }
		
		@Override  
	    public Object instantiateItem(ViewGroup container, int position) {  
	        ((ViewPager) container).addView(mList.get(position).tabView);  
	        return mList.get(position).tabView; 
	    }
	}
}
