/*
 * Hosts a pull-to-refresh list with a loading widget and an optional banner header, filled by an
 * inner adapter whose rows each hold two tiles. The constructors only build the bare layout. A
 * caller must call init once: it inflates the children, adds the banner if asked, configures both
 * pull directions and then attaches the adapter. Taps on the banner and on each tile show a toast
 * naming the item.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.R;
import com.netease.gameservice.model.BannerItem;
import com.netease.gameservice.util.Commons;

import java.util.ArrayList;
import java.util.List;

/**
 * 炉石直播列表
 */
public class HeartStoneLiveListview extends LinearLayout implements PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "HeartStoneLiveListview";

    /**
     * The wrapped ListView is reached through getRefreshableView for divider and header changes.
     */
    private PullToRefreshListView mListView;


    // 数据
    private VideoListViewAdapter mAdapter;


    private LoadingWidget mLoadingView;


    // banner
    private Banner mBanner = null;
    private List<BannerItem> mBannerDataList;

    /**
     * Read by initView, so init stores it before building the views.
     */
    private boolean mBannerEnable = false;

    public HeartStoneLiveListview(Context context) {
        super(context);
    }

    public HeartStoneLiveListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(boolean bannerEnable) {
        mBannerEnable = bannerEnable;
        initView();
        // View setup runs first because initData attaches the adapter to the inflated list, which
        // also puts the banner header in place before setAdapter, as older ListView versions
        // require.
        initData();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_heartstone_live_list_view, this);

        mLoadingView = (LoadingWidget) view.findViewById(R.id.loading_view);
        mListView = (PullToRefreshListView) view.findViewById(R.id.forum_content_list);
        mListView.getRefreshableView().setDividerHeight(0);
        mListView.setOnItemClickListener(this);

        if (mBannerEnable) {
            initBannerLayout();
        }

        initPullToRefresh();
    }

    private void initData() {
        mAdapter = new VideoListViewAdapter();
        mListView.setAdapter(mAdapter);
    }

    /**
     * The banner is a list header, so its height comes from a dimension through
     * AbsListView.LayoutParams; it gets three items with ids 1, 2 and 3 and no other fields set.
     */
    private void initBannerLayout() {
        mBanner = new Banner(getContext());
        mBanner.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, getContext().getResources()
                .getDimensionPixelSize(R.dimen.news_banner_height)));
        mBanner.setOnClickListener(this);

        mBannerDataList = new ArrayList<BannerItem>();

        {
            BannerItem item = new BannerItem();
            item.id = 1;
            mBannerDataList.add(item);
        }

        {
            BannerItem item = new BannerItem();
            item.id = 2;
            mBannerDataList.add(item);
        }

        {
            BannerItem item = new BannerItem();
            item.id = 3;
            mBannerDataList.add(item);
        }

        mBanner.setBannerData(mBannerDataList);
        mListView.getRefreshableView().addHeaderView(mBanner);
    }

    private void initPullToRefresh() {
        // BOTH enables pull-down at the top and pull-up at the bottom; the (true, false) proxy
        // labels the pull-down header and the (false, true) proxy labels the pull-up footer.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);

        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false)
                .setReleaseLabel(getResources().getString(R.string.release_to_refresh));

        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true)
                .setReleaseLabel(getResources().getString(R.string.release_to_load));
    }



    /**
     * 下拉刷新
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {

    }

    /**
     * 上拉刷新
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    @Override
    public void onClick(View v) {
        // Toasts the id of the banner item currently displayed, for example "banner 2".
        if (v == mBanner) {
            BannerItem item = mBanner.getCurrentItem();
            Commons.toast(getContext(), "banner " + item.id, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reports a fixed count of ten rows and no item data; each row is laid out with two tiles.
     */
    class VideoListViewAdapter extends BaseAdapter {



        class ViewHolder {
            LinearLayout linearLayout1;
            ImageView imageIv1;
            TextView titleTv1;

            LinearLayout linearLayout2;
            ImageView imageIv2;
            TextView titleTv2;
        }

        @Override
        public int getCount() {
            return 10;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }



        @Override
        public long getItemId(int position) {
            return 0;
        }



        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is given, and caches its children in a
            // ViewHolder stored as the view's tag so recycled rows skip findViewById.
            ViewHolder viewHolder = new ViewHolder();

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.heartstone_live_list_item, parent,
                        false);

                viewHolder = new ViewHolder();
                viewHolder.linearLayout1 = (LinearLayout) convertView
                        .findViewById(R.id.llayout_heart_stone_list_item1);
                viewHolder.imageIv1 = (ImageView) convertView.findViewById(R.id.iv_heart_stone_list_item_image1);
                viewHolder.titleTv1 = (TextView) convertView.findViewById(R.id.tv_heart_stone_list_item_title1);
                viewHolder.linearLayout2 = (LinearLayout) convertView
                        .findViewById(R.id.llayout_heart_stone_list_item2);
                viewHolder.imageIv2 = (ImageView) convertView.findViewById(R.id.iv_heart_stone_list_item_image2);
                viewHolder.titleTv2 = (TextView) convertView.findViewById(R.id.tv_heart_stone_list_item_title2);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            {
                // Listeners are set on every call, not only on inflation, because a recycled row
                // now shows a different position. Tiles report position*2 and position*2+1, so row
                // 3 gives items 6 and 7; the banner header does not shift these, since this
                // position is the adapter's own.
                viewHolder.linearLayout1.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Commons.toast(getContext(), "item " + position * 2, Toast.LENGTH_SHORT);
                    }
                });
                viewHolder.linearLayout2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Commons.toast(getContext(), "item " + (position * 2 + 1), Toast.LENGTH_SHORT);
                    }
                });
            }
            return convertView;
        }
    }
}
