/*
 * Shows guide articles for one game as swipeable tabs, with one tab for each row of the local
 * "tag_list" table that matches the game name and the "tag_type" extra. init builds the TabHost
 * indicators and a parallel list of NewsListView pages, each bound to its tag id, the game id and
 * the type. Two listeners keep the TabHost and ViewPager in step: selecting a page sets the
 * current tab, and changing the tab moves the pager, scrolls the tab strip and refreshes that
 * page. Index i in mTagList, in the tabs and in mViews always refers to the same tag.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.NewsListView;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameGuidanceActivity extends BaseActivity implements OnClickListener{

    private static final String TAG = "GameGuidanceActivity";

    /**
     * Tag ids as strings in query order (id ascending); they double as the TabHost tab tags.
     */
    private ArrayList<String> mTagList;
    /**
     * Maps each tag id to the display name used on its indicator.
     */
    private HashMap<String, String> mTagMap;
    private List<View> mViews;
    private HorizontalScrollView mScrollView;
    private TabWidget mTabWidget;
    private TabHost mTabHost;
    private ViewPager mTabContentPager;
    private String mTagType;
    private GameItem mGameItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_guidance_layout);
        LinearLayout backBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        backBtn.setOnClickListener(this);
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabContentPager = (ViewPager) findViewById(R.id.tab_content_pager);
        // Up to three pages on each side of the current one stay attached, so swiping among a few
        // tabs does not recreate their lists.
        mTabContentPager.setOffscreenPageLimit(3);
        mTabWidget = (TabWidget)findViewById(android.R.id.tabs);
        mScrollView = (HorizontalScrollView) findViewById(R.id.tab_widget_scroller);
        Intent intent = getIntent();
        if (intent != null) {
            try {
                mGameItem = (GameItem) intent.getParcelableExtra("game_item");
                // Read inside try so a bad parcel only logs; init still runs afterwards and relies
                // on mGameItem.
                mTagType = intent.getStringExtra("tag_type");
                ((TextView) findViewById(R.id.titlebar_title)).
                    setText(intent.getStringExtra("title"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    private void init() {
        SQLiteDatabase db = DBHelper.getDatabase(this);
        // A distinct query filtered by game name and tag type; each resulting row becomes one tab
        // and one page.
        Cursor cursor = db.query(true, " `tag_list` ", new String[]{"id", "tag_name"}, 
                "game_name=? and sort=?", new String[]{mGameItem.name, mTagType},
                null, null, "id ASC", null);
        mTagMap = new HashMap<String, String>();
        mTagList = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // The numeric id is turned into a string because tab tags are strings and onTabChanged
            // compares against them.
            String tagId = Integer.toString(cursor.getInt(0));
            String tagName = cursor.getString(1);
            mTagMap.put(tagId, tagName);
            mTagList.add(tagId);
        }
        // With no matching tags, no tabs, pages or adapter are created.
        if (mTagList.size() != 0) {
            mViews = new ArrayList<View>();
            for (String itemKey : mTagList) {
                TextView indicator = (TextView)LayoutInflater.from(this).
                    inflate(R.layout.game_guidance_tabwidget_item_view, mTabWidget, false);
                indicator.setText(mTagMap.get(itemKey));
                mTabHost.addTab(mTabHost.newTabSpec(itemKey).
                        setIndicator(indicator).setContent(R.id.blank_view));
                NewsListView tabView = new NewsListView(this);
                tabView.setBannerEnabled(false);
                LogHelper.d(TAG, mTagType);
                tabView.hideGameNameTv(true);
                tabView.initWithTagAndTypeAndGame(itemKey, Integer.toString(mGameItem.id), mTagType);
                mViews.add(tabView);
            }
            mTabContentPager.setAdapter(new TabAdapter(mViews));
            mTabContentPager.setOnPageChangeListener(new OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int arg0) { }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) { }

                @Override
                public void onPageSelected(int position) {
                    // Swiping a page selects the matching tab, and onTabChanged then runs for that
                    // tab.
                    mTabHost.setCurrentTab(position);
                }
            });
            // The first page is loaded with refreshDataIgnoreTime, while later tab switches use
            // refreshData.
            mTabHost.setCurrentTab(0);
            ((NewsListView)mViews.get(0)).refreshDataIgnoreTime();
        }
        mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
            
            @Override
            public void onTabChanged(String tabId) {
                // A linear search maps the tab id back to its index. For example, with ids
                // ["7","9","12"], tab "9" gives i = 1: the pager jumps to page 1 without
                // animation, the strip scrolls to the second indicator's left edge, and page 1
                // refreshes.
                for (int i = 0; i < mTagList.size(); ++i) {
                    if (tabId.equals(mTagList.get(i))) {
                        mTabContentPager.setCurrentItem(i, false);
                        float x = mTabWidget.getChildAt(i).getLeft();
                        mScrollView.smoothScrollTo((int)x, 0);
                        if (mViews.size() > 0 && i < mViews.size()) {
                            ((NewsListView)mViews.get(i)).refreshData();
                            LogHelper.i(TAG, "GameGuidance tab " + i);
                        }
                        break;
                    }
                }
                
            }
        });
    }

    private class TabAdapter extends PagerAdapter {
        private List<View> mViews;

        private TabAdapter(List<View> views) {
            this.mViews = views;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the Views themselves, so identity comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, 
                Object object) {
            // Only detaches the page; the view stays in mViews and is attached again by
            // instantiateItem.
            container.removeView(mViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPager pager = (ViewPager)container;
            pager.addView(mViews.get(position));
            LogHelper.i(TAG, "add view at position : " + position);
            return mViews.get(position);
        }
    }

    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
        }
    }

    private int getTabWidth(int tabCount) {
        // Splits the display width evenly, for example 1080 / 4 = 270 px; a tabCount of 0 throws
        // ArithmeticException.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        LogHelper.i(TAG, "screen width " + screenWidth);
        return screenWidth / tabCount;
    }
}
