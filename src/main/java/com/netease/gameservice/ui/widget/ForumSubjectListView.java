/*
 * Shows a pull-to-refresh list of news entries for one tag, mixes banner entries from a separate
 * feed in at every fifth row, and opens a detail screen on tap. initWithTagId must be called
 * first: it creates the lists, image loader and adapter, then starts the first load, which hides
 * the list behind a loading view until it succeeds. Pulling down reloads the first page, and
 * pulling up appends the page below the smallest id seen. Both pulls do their HTTP and JSON work
 * on an AsyncTask background thread that rewrites mDataList and the id cursors. Back on the main
 * thread the task copies mDataList into the adapter, which keeps its own list, so the shown rows
 * change only at that point.
 */
package com.netease.gameservice.ui.widget;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivity;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameservice.ui.activity.NewsViewerWithTitleBarActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专题列表
 */
public class ForumSubjectListView extends LinearLayout implements PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener {
    private static final String TAG = ForumSubjectListView.class.getName();

    /**
     * Both constructors only inflate and wire the views; the list has no adapter and no tag until
     * initWithTagId is called.
     */
    public ForumSubjectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ForumSubjectListView(Context context) {
        super(context);
        initView();
    }

    private PullToRefreshListView mListView;
    private SubjectAdapter mAdapter;
    /**
     * Rows in display order, with news and banner entries interleaved; rebuilt or appended on a
     * background thread and copied into the adapter afterwards.
     */
    private List<NewsItem> mDataList;
    /**
     * Banner entries from the latest refresh, in response order; the n-th one fills the n-th
     * banner slot.
     */
    private List<NewsItem> mBannerDataList;
    /**
     * Ids of banner entries, used to keep a news entry with the same id out of the list. Only
     * refreshData adds to it and nothing removes from it until initData makes a new set, so ids
     * from earlier refreshes stay excluded.
     */
    private Set<Integer> mBannerItemIdSet;
    /**
     * Smallest news id seen; loadMoreData sends it as the cursor for the next page. Each refresh
     * resets it to Integer.MAX_VALUE first, so an empty first page leaves it there.
     */
    private int mMinId;
    private int mMaxId;
    private boolean mIsMinId;
    private boolean mIsMaxId;
    private LoadingWidget mLoadingView;
    /**
     * Tag passed to both URL builders; set by initData.
     */
    private int mTagId;
    private ImageLoader mImageLoader;

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_forum_subject_list_view, this);
        mListView = (PullToRefreshListView) view.findViewById(R.id.lv_subject_list);
        mLoadingView = (LoadingWidget) view.findViewById(R.id.loading_view);
        mListView.setOnItemClickListener(this);
        initPullToRefresh();
    }

    /**
     * Replaces every list and the adapter, so calling it again drops the rows and banner ids
     * gathered so far.
     */
    private void initData(int tagId) {
        RequestQueue queue = ((GameServiceApplication) getContext().getApplicationContext())
                .getVolleyRequestQueue();
        // One loader for all rows, built on the application's Volley queue and the cache from
        // ImageLruCache.getInstance.
        mImageLoader = new ImageLoader(queue, ImageLruCache.getInstance(getContext()));
        mTagId = tagId;
        mDataList = new ArrayList<NewsItem>();
        mBannerDataList = new ArrayList<NewsItem>();
        mBannerItemIdSet = new HashSet<Integer>();
        mAdapter = new SubjectAdapter();
        mListView.setAdapter(mAdapter);
    }

    /**
     * Must run before any pull, because the refresh and load paths use the lists created in
     * initData.
     */
    public void initWithTagId(int tagId) {
        initData(tagId);
        getData();
    }

    /**
     * Mode.BOTH enables both gestures: pulling down calls onPullDownToRefresh and pulling up calls
     * onPullUpToRefresh. The (true, false) proxy holds the header labels for refreshing, and the
     * (false, true) proxy holds the footer labels for loading more.
     */
    private void initPullToRefresh() {
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
                getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
    }

    /**
     * Hides the list and shows the loading view until the first successful refresh.
     * RefreshThreadTask is the only place that reveals the list again; a failed first load shows
     * the fail layout, which a touch loads again.
     */
    private void getData() {
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mListView.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        new RefreshThreadTask().execute();
    }

    private boolean refreshData() {
        // Game id stored under forum_game_id, or -1 when none is stored; it is sent with the tag
        // and a page size of 20.
        int cur_game_id = AppDataHelper.getInstance(getContext()).getInt("forum_game_id", -1);
        String url = CMSHelper.refreshForumSubjectUrl(getContext(), cur_game_id, mTagId, 20);
        String json = HttpHelper.doHttpGet(url);
        // A null body counts as failure and leaves every list and cursor as it was.
        if (json != null) {
            try {
                JSONObject jobj = new JSONObject(json);
                // getJSONArray throws when either key is missing or is not an array, which reaches
                // the catch and returns false before anything is cleared.
                JSONArray headArr = jobj.getJSONArray("head_img_list");
                JSONArray newsArr = jobj.getJSONArray("news_list");
                JSONObject jsonObj;
                NewsItem item;

                mBannerDataList.clear();
                for (int i = 0; i < headArr.length(); i++) {
                    jsonObj = headArr.getJSONObject(i);
                    item = new NewsItem(jsonObj);
                    item.isBanner = true;
                    mBannerDataList.add(item);
                    mBannerItemIdSet.add(item.id);
                }

                // The cursors are computed from every news entry, including any that is later
                // skipped as a banner duplicate.
                mMinId = Integer.MAX_VALUE;
                mMaxId = Integer.MIN_VALUE;
                mIsMinId = true;
                mIsMaxId = true;
                mDataList.clear();
                // a banner is inserted before every fifth list entry
                int index = 0;
                // index always equals mDataList.size(); a banner goes in whenever index is 4, 9,
                // 14 and so on, taking banner index/5. With three banners and ten news entries,
                // four news rows fill positions 0-3 and banner 0 takes 4. News then fill 5-8,
                // banner 1 takes 9, and the last two news take 10-11. A skipped duplicate does not
                // advance index.
                for (int i = 0; i < newsArr.length(); i++) {
                    jsonObj = newsArr.getJSONObject(i);
                    item = new NewsItem(jsonObj);
                    if (item.id < mMinId) {
                        mMinId = item.id;
                        mIsMinId = false;
                    }
                    if (item.id > mMaxId) {
                        mMaxId = item.id;
                        mIsMaxId = false;
                    }
                    if ((index + 1) % 5 == 0) {
                        // With fewer banners than slots, the slot is passed over and news entries
                        // continue without a banner.
                        if (index / 5 < mBannerDataList.size()) {
                            mDataList.add(mBannerDataList.get(index / 5));
                            index++;
                        }
                    }
                    if (!mBannerItemIdSet.contains(item.id)) {
                        mDataList.add(item);
                        index++;
                    }
                }
                // Covers a list that ends right at a slot, such as exactly four news entries, so
                // that banner is placed after them instead of being dropped.
                if ((index + 1) % 5 == 0) {
                    if (index / 5 < mBannerDataList.size()) {
                        mDataList.add(mBannerDataList.get(index / 5));
                        index++;
                    }
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Appends the page of entries older than mMinId to mDataList without clearing it; mMaxId and
     * the banner list are left unchanged.
     */
    private boolean loadMoreData() {
        int cur_game_id = AppDataHelper.getInstance(getContext()).getInt("forum_game_id", -1);
        String url = CMSHelper.loadMoreForumSubjectUrl(getContext(), cur_game_id, mTagId, 20, mMinId);
        String json = HttpHelper.doHttpGet(url);
        if (json != null) {
            try {
                JSONArray tempArr = (new JSONObject(json)).getJSONArray("news_list");
                JSONObject jsonObj;
                NewsItem item;
                for (int i = 0; i < tempArr.length(); i++) {
                    jsonObj = tempArr.getJSONObject(i);
                    item = new NewsItem(jsonObj);
                    // Moves the cursor down so the following load asks for entries below this
                    // page.
                    if (item.id < mMinId) {
                        mMinId = item.id;
                        mIsMinId = false;
                    }
                    // Same slot rule as refreshData, based on the current size. For example, at
                    // size 14, 15 % 5 == 0, so banner 14 / 5 = 2 goes in at position 14 before
                    // this item if at least three banners exist.
                    int index = mDataList.size();
                    if ((index + 1) % 5 == 0) {
                        if (index / 5 < mBannerDataList.size()) {
                            mDataList.add(mBannerDataList.get(index / 5));
                        }
                    }
                    if (!mBannerItemIdSet.contains(item.id)) {
                        mDataList.add(item);
                    }
                }
                // An empty news_list still returns true, so the adapter is refilled with unchanged
                // rows.
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Runs a full reload; unlike getData, it leaves the list visible while loading.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        new RefreshThreadTask().execute();
    }

    /**
     * Fetches the next page below mMinId.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadThreadTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The item is read through the list view's own adapter, which maps position across any
        // header rows the list adds around mAdapter.
        NewsItem item = (NewsItem) parent.getAdapter().getItem(position);
        String[] url = ForumHelper.spiltUrl(item.url);
        // A url that splits into at least two parts is treated as a forum thread, with the first
        // part used as fid and the second as tid.
        if (url != null && url.length > 1) {
            // forum_new_api, false by default, picks which thread detail screen opens.
            boolean newForum = AppDataHelper.getInstance(getContext()).getBoolean("forum_new_api",
                    false);
            if (newForum) {
                intent.setClass(getContext(), ForumThreadDetailActivityX32.class);
            } else {
                intent.setClass(getContext(), ForumThreadDetailActivity.class);
            }
            // If either part is not an integer, parseInt throws and the tap opens nothing.
            try {
                intent.putExtra("fid", Integer.parseInt(url[0]));
                intent.putExtra("tid", Integer.parseInt(url[1]));
                intent.putExtra("anoymous", false);
                getContext().startActivity(intent);
            } catch (NumberFormatException e) {
            }
        } else {
            // Any other url opens the news viewer with the whole item passed as an extra.
            ComponentName comp = new ComponentName(getContext(), NewsViewerWithTitleBarActivity.class);
            intent.putExtra("news_item", item);
            intent.setComponent(comp);
            getContext().startActivity(intent);
        }
    }

    /**
     * Holds its own copy of the rows, filled only by setListData, so the shown rows stay fixed
     * while a background task edits mDataList.
     */
    class SubjectAdapter extends BaseAdapter {
        private int ITEM_VIEW_TYPE_COUNT = 2;
        private int ITEM_VIEW_TYPE_1 = 0;
        private int ITEM_VIEW_TYPE_2 = 1;
        private List<NewsItem> mList;

        public SubjectAdapter() {
            mList = new ArrayList<NewsItem>();
        }

        /**
         * Copies each entry instead of keeping the given list, then notifies the list view to
         * redraw.
         */
        public void setListData(List<NewsItem> data) {
            mList.clear();
            for (NewsItem dataItem : data) {
                mList.add(dataItem);
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return mList.size();
        }

        /**
         * Entries marked isBanner, as refreshData marks head_img_list entries, get type 1 and the
         * banner layout; all others get type 0.
         */
        @Override
        public int getItemViewType(int position) {
            NewsItem item = mList.get(position);
            if (item.isBanner) {
                return ITEM_VIEW_TYPE_2;
            } else {
                return ITEM_VIEW_TYPE_1;
            }
        }

        /**
         * Reporting two types lets the list view hand a convertView back only to a row of the same
         * type, which keeps the getTag casts below matched to the layout.
         */
        @Override
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        /**
         * Every row reports id 0.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView and its ViewHolder when given, otherwise inflates the layout for the
         * row's type. Then it fills the type-specific fields, followed by the image and title that
         * both layouts share.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            NewsItem item = mList.get(position);
            ViewHolder viewHolder = null;
            int type = this.getItemViewType(position);
            if (ITEM_VIEW_TYPE_1 == type) {
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.forum_subject_list_item_view, parent, false);
                    viewHolder.imageIv = (NetworkImageView) convertView.findViewById(R.id.iv_item_image);
                    viewHolder.titleTv = (TextView) convertView.findViewById(R.id.tv_item_title);
                    viewHolder.briefTv = (TextView) convertView.findViewById(R.id.tv_item_brief);
                    viewHolder.categoryTv = (TextView) convertView.findViewById(R.id.tv_item_category);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                viewHolder.briefTv.setText(item.tips);
                // Category labels are matched, ignoring case, against five fixed texts, each with
                // its own background, color and string; any other category leaves categoryTv as it
                // is.
                if (item.category.equalsIgnoreCase("专题")) {
                    viewHolder.categoryTv.setBackgroundResource(R.drawable.forum_subject_item_zhuanti_shape);
                    viewHolder.categoryTv.setTextColor(getResources().getColor(
                            R.color.forum_subject_item_zhuanti_color));
                    viewHolder.categoryTv.setText(getResources().getString(R.string.forum_subject_item_zhuanti));
                } else if (item.category.equalsIgnoreCase("新闻")) {
                    viewHolder.categoryTv.setBackgroundResource(R.drawable.forum_subject_item_xinwen_shape);
                    viewHolder.categoryTv.setTextColor(getResources()
                            .getColor(R.color.forum_subject_item_xinwen_color));
                    viewHolder.categoryTv.setText(getResources().getString(R.string.forum_subject_item_xinwen));
                } else if (item.category.equalsIgnoreCase("攻略")) {
                    viewHolder.categoryTv.setBackgroundResource(R.drawable.forum_subject_item_gonglue_shape);
                    viewHolder.categoryTv.setTextColor(getResources().getColor(
                            R.color.forum_subject_item_gonglue_color));
                    viewHolder.categoryTv.setText(getResources().getString(R.string.forum_subject_item_gonglue));
                } else if (item.category.equalsIgnoreCase("贴子")) {
                    viewHolder.categoryTv.setBackgroundResource(R.drawable.forum_subject_item_tiezi_shape);
                    viewHolder.categoryTv.setTextColor(getResources()
                            .getColor(R.color.forum_subject_item_tiezi_color));
                    viewHolder.categoryTv.setText(getResources().getString(R.string.forum_subject_item_tiezi));
                } else if (item.category.equalsIgnoreCase("活动")) {
                    viewHolder.categoryTv.setBackgroundResource(R.drawable.forum_subject_item_huodong_shape);
                    viewHolder.categoryTv.setTextColor(getResources().getColor(
                            R.color.forum_subject_item_huodong_color));
                    viewHolder.categoryTv.setText(getResources().getString(R.string.forum_subject_item_huodong));
                }
            } else {
                // Banner rows inflate a layout that has only an image and a title, so briefTv and
                // categoryTv stay null in their holders and are used only in the branch above.
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.forum_subject_list_banner_item_view,
                            parent, false);
                    viewHolder.imageIv = (NetworkImageView) convertView.findViewById(R.id.iv_item_image);
                    viewHolder.titleTv = (TextView) convertView.findViewById(R.id.tv_item_title);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
            }
            // An invalid url is passed as null, so a recycled view drops the image of the row it
            // showed before.
            if (Commons.verifyURL(item.img))
            	 viewHolder.imageIv.setImageUrl(item.img, mImageLoader);
            else
            	 viewHolder.imageIv.setImageUrl(null, mImageLoader);
            viewHolder.titleTv.setText(item.title);
            return convertView;
        }

        /**
         * Views looked up once per inflated row and stored in its tag.
         */
        class ViewHolder {
            NetworkImageView imageIv;

            TextView titleTv;

            TextView briefTv;

            TextView categoryTv;
        }

    }

    /**
     * Loads the first page. The list is only swapped in and shown on success; on failure the
     * current rows and visibility are kept, and a failed first load shows the fail layout.
     */
    private class RefreshThreadTask extends AsyncTask<Void, Void, Boolean> {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onPostExecute(Boolean result) {
            // A null result is treated as failure too.
            if (result != null && result) {
                mLoadingView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mAdapter.setListData(mDataList);
            } else if (mLoadingView.getVisibility() == View.VISIBLE) {
                // the first load failed: a touch on the fail layout loads again
                mLoadingView.showFailLayout(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            getData();
                        }
                        return true;
                    }
                });
            }
            // The Handler is created on the main thread in onPostExecute, so onRefreshComplete
            // runs there one second later and resets the header or footer indicator after both
            // success and failure.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.onRefreshComplete();
                }
            }, 1000);
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread, so refreshData's writes to the lists and cursors happen
            // off the main thread.
            return refreshData();
        }

    }
    
    /**
     * Loads the next page. On success the adapter is refilled from mDataList; on failure the rows
     * stay as they were, nothing else is shown, and only the footer is reset.
     */
    private class LoadThreadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {
                mLoadingView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mAdapter.setListData(mDataList);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.onRefreshComplete();
                }
            }, 1000);
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The append to mDataList happens here on the background thread and reaches the screen
            // only in onPostExecute.
            return loadMoreData();
        }

    }
}
