/*
 * Shows the threads a forum user started, using a two-step search: a request filtered by the
 * user's id returns a search id, and pages of that search are then fetched. onCreate builds the
 * views, reads the uid and avatar from the intent and calls search(). search() runs
 * GetSearchIdTask, and on success that task starts RefreshThreadTask to load page 1. Pulling down
 * reruns the page-1 load, and pulling up runs LoadMoreTask to append the next page. Network calls
 * and JSON parsing run in doInBackground and write the shared fields mPostList, mMaxPage, mThreads
 * and mMaxId, which onPostExecute then reads on the UI thread and copies into the adapter.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumPost;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛他的所有发起类
 * 
 */
public class ForumTaPostActivity extends BaseActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = "ForumTaPostActivity";
    /**
     * 和布局关联的成员变量
     */
    private LoadingWidget mLoadingView;
    private LinearLayout mContentLayout;
    /**
     * User whose threads are listed, read from the "uid" intent extra; it is 0 when the extra is
     * absent.
     */
    private int mFriendUid;
    /**
     * Search id returned by getSearchId; every paged request names it so the server serves pages
     * of that one search.
     */
    private int mSearchId;
    /**
     * Thread total reported by the server; getTaThreads uses it to accept a response that has no
     * thread list.
     */
    private int mThreads;
    /**
     * Highest tid seen at the previous refresh. It starts at 0 and is compared with mMaxId to
     * decide whether a pull-down brought anything new.
     */
    private int mPreMaxId;
    /**
     * Highest tid on the latest page 1, or Integer.MIN_VALUE when that page was empty.
     */
    private int mMaxId;
    /**
     * True while the first load after search() is pending; it routes the result to the full-screen
     * loading widget instead of only ending the pull gesture.
     */
    private boolean mIsFirst;
    private PullToRefreshListView mListView;
    /**
     * Working list filled by the background tasks; the adapter shows a copy of it that is taken in
     * onPostExecute.
     */
    private List<ForumPost> mPostList;
    private ListViewAdapter mAdapter;
    private ImageLoader mImageLoader;
    /**
     * One avatar URL from the intent, used for every row because all rows share the same author.
     */
    private String mAvatarUc;
    /**
     * Last page number appended to the list; it is reset to 1 after each page-1 refresh.
     */
    private int mPageIndex;
    /**
     * Page count from the server. It starts at Integer.MAX_VALUE so the page check in
     * loadMoreThread cannot match before the first response arrives.
     */
    private int mMaxPage;
    private View mfootDiView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forum_ta_post_layout);

        LinearLayout returnBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        returnBtn.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.titlebar_title);
        title.setText(getResources().getString(R.string.forum_ta_post));

        // initView must run before initData, because initData attaches the adapter to the list
        // view that initView looks up.
        initView();
        initData();

        search();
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
    
    /**
     * 初始化数据。
     */
    private void initData(){
        RequestQueue volleyRequestQueue = ((GameServiceApplication) getApplicationContext())
                .getVolleyRequestQueue();
        mImageLoader = new ImageLoader(volleyRequestQueue,
                ImageLruCache.getInstance(ForumTaPostActivity.this));
        // The uid is read here, before search() runs, because getSearchId puts it into the request
        // URL.
        mFriendUid = getIntent().getIntExtra("uid", 0);
        mAvatarUc = getIntent().getStringExtra("avatar_uc");
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        mPostList = new ArrayList<ForumPost>();
        mPageIndex = 1;
        // For example, with MAX_VALUE here and mPageIndex at 1, a pull-up before any response
        // still passes the mMaxPage != mPageIndex test and requests page 2.
        mMaxPage = Integer.MAX_VALUE;
    }
    
    /**
     * 初始化布局控件。
     */
    private void initView() {
        mListView = (PullToRefreshListView) findViewById(R.id.lv_forum_my_collect_list);
        mListView.getRefreshableView().setDividerHeight(0);
        initPullToRefresh();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The pull-to-refresh list counts its header row as position 0, so the first
                // thread is at position 1. Shifting down by one maps rows onto mPostList, and the
                // bounds check drops taps that land outside it (header gives -1).
                position--;
                if (0 <= position && position < mPostList.size()) {
                    Intent intent = new Intent();
                    intent.putExtra("tid", mPostList.get(position).tid);
                    intent.putExtra("fid", mPostList.get(position).fid);
                    intent.setClass(ForumTaPostActivity.this,
                            ForumThreadDetailActivity.class);
                    startActivity(intent);
                }
            }
        });
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_collect_content);
    }
    
    /**
     * 初始化下拉刷新控件 。
     */
    private void initPullToRefresh() {
        // BOTH turns on pull-down (refresh page 1) and pull-up (load next page). The proxy flags
        // below pick the header, (true, false), or the footer, (false, true), labels.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(
                getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
                getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(
                getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
                getResources().getString(R.string.release_to_load));
    }

    private void search() {
        // Marks the next page-1 result as a first load so it replaces the loading widget. search()
        // is also the retry action on the failure screen.
        mIsFirst = true;
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mContentLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        new GetSearchIdTask().execute();
    }
    /**
     * 获取帖子。
     * @return 是否获取成功。
     */
    private boolean getTaThreads() {
        // Runs on a background thread. It fetches page 1 of the search, replaces mPostList with it
        // and records the largest tid in mMaxId for the "already newest" check.
        boolean isSuccess = true;
        String url = ForumHelper.getHostUrl(this) + "request_name=search&" +
                "orderby=lastpost&ascdesc=desc&searchsubmit=yes&searchid=%d&page=1";
        url = String.format(url, mSearchId);
        String returnStr = ForumUrlHelper.doHttpWithCookieAndTry(ForumTaPostActivity.this, url, null,
        0);
        if (null != returnStr) {
            LogHelper.i(TAG, returnStr);
            int userId = 0;
            try {
                JSONObject jsonObjectTotal = new JSONObject(returnStr);
                JSONObject jsonObject = jsonObjectTotal.getJSONObject("result");
                // maxpage and threads are read before the code is checked; if either is missing, a
                // JSONException leaves userId at 0 and the call fails.
                mMaxPage = jsonObjectTotal.getInt("maxpage");
                mThreads = jsonObjectTotal.getInt("threads");
                userId = jsonObject.getInt("code");
                if (200 == userId) {
                    JSONArray jsonArray = jsonObjectTotal.getJSONArray("threadlist");
                    mPostList.clear();
                    // MIN_VALUE lets the first tid always win. An empty threadlist leaves mMaxId
                    // at MIN_VALUE, which differs from any earlier real tid.
                    mMaxId = Integer.MIN_VALUE;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ForumPost item = new ForumPost(jsonArray.getJSONObject(i));
                        mPostList.add(item);
                        if (item.tid > mMaxId) {
                            mMaxId = item.tid;
                        }
                    }
                } else {
                    isSuccess = false;
                }
            } catch (JSONException e) {
                // A 200 response with zero threads counts as success even when threadlist cannot
                // be read, so a user with no threads gets the no-data screen rather than the
                // failure screen.
                if (200 == userId && 0 == mThreads) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            }
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }
    /**
     * 加载更多。
     * @return 是否加载成功。
     */
    private boolean loadMoreThread() {
        // Runs on a background thread. It requests page mPageIndex + 1 and appends its threads to
        // mPostList. It does not advance mPageIndex; LoadMoreTask does that only on success.
        // Example: page 1 of 3 requests page 2, and on the last page no request is made and the
        // result is false.
        boolean isSuccess = true;
        if (mMaxPage != mPageIndex) {
            String url = ForumHelper.getHostUrl(this) + "request_name=search&" +
                    "orderby=lastpost&ascdesc=desc&searchsubmit=yes&searchid=%d&page=%d";
            url = String.format(url, mSearchId, mPageIndex + 1);
            String returnStr = ForumUrlHelper.doHttpWithCookieAndTry(ForumTaPostActivity.this, url, null,
                    0);
            if (null != returnStr) {
                try {
                    JSONObject jsonObjectTotal = new JSONObject(returnStr);
                    JSONObject jsonObject = jsonObjectTotal.getJSONObject("result");
                    int userId = jsonObject.getInt("code");
                    if (200 == userId) {
                        JSONArray jsonArray = jsonObjectTotal.getJSONArray("threadlist");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ForumPost item = new ForumPost(jsonArray.getJSONObject(i));
                            mPostList.add(item);
                        }
                    } else {
                        isSuccess = false;
                    }
                } catch (JSONException e) {
                    isSuccess = false;
                }    
            } else {
                isSuccess = false;
            }
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        new RefreshThreadTask().execute();
    }
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadMoreTask().execute();
    }
    /**
     * 获取SearchId。
     * @return 是否获取成功。
     */
    private boolean getSearchId() {
        // Runs on a background thread. It starts the user-filtered search, and only a 200 code
        // stores the search id and thread count and returns true; parse errors are logged and
        // return false.
        boolean isSuccess = false;
        String url = ForumHelper.getHostUrl(this) + "request_name=search&" +
                "orderby=lastpost&ascdesc=desc&searchsubmit=yes&srchuid=" + mFriendUid;
        String returnStr = ForumUrlHelper.doHttpWithCookieAndTry(ForumTaPostActivity.this, url, null,
        0);
        if (null != returnStr) {
            LogHelper.i(TAG, returnStr);
            try {
                JSONObject jsonObjectTotal = new JSONObject(returnStr);
                JSONObject jsonObject = jsonObjectTotal.getJSONObject("result");
                int userId = 0;
                userId = jsonObject.getInt("code");
                if (200 == userId) {
                    mSearchId = jsonObjectTotal.getInt("searchid");
                    mThreads = jsonObjectTotal.getInt("threads");
                    isSuccess = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }
    /**
     * 获取SearchId异步。
     */
    private class GetSearchIdTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the page-1 load is chained, and mIsFirst is still true from search() so
            // that load switches the screen. On failure the widget shows the fail image and any
            // touch down restarts search(); returning true consumes the touch.
            if (result != null && result) {
                new RefreshThreadTask().execute();
            } else {
                mLoadingView.hideLoadingImage();
                mLoadingView.showStateImage();

                mLoadingView.setStateImageResource(R.drawable.loading_fail);
                mLoadingView.setText(getResources().getString(R.string.loading_fail));
                mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            search();
                            break;
                        default:
                            break;
                        }
                        return true;
                    }
                });
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return getSearchId();
        }
    }
    /**
     * 刷新帖子异步。
     */
    private class RefreshThreadTask extends AsyncTask<Void, Void, Boolean> {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {
                //首次和通知刷新成功更新
                mPageIndex = 1;
                // An empty result does not update the adapter, so rows from an earlier load stay
                // on screen.
                if (0 != mPostList.size()) {
                    mAdapter.setListData(mPostList);
                }
                // Only the first load changes the full-screen state: an empty list shows the
                // no-data hint, otherwise the content layout replaces the loading widget.
                if (mIsFirst) {
                    mLoadingView.hideLoadingImage();
                    if (mPostList.size() == 0) {
                        mLoadingView.showStateImage();
                        mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                        mLoadingView.setText(getResources()
                                .getString(R.string.forum_friend_no_post_hint));
                    } else {
                        mLoadingView.setVisibility(View.GONE);
                        mContentLayout.setVisibility(View.VISIBLE);
                    }
                    mIsFirst = false;
                }
            } else {
                // A failed first load shows the retry screen; a failed later pull only ends the
                // gesture below.
                if (mIsFirst) {
                    mLoadingView.hideLoadingImage();
                    mLoadingView.showStateImage();

                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.setText(getResources()
                            .getString(R.string.loading_fail));
                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                search();
                                break;
                            default:
                                break;
                            }
                            return true;
                        }
                    });
                }
            }
            // Unchanged max tid means nothing new, so the header shows the "already newest" label
            // and completion waits 1000 ms to keep it visible. Example: a first load with max tid
            // 500 against mPreMaxId 0 takes the else branch and stores 500, and the next pull that
            // again tops out at 500 shows the label. A failed pull leaves mMaxId unchanged, so it
            // also shows this label.
            if (mMaxId == mPreMaxId) {
                mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                        getResources().getString(R.string.already_newest));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            } else {
                mPreMaxId = mMaxId;
                mListView.onRefreshComplete();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Restores the normal refreshing label, because the previous pull may have left the
            // "already newest" text.
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                    getResources().getString(R.string.refreshing));
            return getTaThreads();
        }
    }
    /**
     * 加载更多异步。
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // When the last page is already loaded, the footer shows the "already all" label for
            // 1000 ms and nothing is appended.
            if (mMaxPage == mPageIndex) {
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                        getResources().getString(R.string.already_all));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            } else {
                // Restores the loading label, since the "already all" text may have been set on an
                // earlier pull.
                mListView.getLoadingLayoutProxy().setRefreshingLabel(
                        getResources().getString(R.string.loading));
                if (result != null && result) {
                    mAdapter.setListData(mPostList);
                    // The page index advances only after a page is appended, so a failed page is
                    // requested again on the next pull-up.
                    mPageIndex++;
                }
                mListView.onRefreshComplete();
                super.onPostExecute(result);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadMoreThread();
        }
    }

    class ListViewAdapter extends BaseAdapter {

        private List<ForumPost> mList = new ArrayList<ForumPost>();

        public ListViewAdapter() {
        }

        /**
         * Copies the items instead of keeping the caller's list, so the background tasks' changes
         * to mPostList only show up on the next call here. notifyDataSetChanged then redraws the
         * rows.
         */
        public void setListData(List<ForumPost> list) {
            mList.clear();
            for (ForumPost item : list) {
                mList.add(item);
            }
            notifyDataSetChanged();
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
            return 0;
        }

        /**
         * Inflates a row only when no recycled view is offered, caching its child views in a
         * ViewHodler tag. Recycled rows reuse that holder, and every field is rebound for the new
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodler viewHodler = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(ForumTaPostActivity.this)
                        .inflate(R.layout.forum_my_post_item, parent, false);
                viewHodler = new ViewHodler();
                viewHodler.avatarIv = (ImageView) convertView
                        .findViewById(R.id.iv_post_avatar);
                viewHodler.authorTv = (TextView) convertView
                        .findViewById(R.id.tv_post_author);
                viewHodler.timeTv = (TextView) convertView
                        .findViewById(R.id.tv_post_time);
                viewHodler.subjectTv = (TextView) convertView
                        .findViewById(R.id.tv_post_subject);
                viewHodler.comNumTv = (TextView) convertView
                        .findViewById(R.id.tv_forum_comment_num);
                viewHodler.readNumTv = (TextView) convertView
                        .findViewById(R.id.tv_forum_read_num);
                convertView.setTag(viewHodler);
            } else {
                viewHodler = (ViewHodler) convertView.getTag();
            }

            ForumPost item = mList.get(position);
            // Rows load the shared avatar only when the URL passes Commons.verifyURL; otherwise
            // they get the default avatar. Setting it in both branches also clears an avatar left
            // on a recycled row.
            if (Commons.verifyURL(mAvatarUc)) {
                ForumHelper.setImageWithUrl(ForumTaPostActivity.this,
                        viewHodler.avatarIv, mAvatarUc
                        , R.drawable.noavatar_middle);
            } else {
                viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
            }
            viewHodler.authorTv.setText(item.author);
            viewHodler.timeTv.setText(Commons.convertTime(item.lastpost));
            // The subject comes from the server as HTML, so Html.fromHtml renders its markup and
            // entities instead of showing them as raw text.
            viewHodler.subjectTv.setText(Html.fromHtml(item.subject));
            viewHodler.comNumTv.setText(Commons.convertCount(item.replies));
            viewHodler.readNumTv.setText(Commons.convertCount(item.views));
            return convertView;
        }
        /**
         * Holds a row's child views so findViewById runs once per inflated row and not on every
         * bind.
         */
        class ViewHodler {
            ImageView avatarIv;
            public TextView authorTv;
            public TextView timeTv;
            public TextView subjectTv;
            public TextView comNumTv;
            public TextView readNumTv;
        }
    }
}
