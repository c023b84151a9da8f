/*
 * Builds a four-tab news screen for the currently selected game, pairing a TabHost strip with a
 * CompatibleViewPager whose pages are NewsListView instances, or shows a static error screen when
 * the stored "first_init_success" flag is false. initTabs looks up each tab's tag id in the local
 * tag_list table and initializes each list with that tag and the game id. Tab clicks and pager
 * swipes drive each other, so the strip and the pager stay on the same index. When the fragment is
 * shown again after a different game was chosen, onHiddenChanged marks every tab stale, reloads
 * the visible tab at once, and the tab-change listener reloads each other tab on its next visit,
 * using getTagId to fetch the tag id for the new game.
 */
package com.netease.gameservice.ui.fragment;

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
import com.netease.gameservice.ui.activity.SelectGameActivity;
import com.netease.gameservice.ui.widget.CompatibleViewPager;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.NewsListView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment
{
    protected static final String TAG = "NewsFragment";

    private View mFragmentView;
    private CompatibleViewPager mTabContentPager;
    private TabHost mTabhost;
    private ArrayList<TabItem> mTabList;
    private GameItem mGameItem;
    // Tabs whose data still has to be reloaded after the selected game changed
    private boolean[] mIsSwitched;
    /**
     * Set true by initTabs once tabs exist; while true, a call that shows the fragment returns at
     * once without checking the game, and only a hide call reaches the reset at the end of
     * onHiddenChanged.
     */
    private boolean mIsFirst;
    /**
     * Tab tags, also used as tag_name values in tag_list queries; index i lines up with mTabList
     * and mIsSwitched.
     */
    private String[] mTabNames;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View rootView = null;
        AppDataHelper dataHelper = AppDataHelper.getInstance(this.getActivity());
        // When the flag is false or absent, the error view is returned and none of the tab fields
        // are set.
        if (!dataHelper.getBoolean("first_init_success", false))
        {
            rootView = inflater.inflate(R.layout.main_init_fail_view, container, false);
            LoadingWidget loadingView = (LoadingWidget)rootView.findViewById(R.id.main_init_fail_view);
            loadingView.setStateImageResource(R.drawable.loading_fail);
            loadingView.hideLoadingImage();
            loadingView.showStateImage();
            loadingView.setText("网络出错啦，请确认网络正常后重启应用~");
            // INVISIBLE hides the back button but keeps its space in the title bar.
            rootView.findViewById(R.id.titlebar_back_btn).setVisibility(View.INVISIBLE);
            TextView title = (TextView)rootView.findViewById(R.id.titlebar_title);
            title.setText("推荐");
        }
        else
        {
            mFragmentView = inflater.inflate(R.layout.news_fragment_layout, container, false);
            mTabhost = (TabHost) mFragmentView.findViewById(R.id.tabhost);
            mTabContentPager = (CompatibleViewPager) mFragmentView.findViewById(R.id.tab_content_pager);
            // A TabHost found with findViewById needs setup() before any tab is added.
            mTabhost.setup();
            // Pages more than two away from the current one are removed through
            // TabAdapter.destroyItem; for example, on page 0 page 3 is detached.
            mTabContentPager.setOffscreenPageLimit(2);
            mIsFirst = false;
            // One flag per entry in mTabNames; both loops in onHiddenChanged index these arrays
            // with the same i, so their lengths must match.
            mIsSwitched = new boolean[] { false, false, false, false };
            // The order fixes each tab's setup in initTabs and getTagId: index 0 uses a tag shared
            // by all games, 1 and 3 a per-game tag, and 2 the guide type.
            mTabNames = new String[] { "精选", "新闻公告", "攻略", "娱乐汇总" };
            initTabs();
            rootView = mFragmentView;
        }
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        if (!hidden)
        {
            if (mIsFirst)
                return;
            GameItem item = Commons.getSelectedGameItem(this.getActivity());
            // Acts only when a game was known before and the newly selected one has a different
            // id; if no tabs were built, mGameItem is null and nothing happens.
            if (item != null && mGameItem != null && mGameItem.id != item.id)
            {
                for(int i = 0; i < mIsSwitched.length; i++)
                {     
                    mIsSwitched[i] = true;
                }
                mGameItem = item;
                // Only the tab whose tag matches the current tab is reloaded now and unmarked; the
                // others stay marked until onTabChanged reaches them.
                for(int i = 0; i < mTabNames.length; i++)
                {
                    if(mTabNames[i].equals(mTabhost.getCurrentTabTag()))
                    {
                        ((NewsListView) (mTabList.get(i).tabView)).refreshDataIgnoreTime(Integer.toString(mGameItem.id),getTagId(i));
                        mIsSwitched[i] = false;
                    } 
                }
            }
        }
        mIsFirst = false;
        super.onHiddenChanged(hidden);
    }

    /**
     * Creates one NewsListView and one tab indicator per tab name, wires the tab and page
     * listeners, and loads the first tab; with no selected game it opens SelectGameActivity and
     * builds no tabs.
     */
    private void initTabs()
    {
        // With no selected game, SelectGameActivity is started and no tabs are built.
        mGameItem = Commons.getSelectedGameItem(this.getActivity());
        if(mGameItem == null)
        {
            Intent intent = new Intent(this.getActivity(), SelectGameActivity.class);
            this.getActivity().startActivity(intent);
            return;
        }
        SQLiteDatabase db = DBHelper.getDatabase(this.getActivity());
        Cursor cursor = null;

        int[] tabSelectors = new int[] { R.drawable.news_tab_jingxuan_selector, R.drawable.news_tab_shouyou_selector,
                R.drawable.news_tab_duanyou_selector, R.drawable.news_tab_quanbu_selector };
        // Display labels, separate from the mTabNames tags used for lookup and matching.
        String[] tabStrs = new String[] { "头条","新闻","攻略","娱乐" };
        mTabList = new ArrayList<TabItem>();

        for (int i = 0; i < mTabNames.length; i++)
        {
            NewsListView tabView = new NewsListView(this.getActivity());
            // Only the first tab's list shows a banner.
            if(i == 0)
                tabView.setBannerEnabled(true);
            switch(i)
            {
                case 0:
                    // Tab 0 is looked up by tag name alone, while tabs 1 and 3 also match the game
                    // name, so their tag id changes with the selected game.
                    cursor = db.query(" `tag_list` ", new String[] { "id" }, "tag_name=?",
                            new String[] { mTabNames[i] }, null, null, null);
                    break;
                case 1:
                case 3:
                    cursor = db.query(" `tag_list` ", new String[] { "id" }, "tag_name=? and game_name=?",
                            new String[] { mTabNames[i], mGameItem.name }, null, null, null);
                    break;
                default:
                    break;
            }

            // The first matching row's id becomes the list's tag; the type passed is "首页" for tab
            // 0 and "新闻" for tabs 1 and 3.
            if (cursor != null && cursor.moveToNext())
            {
                LogHelper.i(TAG, Integer.toString(cursor.getInt(0)));
                switch(i)
                {
                    case 0:
                        tabView.initWithTagAndTypeAndGame(Integer.toString(cursor.getInt(0)), Integer.toString(mGameItem.id), "首页");
                        break;
                    case 1:
                        tabView.initWithTagAndTypeAndGame(Integer.toString(cursor.getInt(0)), Integer.toString(mGameItem.id), "新闻");
                        break;
                    case 3:
                        tabView.initWithTagAndTypeAndGame(Integer.toString(cursor.getInt(0)), Integer.toString(mGameItem.id), "新闻");
                        break;
                    default:
                        break;
                }
                cursor.close();
            }
            else
            {
                // With no matching row the list gets tag "-1" and type "新闻".
                tabView.initWithTagAndTypeAndGame("-1", Integer.toString(mGameItem.id), "新闻");
            }
            // Index 2 runs no tag query in the switch above and is set up here by game id and type
            // "攻略".
            if (i == 2)
            {
                tabView.initWithGameAndType(Integer.toString(mGameItem.id), "攻略");
            }
            // The TabItem tag equals the TabHost tag, which is how onTabChanged maps a tab back to
            // its index.
            mTabList.add(new TabItem(mTabNames[i], tabView, tabSelectors[i]));

            View v = LayoutInflater.from(this.getActivity())
                    .inflate(R.layout.news_tab_item_view, null);
            TextView label = (TextView) v.findViewById(R.id.tab_label);
            label.setText(tabStrs[i]);
            // Every tab's TabHost content is the same placeholder view; the visible content is the
            // pager page with the same index.
            mTabhost.addTab(mTabhost.newTabSpec(mTabNames[i]).setIndicator(v).setContent(R.id.blank_view));
            mIsFirst = true;
        }
        
        // Maps the clicked tab's tag to its index, moves the pager without animation, then reloads
        // that list.
        mTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {

            @Override
            public void onTabChanged(String tabId)
            {
                for (int i = 0; i < mTabList.size(); i++)
                {
                    if (tabId.equals(mTabList.get(i).tabTag))
                    {
                        mTabContentPager.setCurrentItem(i, false);
                        // A stale tab reloads with the current game id and a fresh tag id from
                        // getTagId, which is null for index 2; an up-to-date tab only calls
                        // refreshData.
                        if(mIsSwitched[i])
                        {
                            ((NewsListView) (mTabList.get(i).tabView)).refreshDataIgnoreTime(Integer.toString(mGameItem.id),getTagId(i));
                            mIsSwitched[i] = false;
                        }
                        else
                            ((NewsListView) (mTabList.get(i).tabView)).refreshData();
                        break;
                    }
                }
            }
        });

        // The adapter shares mTabList, so page i is the NewsListView of tab i.
        mTabContentPager.setAdapter(new TabAdapter(mTabList));
        mTabContentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageScrollStateChanged(int state)
            {
                if (state == ViewPager.SCROLL_STATE_IDLE)
                {
                    mTabContentPager.getCurrentItem();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Swiping selects the matching tab, which in turn fires onTabChanged and refreshes
                // that list.
                mTabhost.setCurrentTab(position);
            }
        });
        // The first tab's list is loaded explicitly on the next line rather than through the
        // tab-change listener.
        mTabhost.setCurrentTab(0);
        ((NewsListView) (mTabList.get(0).tabView)).refreshData();
    }

    /**
     * Returns the tag_list id for tab i as a string, using the same queries as initTabs: tab 0 by
     * name only, tabs 1 and 3 by name and current game name; tab 2 or no matching row gives null.
     */
    private String getTagId(int i)
    {
        SQLiteDatabase db = DBHelper.getDatabase(this.getActivity());
        Cursor cursor = null;
        String tagId = null;
        switch(i)
        {
            case 0:
                cursor = db.query(" `tag_list` ", new String[] { "id" }, "tag_name=?",
                        new String[] { mTabNames[i] }, null, null, null);
                if (cursor != null && cursor.moveToNext())
                    tagId = Integer.toString(cursor.getInt(0));
                break;
            case 1:
            case 3:
                cursor = db.query(" `tag_list` ", new String[] { "id" }, "tag_name=? and game_name=?",
                        new String[] { mTabNames[i], mGameItem.name }, null, null, null);
                if (cursor != null && cursor.moveToNext())
                    tagId = Integer.toString(cursor.getInt(0));
                break;
            default:
                break;
        }
        return tagId;
    }
    
    /**
     * Serves each prebuilt NewsListView as the page itself, so views are added on instantiate and
     * removed on destroy but never recreated.
     */
    private class TabAdapter extends PagerAdapter
    {
        private List<TabItem> mList;

        private TabAdapter(List<TabItem> list)
        {
            mList = list;
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj)
        {
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the view by position from the list, which is the same view that
            // instantiateItem returned.
            container.removeView(mList.get(position).tabView);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            ViewPager pager = (ViewPager)container;
            View view = mList.get(position).tabView;
            // The view must have no parent here; destroyItem detaches it before the pager can
            // instantiate that position again.
            pager.addView(mList.get(position).tabView);
            return view;
        }
        
    }

}
