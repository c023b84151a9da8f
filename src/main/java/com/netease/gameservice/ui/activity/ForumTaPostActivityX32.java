/*
 * Shows a pull-to-refresh list of forum posts for the user whose uid comes in the launching
 * intent: pulling down reloads page 1 and pulling up appends the next page. onCreate runs
 * initView, then initData, then getPost, which starts the first RefreshThreadTask. Background work
 * (getTaThreads, loadMoreThread) fills the shared mPostList and paging fields, and each
 * onPostExecute copies that list into the adapter and updates mPageIndex, the pull labels and the
 * loading widget. mIsFirst marks the initial load (or a retry), which alone drives the full-screen
 * loading, empty and failure states.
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
import com.netease.gameservice.model.ForumMyPostX32;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumTaPostActivityX32 extends BaseActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = "ForumTaPostActivity";

    /**
     * Its refreshable view is the plain ListView, and the wrapper adds a header row that shifts
     * item positions by one.
     */
    private PullToRefreshListView mListView;
    private View mfootDiView;
    private List<ForumMyPostX32> mPostList;
    private ListViewAdapter mAdapter;
    /**
     * Highest tid seen in page 1 by the last successful refresh that returned entries; compared
     * with mPreMaxId to tell whether a refresh brought anything new.
     */
    private int mMaxId;
    private int mPreMaxId;
    /**
     * Number of the last page appended; load-more asks for mPageIndex + 1 and the counter only
     * advances once that page has been added.
     */
    private int mPageIndex;
    /**
     * Set only by loadMoreThread: false after an empty page, which turns the footer label to the
     * "already all" text.
     */
    private boolean mHasMore;
    private boolean mIsFirst;
    private LoadingWidget mLoadingView;

    private int mFriendUid;
    /**
     * One avatar URL shared by every row, since all listed posts belong to the same user.
     */
    private String mAvatarUc;
    private LinearLayout mContentLayout;
    private ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_ta_post_layout);

        LinearLayout backLlayout = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        backLlayout.setOnClickListener(this);
        TextView titleTv = (TextView) findViewById(R.id.titlebar_title);
        titleTv.setText(getResources().getString(R.string.forum_ta_post));

        // initView must run first: initData attaches the adapter to mListView and getPost uses
        // mLoadingView, and both are looked up in initView.
        initView();
        initData();
        getPost();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
        }
    }

    private void initData() {
        RequestQueue requestQueue = ((GameServiceApplication) this.getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(this));

        // Falls back to 0 when the extra is absent, and that 0 is still sent in the post URL.
        mFriendUid = getIntent().getIntExtra("uid", 0);
        mAvatarUc = getIntent().getStringExtra("avatar_uc");

        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        mPostList = new ArrayList<ForumMyPostX32>();
        mPageIndex = 1;
    }

    private void initView() {
        mListView = (PullToRefreshListView) findViewById(R.id.lv_forum_my_collect_list);
        mListView.getRefreshableView().setDividerHeight(0);
        initPullToRefresh();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh wrapper counts its header as position 0, so position 1 is
                // the first post; the header (-1) and anything past the list end are ignored.
                int listPosition = position - 1;
                if (listPosition >= 0 && listPosition < mPostList.size()) {
                    Intent detailIntent = new Intent();
                    detailIntent.putExtra("tid", mPostList.get(listPosition).tid);
                    detailIntent.putExtra("fid", mPostList.get(listPosition).fid);
                    detailIntent.setClass(ForumTaPostActivityX32.this, ForumThreadDetailActivityX32.class);
                    startActivity(detailIntent);
                }
            }
        });
        /* Initializing loading layout */
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_collect_content);
    }

    private void initPullToRefresh() {
        // BOTH enables pull-down, routed to onPullDownToRefresh, and pull-up, routed to
        // onPullUpToRefresh.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        // The (true, false) proxy sets the header labels shown while pulling down; the (false,
        // true) calls below set the footer labels for pulling up.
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

    private void getPost() {
        // Marks this as a first or retried load so that RefreshThreadTask replaces the full-screen
        // loading view with content, an empty hint or a failure state.
        mIsFirst = true;
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mContentLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        new RefreshThreadTask().execute();
    }

    /**
     * Fetches page 1 and returns true whenever the body parses, even if the list is missing or
     * empty; in that case mPostList, mMaxId and mPageIndex keep their old values, so a refresh
     * with no entries leaves the previous posts on screen. A null response or any JSONException,
     * including a missing "Variables" object, returns false.
     */
    private boolean getTaThreads() {
        String postUrl = ForumUrlHelperX32.friendPostUrl(this, mFriendUid, 1);
        String postJson = ForumUrlHelperX32.doHttpWithCookieAndTry(this, postUrl, null, 0);
        if (postJson != null) {
            LogHelper.i(TAG, postJson);
            try {
                JSONObject postJo = new JSONObject(postJson);
                JSONArray postJa = postJo.getJSONObject("Variables").optJSONArray("list");
                if (postJa != null && postJa.length() > 0) {
                    mPostList.clear();
                    // A fresh first page restarts paging, so the next pull-up asks for page 2.
                    mPageIndex = 1;
                    // Starting from the smallest int lets the first tid always win; for tids 5, 9
                    // and 7 mMaxId ends as 9.
                    mMaxId = Integer.MIN_VALUE;
                    for (int i = 0; i < postJa.length(); i++) {
                        ForumMyPostX32 post = new ForumMyPostX32(postJa.getJSONObject(i));
                        mPostList.add(post);
                        if (post.tid > mMaxId) {
                            mMaxId = post.tid;
                        }
                    }
                }
                return true;
            } catch (JSONException e) {
            }
        }
        return false;
    }

    /**
     * Requests page mPageIndex + 1 without changing mPageIndex; LoadMoreTask advances the counter
     * only on success, so a failed page is asked for again on the next pull. Entries are appended
     * as they arrive and are not checked against posts already in the list.
     */
    private boolean loadMoreThread() {
        int page = mPageIndex + 1;
        String postUrl = ForumUrlHelperX32.friendPostUrl(this, mFriendUid, page);
        String postJson = ForumUrlHelperX32.doHttpWithCookieAndTry(this, postUrl, null, 0);
        if (postJson != null) {
            try {
                JSONObject postJo = new JSONObject(postJson);
                JSONArray postJa = postJo.getJSONObject("Variables").optJSONArray("list");
                if (postJa != null && postJa.length() > 0) {
                    for (int i = 0; i < postJa.length(); i++) {
                        ForumMyPostX32 post = new ForumMyPostX32(postJa.getJSONObject(i));
                        mPostList.add(post);
                    }
                    mHasMore = true;
                } else {
                    // An empty page means the end has been reached; a null response or a parse
                    // error leaves mHasMore as it was.
                    mHasMore = false;
                    return false;
                }
                return true;
            } catch (JSONException e) {
            }
        }
        return false;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        new RefreshThreadTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadMoreTask().execute();
    }

    private class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return loadMoreThread();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The footer is held for one second before closing, so the refreshing label, including
            // the "already all" text, stays readable.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mHasMore) {
                        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                                getResources().getString(R.string.already_all));
                    }
                    mListView.onRefreshComplete();
                }
            }, 1000);
            if (result != null && result) {
                // The adapter keeps its own copy, so the whole list is copied again, and the rows
                // appended in the background appear only now.
                mAdapter.setListData(mPostList);
                mPageIndex++;
            }
            super.onPostExecute(result);
        }
    }

    private class RefreshThreadTask extends AsyncTask<Void, Void, Boolean> {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onPostExecute(Boolean result) {
            // result is a boxed Boolean, so it is checked for null before unboxing.
            if (result != null && result) {
                mPageIndex = 1;
                // An empty list is not pushed, so rows already shown stay in place.
                if (mPostList.size() != 0) {
                    mAdapter.setListData(mPostList);
                }
                if (mIsFirst) {
                    mLoadingView.hideLoadingImage();
                    // The first load succeeded but returned no posts: the no-data image and hint
                    // stay up and the content layout stays hidden.
                    if (mPostList.size() == 0) {
                        mLoadingView.showStateImage();
                        mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                        mLoadingView.setText(getResources().getString(
                                R.string.forum_friend_no_post_hint));
                    } else {
                        mLoadingView.setVisibility(View.GONE);
                        mContentLayout.setVisibility(View.VISIBLE);
                    }
                    mIsFirst = false;
                }
            } else {
                if (mIsFirst) {
                    mLoadingView.hideLoadingImage();
                    mLoadingView.showStateImage();
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.setText(getResources().getString(R.string.loading_fail));
                    // After a failed first load, any touch on the failure view starts getPost
                    // again; returning true consumes every touch event so only ACTION_DOWN
                    // triggers a retry.
                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    getPost();
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                }
            }

            // An unchanged mMaxId, as after a refresh that failed or returned no entries, counts
            // as "already newest": the header shows that label and closes after one second.
            // Example: with mPreMaxId at 9, a refresh whose top tid is still 9 takes this branch,
            // while a top tid of 12 stores 12 and closes at once.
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
        protected Boolean doInBackground(Void... arg0) {
            // Puts back the normal refreshing text, since an earlier refresh may have left the
            // "already newest" label on the header.
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                    getResources().getString(R.string.refreshing));
            return getTaThreads();
        }
    }

    class ListViewAdapter extends BaseAdapter {
        private List<ForumMyPostX32> mList = new ArrayList<ForumMyPostX32>();

        /**
         * Copies the entries into the adapter's own list before notifying, so later changes that
         * the background tasks make to mPostList do not alter the visible rows until the next
         * call.
         */
        public void setListData(List<ForumMyPostX32> data) {
            mList.clear();
            for (ForumMyPostX32 post : data) {
                mList.add(post);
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
            // Every row reports id 0; the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHodler = null;
            // Only a newly inflated row looks up its child views; a recycled row reuses the holder
            // stored in its tag.
            if (null == convertView) {
                convertView = LayoutInflater.from(ForumTaPostActivityX32.this).inflate(
                        R.layout.forum_my_post_item, parent, false);
                viewHodler = new ViewHolder();
                viewHodler.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_avatar);
                viewHodler.authorTv = (TextView) convertView.findViewById(R.id.tv_post_author);
                viewHodler.timeTv = (TextView) convertView.findViewById(R.id.tv_post_time);
                viewHodler.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                viewHodler.comNumTv = (TextView) convertView.findViewById(R.id.tv_forum_comment_num);
                viewHodler.readNumTv = (TextView) convertView.findViewById(R.id.tv_forum_read_num);
                convertView.setTag(viewHodler);
            } else {
                viewHodler = (ViewHolder) convertView.getTag();
            }

            ForumMyPostX32 post = mList.get(position);
            // Rows fall back to the placeholder when the avatar URL fails Commons.verifyURL;
            // otherwise the loader shows the placeholder while loading and again on error.
            if (Commons.verifyURL(mAvatarUc)) {
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHodler.avatarIv,
                        R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                mImageLoader.get(mAvatarUc, listener);
            } else {
                viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
            }
            viewHodler.authorTv.setText(post.author);
            viewHodler.timeTv.setText(Commons.convertTime(post.lastpost));
            // The subject is parsed as HTML so that markup in it is rendered rather than shown as
            // text.
            viewHodler.subjectTv.setText(Html.fromHtml(post.subject));
            viewHodler.comNumTv.setText(Commons.convertCount(post.replies));
            viewHodler.readNumTv.setText(Commons.convertCount(post.views));

            return convertView;
        }

        class ViewHolder {
            ImageView avatarIv;
            public TextView authorTv;
            public TextView timeTv;
            public TextView subjectTv;
            public TextView comNumTv;
            public TextView readNumTv;
        }
    }
}
