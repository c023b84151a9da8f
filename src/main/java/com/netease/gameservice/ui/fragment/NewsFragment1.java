/*
 * Shows a three-tab news screen that does not depend on a selected game: each tab's tag id comes
 * from the local tag_list table by tab name, and each NewsListView page is initialized with that
 * tag and type "首页". A stored first_init_success flag chooses between a static error view and the
 * tabbed layout, and tab clicks and pager swipes drive each other, with the chosen list refreshed
 * on every tab change.
 */
package com.netease.gameservice.ui.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.netease.gameservice.R;
import com.netease.gameservice.model.TabItem;
import com.netease.gameservice.ui.widget.CompatibleViewPager;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.NewsListView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment1 extends Fragment
{
    protected static final String TAG = "NewsFragment";

    private View mFragmentView;
    private CompatibleViewPager mTabContentPager;
    private TabHost mTabhost;
    private ArrayList<TabItem> mTabList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View rootView = null;
        AppDataHelper dataHelper = AppDataHelper.getInstance(this.getActivity());
        // When the flag is false or absent, only the error view is returned and the tab fields
        // stay unset.
        if (!dataHelper.getBoolean("first_init_success", false))
        {
            rootView = inflater.inflate(R.layout.main_init_fail_view, container, false);
            LoadingWidget loadingView = (LoadingWidget)rootView.findViewById(R.id.main_init_fail_view);
            loadingView.setStateImageResource(R.drawable.loading_fail);
            loadingView.hideLoadingImage();
            loadingView.showStateImage();
            loadingView.setText("网络出错啦，请确认网络正常后重启应用~");
            // INVISIBLE hides the back button but keeps its space in the title bar.
            rootView.findViewById(R.id.titlebar_back_btn1).setVisibility(View.INVISIBLE);
            TextView title = (TextView)rootView.findViewById(R.id.titlebar_title);
            title.setText("资讯");
        }
        else
        {
            mFragmentView = inflater.inflate(R.layout.news_fragment_layout, container, false);
            mTabhost = (TabHost) mFragmentView.findViewById(R.id.tabhost);
            mTabContentPager = (CompatibleViewPager) mFragmentView.findViewById(R.id.tab_content_pager);
            // A TabHost found with findViewById needs setup() before tabs are added.
            mTabhost.setup();
            // With three pages and a limit of two, every page stays attached once it has been
            // created.
            mTabContentPager.setOffscreenPageLimit(2);
            initTabs();
            rootView = mFragmentView;
        }
        return rootView;
    }

    private void initTabs()
    {
        SQLiteDatabase db = DBHelper.getDatabase(this.getActivity());
        // Each name is at once the tab tag, the tag_name query value and the visible label.
        String[] tabNames = new String[] { "精选", "手游", "端游" };
        int[] tabSelectors = new int[] { R.drawable.news_tab_jingxuan_selector, R.drawable.news_tab_shouyou_selector,
                R.drawable.news_tab_duanyou_selector };

        mTabList = new ArrayList<TabItem>();

        for (int i = 0; i < tabNames.length; i++)
        {
            NewsListView tabView = new NewsListView(this.getActivity());
            // Unlike NewsFragment, every tab here shows a banner.
            tabView.setBannerEnabled(true);
            Cursor cursor = db.query(" `tag_list` ", new String[] { "id" }, "tag_name=?",
                    new String[] { tabNames[i] }, null, null, null);
            // The first matching row's id becomes the list's tag; with no match the error is only
            // logged, and the list is still added as a page.
            if (cursor.moveToNext())
            {
                tabView.initWithTagAndType(Integer.toString(cursor.getInt(0)), "首页");
            }
            else
            {
                Log.e(TAG, "fail to load tabView");
            }
            cursor.close();
            mTabList.add(new TabItem(tabNames[i], tabView, tabSelectors[i]));

            View v = LayoutInflater.from(this.getActivity())
                    .inflate(R.layout.news_tab_item_view, null);
            TextView label = (TextView) v.findViewById(R.id.tab_label);
            label.setText(tabNames[i]);
            // All tabs share the placeholder content; the visible content is the pager page at the
            // same index.
            mTabhost.addTab(mTabhost.newTabSpec(tabNames[i]).setIndicator(v).setContent(R.id.blank_view));
        }

        // Maps the clicked tab's tag to its index, moves the pager without animation and refreshes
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
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Swiping selects the matching tab, which fires onTabChanged and refreshes that
                // list.
                mTabhost.setCurrentTab(position);
            }
        });
        // The first list is refreshed explicitly on the next line rather than through the
        // tab-change listener.
        mTabhost.setCurrentTab(0);
        ((NewsListView) (mTabList.get(0).tabView)).refreshData();
    }

    /**
     * Pages are the prebuilt NewsListView objects, attached on instantiate and detached on
     * destroy, never recreated.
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
            // Detaches the view by position, the same view instantiateItem added.
            container.removeView(mList.get(position).tabView);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            ViewPager pager = (ViewPager)container;
            View view = mList.get(position).tabView;
            pager.addView(mList.get(position).tabView);
            return view;
        }
        
    }

}
