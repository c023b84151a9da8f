/*
 * A LinearLayout widget that shows a pull-to-refresh list of news rows, with an optional banner
 * header, and opens a viewer or web page when a row or the banner is tapped. The order of calls
 * matters: setBannerEnabled and hideGameNameTv are read later, by init and by each row bind, and
 * one initWith* call must come before any other use. An initWith* call inflates the layout and
 * creates a NewsHelper that receives the list, the adapter and, with a banner, the banner data. It
 * then tries the database and falls back to the network. LoadingFinishedListener switches between
 * the loading widget and the list, and MyListViewAdapter renders each row from mList.
 */
package com.netease.gameservice.ui.widget;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.BannerItem;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.activity.LoginActivity;
import com.netease.gameservice.ui.activity.NewsViewerNoTitleBarActivity;
import com.netease.gameservice.ui.activity.NewsViewerWithTitleBarActivity;
import com.netease.gameservice.ui.activity.WebAppActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.NewsHelper;
import com.netease.gameservice.util.UpdateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NewsListView extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "NewsContentView";

    /**
     * Built in init over the application's Volley request queue and ImageLruCache, and shared by
     * every row's NetworkImageView.
     */
    ImageLoader mImageLoader;

    private NewsHelper mNewsHelper;

    /**
     * Read only inside init, so it has to be set before an initWith* call; setting it afterwards
     * adds no banner.
     */
    private boolean mIsBannerEnabled = false;

    /**
     * Cleared in loadInitialData and passed to NewsHelper; its size after a load decides between
     * the no-data state and the list.
     */
    private List<NewsItem> mNewsListData;
    private MyListViewAdapter mListAdapter;

    private PullToRefreshListView mListView;
    private LoadingWidget mLoadingView;
    private Banner mBanner;

    /**
     * Created only when the banner is enabled and stays null otherwise; onClick searches it for
     * the NewsItem whose id matches the banner's current item.
     */
    private List<NewsItem> mBannerListData;
    private AppDataHelper mAppDataHelper;
    /**
     * When true, each bound row hides its game name view instead of querying the game_list table.
     */
    private boolean mHideGameNameTv;

    /**
     * Neither constructor inflates anything; the child views exist only after one of the initWith*
     * methods has run init.
     */
    public NewsListView(Context context) {
        super(context);
    }

    public NewsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates the layout into this view, wires the image loader and item clicks, then picks the
     * NewsHelper constructor by whether the banner is enabled.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_news_list_view, this);

        mListView = (PullToRefreshListView) view.findViewById(R.id.news_content_list);
        mLoadingView = (LoadingWidget) view.findViewById(R.id.loading_view);

        RequestQueue requestQueue = ((GameServiceApplication) getContext().getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(getContext()));

        mListView.setOnItemClickListener(this);

        mNewsListData = new ArrayList<>();
        mListAdapter = new MyListViewAdapter();
        if (mIsBannerEnabled) {
            mBannerListData = new ArrayList<>();
            // The banner has to exist before the helper is built, so the helper receives a
            // non-null mBanner and banner list.
            initBannerLayout();
            mNewsHelper = new NewsHelper(getContext(), mListView, mNewsListData, mListAdapter, mBannerListData, mBanner);
        } else {
            mNewsHelper = new NewsHelper(getContext(), mListView, mNewsListData, mListAdapter);
        }
        // The banner header is added in initBannerLayout before setAdapter, which older ListView
        // versions require for header views.
        mListView.setAdapter(mListAdapter);
    }

    /**
     * Each initWith* method runs the same three steps: build the views and helper, give the helper
     * its filter, then load the first page.
     */
    public void initWithGameAndType(String gameId, String type) {
        init();
        mNewsHelper.initWithGameAndType(gameId, type);
        loadInitialData();
    }

    public void initWithTagAndType(String tagId, String type) {
        init();
        mNewsHelper.initWithTagAndType(tagId, type);
        loadInitialData();
    }

    public void initWithTagAndTypeAndGame(String tagId, String gameId, String type) {
        init();
        mNewsHelper.initWithTagAndTypeAndGame(tagId, gameId, type);
        loadInitialData();
    }

    /**
     * Empties the shared list first and then lets the helper fill it from the database. A return
     * of 0 from that call makes the view show the loading state and fetch from the network
     * instead.
     */
    private void loadInitialData() {

        if (mNewsListData != null) {
            mNewsListData.clear();
        }

        if (mNewsHelper.loadInitialDataFromDB() == 0) {
            loadDataFromNetwork();
        }

    }

    public void setBannerEnabled(boolean enabled) {
        mIsBannerEnabled = enabled;
    }

    public Banner getBanner() {
        return mBanner;
    }

    /**
     * Hides the list and shows the spinner with the loading text. The network result comes back
     * through a new LoadingFinishedListener, and the retry touch handler calls this method again.
     */
    private void loadDataFromNetwork() {
        mListView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mLoadingView.showLoadingImage();
        mNewsHelper.loadInitialDataFromNetwork(new LoadingFinishedListener());
    }

    /**
     * Scrolls to the first row below the header before asking the helper to refresh.
     */
    public void refreshData() {
        mListView.getRefreshableView().setSelectionAfterHeaderView();
        mNewsHelper.forceRefresh();
    }

    public void refreshDataIgnoreTime() {
        mListView.getRefreshableView().setSelectionAfterHeaderView();
        mNewsHelper.forceRefreshIgnoreTime();
    }

    /**
     * Changes the helper's game and tag before refreshing, and a null tagId is sent as "-1". A new
     * listener is installed so the result updates the loading widget.
     */
    public void refreshDataIgnoreTime(String gameId, String tagId) {
        mNewsHelper.setGameId(gameId);
        if (tagId != null) {
            mNewsHelper.setTagId(tagId);
        } else {
            mNewsHelper.setTagId("-1");
        }
        mNewsHelper.setLoadingFinishListener(new LoadingFinishedListener());
        mListView.getRefreshableView().setSelectionAfterHeaderView();
        mNewsHelper.forceRefreshIgnoreTime();
    }

    /**
     * Uses AbsListView.LayoutParams because the banner lives as a list header: full width, and as
     * tall as the news_banner_height dimension. Clicks on it are routed to onClick.
     */
    private void initBannerLayout() {
        mBanner = new Banner(getContext());
        mBanner.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getContext().getResources().getDimensionPixelSize(R.dimen.news_banner_height)));
        mBanner.setOnClickListener(this);
        mListView.getRefreshableView().addHeaderView(mBanner);
    }

    /**
     * Reads the item through parent's adapter rather than mList, because list positions also count
     * header rows.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName(getContext(), NewsViewerWithTitleBarActivity.class);
        NewsItem item = (NewsItem) parent.getAdapter().getItem(position);

        // The first tap marks the item read in memory and writes a news_state row with
        // CONFLICT_REPLACE, so a second write for the same news_id replaces the row instead of
        // failing. notifyDataSetChanged re-binds the rows so the title turns grey.
        if (item.news_is_read == false) {
            item.news_is_read = true;
            SQLiteDatabase db = DBHelper.getDatabase(getContext());
            ContentValues cv = new ContentValues();
            cv.put("news_id", item.id);
            cv.put("news_is_read", "1");
            db.insertWithOnConflict(" `news_state` ", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            mListAdapter.notifyDataSetChanged();
        }

        // The whole NewsItem goes as the "news_item" extra, which compiles only because NewsItem
        // is Serializable or Parcelable.
        intent.putExtra("news_item", item);
        intent.setComponent(comp);
        getContext().startActivity(intent);
    }

    /**
     * Handles clicks on the banner only. It finds the first NewsItem in mBannerListData whose id
     * equals the banner's current item and acts on that match alone, because of the break.
     */
    @Override
    public void onClick(View paramView) {
        if (paramView == mBanner) {
            Intent intent = new Intent();
            ComponentName comp = new ComponentName(getContext(), NewsViewerNoTitleBarActivity.class);
            BannerItem item = mBanner.getCurrentItem();
            if (item != null) {
                Iterator<NewsItem> iterator = mBannerListData.iterator();
                while (iterator.hasNext()) {
                    NewsItem bannerItem = iterator.next();
                    if (bannerItem.id == item.id) {
                        // 如果有用户授权参数,则url中包含'sid',需要授权,用户token 需要用户先完成登录
                        if (item.url.contains("sid=%s")) {
                            mAppDataHelper = AppDataHelper.getInstance(getContext());
                            boolean isLogin = mAppDataHelper.getBoolean("isLogin", false);
                            if (isLogin) {// 已经登录，则格式化url地址并启动WebAppActivity
                                // The stored sid fills the "%s" through String.format; for
                                // example, a url ending in "sid=%s" with sid "abc" becomes one
                                // ending in "sid=abc".
                                String sid = mAppDataHelper.getString("sid", null);
                                String url = String.format(item.url, sid);
                                intent.putExtra("url", url);
                                intent.putExtra("title", bannerItem.title);
                                comp = new ComponentName(getContext(), WebAppActivity.class);
                                intent.setComponent(comp);
                                getContext().startActivity(intent);
                            } else {// 未登录则弹出确认对话框
                                // A user who is not logged in gets a confirm dialog: the left
                                // button only closes it, and the right one closes it and opens
                                // LoginActivity.
                                final DialogNormal dialog = new DialogNormal(getContext(), R.style.NoTitleDialog);
                                dialog.setData("提醒", "请先登录后再进入", "取消", "登录");
                                // 取消登录
                                dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        dialog.dismiss();
                                    }
                                });
                                // 登录游戏客服
                                dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(getContext(), LoginActivity.class);
                                        getContext().startActivity(intent);
                                    }
                                });
                                dialog.show();
                            }
                        } else {// 否则直接打开新闻页面
                            // Banners without the sid placeholder open the matching NewsItem, not
                            // the BannerItem, in the viewer without a title bar.
                            comp = new ComponentName(getContext(), NewsViewerNoTitleBarActivity.class);
                            intent.putExtra("news_item", bannerItem);
                            intent.setComponent(comp);
                            getContext().startActivity(intent);
                        }
                        break;
                    }
                }
            }

        }
    }

    /**
     * Returns the name from the first game_list row with this id, or null when there is none. It
     * runs a query on every row bind where game names are shown.
     */
    private String queryGameName(String gameId) {
        String name = null;
        SQLiteDatabase db = DBHelper.getDatabase(getContext());
        Cursor cursor = db.query(" `game_list` ", new String[]{"name"}, "id=?", new String[]{gameId}, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            name = cursor.getString(0);
            LogHelper.i(TAG, name);
        }

        cursor.close();
        return name;
    }

    @SuppressLint("SimpleDateFormat")
    private String timeConvert(String public_time) {
        String tmpString = public_time;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowDateString = UpdateUtils.getStringDate();
        Date publicData = null;
        Date nowDate = null;
        try {
            publicData = format.parse(public_time);
            nowDate = format.parse(nowDateString);

            long diff = nowDate.getTime() - publicData.getTime();
            // The long division truncates before the float conversion, so a gap of 47 hours gives
            // days = 1 and the label "1天前"; more than 20 days keeps only the date part before the
            // space.
            float days = diff / (1000 * 60 * 60 * 24);
            if (days > 20) {
                tmpString = public_time.split(" ")[0];
            } else if (days >= 1) {
                tmpString = (int) days + "天前";
            } else if (nowDate.getMonth() == publicData.getMonth()) {
                if (nowDate.getDate() == publicData.getDate()) {
                    // Still within the same calendar day: whole hours if at least one, otherwise
                    // whole minutes with 0 raised to 1, so a 20-second gap shows "1分钟前".
                    float hours = (diff / (1000 * 60 * 60));
                    if (hours > 0) {
                        tmpString = (int) hours + "小时前";
                    } else {
                        float minutes = (diff / (1000 * 60));
                        if (minutes == 0) {
                            minutes = 1;
                        }
                        tmpString = (int) minutes + "分钟前";
                    }

                } else {
                    tmpString = "昨天";
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return tmpString;

    }

    /**
     * Builds an absolute label. When the month matches the current one, a day gap of 0, 1 or 2
     * becomes 今天, 昨天 or 前天; otherwise the label is "M月D日". The hour and the zero-padded minute are
     * then appended, so 9:05 today gives "今天 9:05".
     */
    private String convertTime(String time) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;
        try {
            d = format.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date curData = new Date(); // 当前日期
        Calendar c = Calendar.getInstance();
        Calendar curC = Calendar.getInstance();
        c.setTime(d);
        curC.setTime(curData);

        String o = "";
        if (c.get(Calendar.MONTH) == curC.get(Calendar.MONTH)) { // 当月
            int curDay = curC.get(Calendar.DATE);
            int d1 = c.get(Calendar.DATE);
            int s = curDay - d1;
            switch (s) {
                case 0:
                    o = "今天";
                    break;
                case 1:
                    o = "昨天";
                    break;
                case 2:
                    o = "前天";
                    break;
                default:
                    o = (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DATE) + "日";
            }
        } else {
            o = (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DATE) + "日";
        }
        int minuts = c.get(Calendar.MINUTE);
        String minutsStr = Integer.toString(minuts);
        if (minuts < 10) {
            minutsStr = "0" + minuts;
        }
        o += " " + c.get(Calendar.HOUR_OF_DAY) + ":" + minutsStr;
        return o;
    }

    /**
     * Receives the helper's load result. It always stops the spinner; on success it shows either
     * the no-data state or the list. On failure it shows the failure state and turns the loading
     * widget into a retry target, leaving the list hidden as loadDataFromNetwork set it.
     */
    class LoadingFinishedListener implements NewsHelper.OnLoadingFinishedListener {

        @Override
        public void onLoadingFinished(boolean success) {

            mLoadingView.hideLoadingImage();

            if (success) {
                if (mNewsListData.size() == 0) {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.INVISIBLE);

                    mLoadingView.setText(getResources().getString(R.string.loading_nodata));
                    mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                    mLoadingView.showStateImage();
                } else {
                    mLoadingView.setVisibility(View.INVISIBLE);
                    mListView.setVisibility(View.VISIBLE);
                }

            } else {
                mLoadingView.setText(getResources().getString(R.string.loading_fail));
                mLoadingView.setStateImageResource(R.drawable.loading_fail);
                mLoadingView.showStateImage();
                // Each ACTION_DOWN on the failure state starts a new network load; returning false
                // leaves the event unconsumed.
                mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                loadDataFromNetwork();
                                break;
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Row adapter over the mList kept by NewsHelper.RefreshableViewAdapter, which is the list the
     * helper fills.
     */
    class MyListViewAdapter extends NewsHelper.RefreshableViewAdapter {

        class MyViewHolder {
            TextView titleTextView;
            TextView briefTextView;
            TextView infoTextView;
            TextView gameNameTv;
            NetworkImageView imageView;
        }

        public MyListViewAdapter() {
            super();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder holder;

            // A new row view is inflated only when there is no recycled one, and its child views
            // are cached in a holder stored as the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_list_item_view, parent, false);

                holder = new MyViewHolder();
                holder.titleTextView = (TextView) convertView.findViewById(R.id.news_item_title);
                holder.briefTextView = (TextView) convertView.findViewById(R.id.news_item_brief);
                holder.infoTextView = (TextView) convertView.findViewById(R.id.news_item_info);
                holder.imageView = (NetworkImageView) convertView.findViewById(R.id.news_item_image);
                holder.gameNameTv = (TextView) convertView.findViewById(R.id.news_item_game_name);

                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }

            NewsItem item = (NewsItem) mList.get(position);
            if (item != null) {
                holder.titleTextView.setText(item.title);
                // Both branches set the color, so a recycled row never keeps the previous item's
                // read state.
                if (item.news_is_read == true) {
                    holder.titleTextView.setTextColor(getResources().getColor(R.color.news_grey_color));
                } else {
                    holder.titleTextView.setTextColor(getResources().getColor(R.color.text_color));
                }
                holder.briefTextView.setText(item.tips);
                holder.infoTextView.setText(convertTime(item.publish_time));
                // The flag is read on every bind; hidden rows set the view to GONE and skip the
                // database query.
                if (!mHideGameNameTv) {
                    String gameName = queryGameName(item.game_id);
                    holder.gameNameTv.setText(gameName);
                } else {
                    holder.gameNameTv.setVisibility(View.GONE);
                }

                int width = getResources().getDimensionPixelSize(R.dimen.news_image_width);
                int height = getResources().getDimensionPixelSize(R.dimen.news_image_height);
                // The image url is rewritten for the news_image_width and news_image_height sizes
                // and stored back into the item before the url check.
                item.img = Commons.convertToScaledImgUrl(item.img, width, height);

                // When the url fails the check, the image is cleared, so a recycled row does not
                // keep the previous item's image.
                if (Commons.verifyURL(item.img)) {
                    holder.imageView.setImageUrl(item.img, mImageLoader);
                } else {
                    holder.imageView.setImageUrl(null, mImageLoader);
                }
            }

            return convertView;
        }
    }

    /**
     * Only takes effect for rows bound after the call, because getView reads it each time.
     */
    public void hideGameNameTv(boolean isHide) {
        mHideGameNameTv = isHide;
    }
}
