/*
 * Tabbed screen that pairs a TabHost strip with a ViewPager holding one HeartStoneLiveListview per
 * tag, and keeps the two in step in both directions. onCreate runs initView, which binds the views
 * and calls setup on the TabHost, then init, which builds the tags, tabs, pages and both
 * listeners; addTab needs setup to have run first. Selecting a page sets the current tab, and
 * changing the tab moves the pager and scrolls the tab strip so the chosen tab comes into view.
 */
package com.netease.gameservice.ui.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.HeartStoneLiveListview;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class HeartStoneLiveActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = HeartStoneLiveActivity.class
			.getSimpleName();

	private TabHost mTabHost;

	private ViewPager mTabContentPager;

	private TabWidget mTabWidget;

	private HorizontalScrollView mScrollView;

	private LoadingWidget mLoadingView;

	/**
	 * Tag texts double as tab ids, so the tab-change listener maps an id back to its page index by
	 * position in this list; a duplicated tag would always resolve to its first index.
	 */
	private List<String> mTagList;
	private List<View> mViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.heartstone_live_activity_layout);

		initView();
		initData();
	}

	private void initView() {
		((LinearLayout) findViewById(R.id.titlebar_back_btn))
				.setOnClickListener(this);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mTabContentPager = (ViewPager) findViewById(R.id.tab_content_pager);
		// With four pages, a limit of three on each side keeps every page attached once created,
		// so swiping does not rebuild the lists.
		mTabContentPager.setOffscreenPageLimit(3);
		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
		mScrollView = (HorizontalScrollView) findViewById(R.id.tab_widget_scroller);
		mLoadingView = (LoadingWidget) findViewById(R.id.forum_loading_view);

	}

	private void initData() {
		init();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The tab host is made INVISIBLE rather than GONE, so its layout space stays reserved while
	 * the loading widget is shown.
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

	private void init() {
		mTagList = new ArrayList<String>();
		mTagList.add("全部");
		mTagList.add("大神");
		mTagList.add("妹子");
		mTagList.add("赛事");
		if (mTagList.size() > 0) {
			mViews = new ArrayList<View>();
			int i = 0;
			for (String itemKey : mTagList) {
				TextView indicator = (TextView) LayoutInflater.from(this)
						.inflate(R.layout.game_guidance_tabwidget_item_view,
								mTabWidget, false);

				indicator.setText(itemKey);
				// Every tab's content is the same blank view; the visible content comes from the
				// pager, so a tab here only supplies its indicator and its id.
				mTabHost.addTab(mTabHost.newTabSpec(itemKey)
						.setIndicator(indicator)
						.setContent(R.id.blank_view));

				HeartStoneLiveListview tabView = new HeartStoneLiveListview(
						this);
				// Only the first page, the one shown at start, is initialised with true.
				if (i == 0) {
					tabView.init(true);
				} else {

					tabView.init(false);
				}
				mViews.add(tabView);
				i++;
			}
			mTabContentPager.setAdapter(new TabAdapter(mViews));
			mTabContentPager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrollStateChanged(int state) {
						}

						@Override
						public void onPageScrolled(int position,
								float positionOffset,
								int positionOffsetPixels) {
						}

						@Override
						public void onPageSelected(int position) {
							mTabHost.setCurrentTab(position);
						}
					});

			// The tab-change listener is set after this call, so choosing the first tab here does
			// not move the pager or the scroller.
			mTabHost.setCurrentTab(0);
		}
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				for (int i = 0; i < mTagList.size(); ++i) {
					if (tabId.equals(mTagList.get(i))) {
						// Passing false switches pages without the slide animation.
						mTabContentPager.setCurrentItem(i, false);

						if (mTabWidget.getChildAt(i) != null) {
							float x = mTabWidget.getChildAt(i).getLeft();

							// Example: a tab whose left edge is at 300 px scrolls the strip to
							// 250, which leaves 50 px of the tab before it visible; the first tab,
							// at 0, scrolls to 0.
							int pos = (int) x;
							if (pos > 0) {
								pos -= (int) (50);
							}

							mScrollView.smoothScrollTo(pos, 0);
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
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private class TabAdapter extends PagerAdapter {

		/**
		 * The adapter keeps its own copy of the page list, so later changes to the caller's list
		 * do not reach the pager until setViews is called.
		 */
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
		public boolean isViewFromObject(View arg0, Object arg1) {
			// An identity check is enough because instantiateItem returns the page view itself as
			// its key.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Guards against a position that setViews has already removed from the list before the
			// pager destroys that page.
			if (position < tabViews.size()) {
				container.removeView(tabViews.get(position));
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(tabViews.get(position));
			LogHelper.i(TAG, "add view at position : " + position);
			return tabViews.get(position);
		}

	}
}
