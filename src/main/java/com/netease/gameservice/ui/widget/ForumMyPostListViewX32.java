/*
 * Shows a user's forum threads (TYPE_SEND) or replies (TYPE_REPLY) in a pull-to-refresh list,
 * loaded page by page from the URL ForumUrlHelperX32 gives for the type into one shared mPostList.
 * initWithType must run first: it inflates the layout, picks the URL and row adapter, and
 * optionally starts the first fetch. Pulling down runs RefreshThreadTask, which refetches page 1
 * on a background thread; pulling up runs LoadThreadTask, which appends the next page. Each task's
 * onPostExecute copies mPostList into the adapter and settles the loading view and labels. Tapping
 * a row opens ForumThreadDetailActivityX32 for that thread.
 */
package com.netease.gameservice.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumMyPostX32;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.URLImageParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own refresh and item-click listener; initView wires the click listener and
 * initWithType the refresh listener.
 */
public class ForumMyPostListViewX32 extends LinearLayout implements PullToRefreshBase.OnRefreshListener2<ListView>,
                                                            AdapterView.OnItemClickListener {

    private final static String TAG = "ForumMyPostListViewX32";

    /**
     * Type codes for initWithType; initData handles any value other than TYPE_SEND as a reply
     * list.
     */
    public static final int TYPE_SEND = 0;
    public static final int TYPE_REPLY = 1;

    private PullToRefreshListView mListView;
    private BaseAdapter mAdapter;
    private int mType;
    private LoadingWidget mLoadingView;

    private List<ForumMyPostX32> mPostList;
    private String mUrl;
    /**
     * Last page loaded so far, 1-based; the next load-more requests this plus one.
     */
    private int mPageIndex;
    private int mMaxPage;
    /**
     * Set once a response holds fewer than PERPAGE items, and then blocks further load-more
     * requests until a refresh recomputes it.
     */
    private boolean mLastPage;
    /**
     * True only for the load started by getPost, so only that load's result replaces the
     * full-screen loading view.
     */
    private boolean mIsFirst;
    /**
     * Highest thread id in the latest page-1 response; mPreMaxId holds the value from the refresh
     * before, so equal values mean nothing newer arrived.
     */
    private int mMaxId;
    private int mPreMaxId;
    /**
     * A page shorter than this marks the end of the list.
     */
    private static final int PERPAGE = 50;

    private String mAvatarUrl;
    private String mUserName;
    
    private AfterGotDataInterface mAfterGotDataInterface;

    /**
     * Neither constructor builds the view: the list, adapter and URL stay null until initWithType
     * runs, so it must be called before anything else.
     */
    public ForumMyPostListViewX32(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForumMyPostListViewX32(Context context) {
        super(context);
    }
    
    /**
     * Lets the caller receive the list after a successful, non-empty page-1 refresh in TYPE_SEND
     * mode; reply mode never calls it.
     */
    public interface AfterGotDataInterface {
        public void afterGotData(List<ForumMyPostX32> postList);
    }

    private void initView() {
        // Inflating with this as root attaches the layout's children directly to the widget.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_forum_mypost_list_view, this);
        mListView = (PullToRefreshListView) view.findViewById(R.id.forum_content_list);
        mLoadingView = (LoadingWidget) view.findViewById(R.id.loading_view);
        mListView.setOnItemClickListener(this);
    }
    
    private void initData(int type) {
        mType = type;
        
        if (mType == TYPE_SEND) {
            mUrl = ForumUrlHelperX32.myPostUrl(getContext());
            mAdapter = new ListViewAdapter();
        }
        else {
            mUrl = ForumUrlHelperX32.myReplyUrl(getContext());
            mAdapter = new ListViewAdapter2();
            // Only reply rows get the drawable divider, one pixel tall.
            mListView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.forum_subject_list_divider));
            mListView.getRefreshableView().setDividerHeight(1);
        }
        
        // Resets paging state: page 1 counts as loaded and no last page is known yet.
        mPostList = new ArrayList<ForumMyPostX32>();
        mPageIndex = 1;
        mMaxPage = Integer.MAX_VALUE;
        mLastPage = false;
        mListView.setAdapter(mAdapter);
    }
    
    /**
     * When get is false, pull-to-refresh is disabled and nothing is fetched, so the list stays
     * empty until setPostList supplies data.
     */
    public void initWithType(int type, String avatarUrl, String username, boolean get) {
        mAvatarUrl = avatarUrl;
        mUserName = username;
        
        initView();
        initData(type);
        
        // The refresh listener is registered only in this branch, after the modes and labels are
        // set.
        if (get) {
            initPullToRefresh();
            mListView.setOnRefreshListener(this);
            getPost();
        }
        else {
            mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    private void initPullToRefresh() {
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Proxy (true, false) targets the top header used for refreshing; (false, true) targets
        // the bottom footer used for loading more.
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
    }

    private void getPost() {
        // Marks the load as first so RefreshThreadTask swaps the loading view for the list or a
        // no-data or failure state; the list stays invisible until then.
        mIsFirst = true;
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mListView.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        new RefreshThreadTask().execute();
    }

    /**
     * Runs on the background thread. Fetches page 1 and, on a non-empty data array, replaces
     * mPostList and recomputes mLastPage and mMaxId; returns false on a null response or malformed
     * JSON.
     */
    private boolean getThreadlist() {
        boolean ret = true;
        // mUrl is a format pattern that takes the page number.
        String url = String.format(mUrl, 1);
        String response = ForumUrlHelperX32.doHttpWithCookieAndTry(getContext(), url, null, 0);
        if (response != null) {
            LogHelper.i(TAG, response);
            try {
                JSONObject jObject = new JSONObject(response);
                JSONObject jVariables = jObject.getJSONObject("Variables");
                // Reset before parsing, so an empty or missing array leaves mMaxId at
                // Integer.MIN_VALUE.
                mMaxId = Integer.MIN_VALUE;
                JSONArray jDatas = jVariables.optJSONArray("data");
                if (jDatas != null) {
                    // An empty array keeps the previous posts and mLastPage as they were; only a
                    // non-empty one clears the list before refilling it.
                    if (jDatas.length() > 0) {
                        mPostList.clear();
                        // Example: 50 items leave mLastPage false, while 12 items set it true.
                        mLastPage = jDatas.length() < PERPAGE;
                        LogHelper.i(TAG, "" + jDatas.length());
                    }
                    for (int i = 0; i < jDatas.length(); i++) {
                        ForumMyPostX32 post = new ForumMyPostX32(jDatas.getJSONObject(i));
                        mPostList.add(post);
                        if (post.tid > mMaxId) {
                            mMaxId = post.tid;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Background fetch of page mPageIndex + 1, appended to mPostList. Returns false without a
     * request once mLastPage is set, and false on a null response or JSON error; mPageIndex itself
     * only advances in LoadThreadTask.onPostExecute.
     */
    private boolean loadMoreThread() {
        boolean ret = false;
        String url = "";
        if (!mLastPage) {
            // Example: right after a refresh mPageIndex is 1, so page 2 is requested.
            url = String.format(mUrl, mPageIndex + 1);
            String response = ForumUrlHelperX32.doHttpWithCookieAndTry(getContext(), url, null, 0);
            if (response != null) {
                LogHelper.i(TAG, response);
                try {
                    JSONObject jObject = new JSONObject(response);
                    JSONObject jVaribales = jObject.getJSONObject("Variables");
                    // A data field that is absent or JSON null ends paging but still counts as
                    // success.
                    if (jVaribales.isNull("data")) {
                        mLastPage = true;
                    } else {
                        JSONArray jDatas = jVaribales.getJSONArray("data");
                        if (jDatas.length() < PERPAGE) {
                            mLastPage = true;
                        }
                        for (int i = 0; i < jDatas.length(); i++) {
                            ForumMyPostX32 post = new ForumMyPostX32(jDatas.getJSONObject(i));
                            mPostList.add(post);
                        }
                    }
                    ret = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        new RefreshThreadTask().execute();

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadThreadTask().execute();
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
        // List positions run one ahead of mPostList indexes, so position 1 maps to the first post;
        // an out-of-range position still starts the activity, only without tid and fid extras.
        position = position - 1;
        LogHelper.i(TAG, "" + position);
        LogHelper.i(TAG, "" + mPostList.size());
        Intent intent = new Intent();
        if (mType == TYPE_SEND) {
            if (position >= 0 && position < mPostList.size()) {
                intent.putExtra("tid", mPostList.get(position).tid);
                intent.putExtra("fid", mPostList.get(position).fid);
            }
        } else {
            // Reply mode also passes whether the post's author name is null or empty.
            boolean anoymous = false;
            if (position >= 0 && position < mPostList.size()) {
                String author = mPostList.get(position).author;
                if (author == null || author.length() == 0) {
                    anoymous = true;
                }
                intent.putExtra("anoymous", anoymous);
                intent.putExtra("tid", mPostList.get(position).tid);
                intent.putExtra("fid", mPostList.get(position).fid);
            }
        }

        intent.setClass(getContext(), ForumThreadDetailActivityX32.class);
        getContext().startActivity(intent);
    }

    /**
     * Its onPostExecute runs on the UI thread and publishes the refreshed mPostList to the
     * adapter.
     */
    private class RefreshThreadTask extends AsyncTask<Void, Void, Boolean> {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onPostExecute(Boolean result) {
            // Success resets mPageIndex to 1 because page 1 was reloaded; an empty result leaves
            // the adapter showing its previous rows.
            if (result != null && result == true) {
                mPageIndex = 1;
                if (mType == TYPE_SEND) {
                    if (mPostList.size() > 0) {
                        ((ListViewAdapter) mAdapter).setListData(mPostList);
                        if (mAfterGotDataInterface != null) {
                            mAfterGotDataInterface.afterGotData(mPostList);
                        }
                    }
                }
                else {
                    if (mPostList.size() > 0) {
                        ((ListViewAdapter2) mAdapter).setListData(mPostList);
                    }
                }
                // Only the first load touches the loading view; later pull-downs just update the
                // list.
                if (mIsFirst) {
                    mLoadingView.hideLoadingImage();

                    // For either type, zero posts show the no-data image and hint instead of the
                    // list.
                    if ((mType == TYPE_SEND && mPostList.size() == 0) || (TYPE_REPLY == mType && mPostList.size() == 0)) {
                        mLoadingView.showStateImage();
                        mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                        mLoadingView.setText(getResources().getString(R.string.forum_no_post_hint));
                    } else {
                        mLoadingView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }

                    mIsFirst = false;
                }
            } else {
                // A failed first load shows the failure state; later failed refreshes only end the
                // refresh animation.
                if (mIsFirst) {
                    mLoadingView.hideLoadingImage();
                    mLoadingView.showStateImage();
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.setText(getResources().getString(R.string.loading_fail));
                    // Tapping the failure view retries the first load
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

            // An unchanged top thread id means nothing newer, so the header shows the
            // already-newest label for one second before closing. Example: two refreshes that both
            // top out at tid 812 hit this branch.
            if (mMaxId == mPreMaxId) {
                mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.already_newest));
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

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

            // Restores the normal refreshing label, which an earlier unchanged refresh may have
            // replaced with the already-newest text.
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
            return getThreadlist();
        }

    }

    /**
     * Handles pull-up: appends the next page and updates the footer.
     */
    private class LoadThreadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result == true) {
                // mPageIndex advances only after a successful load, so a failed load retries the
                // same page next time.
                if (mPostList.size() > 0) {
                    if (mType == TYPE_SEND) {
                        ((ListViewAdapter) mAdapter).setListData(mPostList);
                    } else {
                        ((ListViewAdapter2) mAdapter).setListData(mPostList);
                    }
                    mPageIndex++;
                }
            }

            // At the end of the list the footer shows the already-all label for one second before
            // closing; this check runs even when the load failed.
            if (mLastPage) {
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.already_all));
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            } else {
                mListView.onRefreshComplete();
                super.onPostExecute(result);
            }
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return loadMoreThread();
        }
    }

    /**
     * Adapter for TYPE_SEND rows. It keeps its own copy of the posts, so the tasks' changes to
     * mPostList appear only after setListData.
     */
    class ListViewAdapter extends BaseAdapter {

        private List<ForumMyPostX32> mList = new ArrayList<ForumMyPostX32>();

        /**
         * Copies element by element, so a later clear() on the source list does not empty the
         * adapter.
         */
        public void setListData(List<ForumMyPostX32> data) {
            mList.clear();
            for (ForumMyPostX32 item : data) {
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
        public long getItemId(int id) {
            // Ids are always 0; onItemClick uses the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHodler;
            // Holder reuse: a fresh row inflates and caches its views in the tag, and a recycled
            // row reads them back.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.forum_my_post_item, parent, false);
                viewHodler = new ViewHolder();
                convertView.setTag(viewHodler);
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
            } else {
                viewHodler = (ViewHolder) convertView.getTag();
            }
            
            ForumMyPostX32 post = mList.get(position);
            
            // Every row uses the avatar given to initWithType and falls back to the default image
            // when Commons.verifyURL rejects the URL.
            if (Commons.verifyURL(mAvatarUrl)) {
                ForumHelper.setImageWithUrl(getContext(),
                        viewHodler.avatarIv, mAvatarUrl, R.drawable.noavatar_middle);
            }
            else {
                viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
            }

            // Rows with no author name show the user name given to initWithType.
            if (post.author != null && post.author.length() > 0) {
                viewHodler.authorTv.setText(post.author);
            }
            else {
                viewHodler.authorTv.setText(mUserName);
            }
            
            viewHodler.timeTv.setText(Commons.convertTime(post.lastpost));
            // The subject is parsed as HTML before display.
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
            public TextView readNumTv;
            public TextView comNumTv;
        }
    }

    /**
     * Adapter for TYPE_REPLY rows, with the same copy-on-set list as ListViewAdapter; each row
     * shows the given user name and the replied thread's subject.
     */
    class ListViewAdapter2 extends BaseAdapter {

        private List<ForumMyPostX32> mList = new ArrayList<ForumMyPostX32>();

        public ListViewAdapter2() {
        }

        public void setListData(List<ForumMyPostX32> data) {
            mList.clear();
            for (ForumMyPostX32 item : data) {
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHodler;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.forum_reply_item, parent, false);
                viewHodler = new ViewHolder();
                convertView.setTag(viewHodler);
                viewHodler.avatarIv = (ImageView) convertView
                        .findViewById(R.id.iv_post_avatar);
                viewHodler.authorTv = (TextView) convertView
                        .findViewById(R.id.tv_post_author);
                viewHodler.timeTv = (TextView) convertView
                        .findViewById(R.id.tv_post_time);
                viewHodler.subjectTv = (TextView) convertView
                        .findViewById(R.id.tv_post_subject);
                viewHodler.replyTv = (TextView) convertView
                        .findViewById(R.id.tv_post_reply);
            } else {
                viewHodler = (ViewHolder)convertView.getTag();
            }
            ForumMyPostX32 post = mList.get(position);
            
            // Unlike ListViewAdapter, no default image is set when the URL fails verification.
            if (Commons.verifyURL(mAvatarUrl)) {
                ForumHelper.setImageWithUrl(getContext(),
                        viewHodler.avatarIv, mAvatarUrl, R.drawable.noavatar_middle);
            }
            
            // The author is always the user name from initWithType, whatever post.author holds.
            viewHodler.authorTv.setText(mUserName);
            viewHodler.timeTv.setText(Commons.convertTime(post.lastpost));
            
            new URLImageParser(viewHodler.subjectTv, getContext());
            if (post != null) {
                // String concatenation turns the parsed HTML into plain text, so the subject
                // appears unstyled after a fixed label.
                viewHodler.replyTv.setText("原帖：" + Html.fromHtml(post.subject));
            }

            // The subject view stays hidden; the subject shows only through replyTv.
            viewHodler.subjectTv.setVisibility(View.GONE);
            
            return convertView;
        }

        class ViewHolder {
            public ImageView avatarIv;
            public TextView authorTv;
            public TextView timeTv;
            public TextView subjectTv;
            public TextView replyTv;
        }
    }

    /**
     * Valid only in TYPE_SEND mode, because the adapter is cast to ListViewAdapter. The view keeps
     * the caller's list as mPostList, so a later refresh or load-more clears or appends to that
     * same list.
     */
    public void setPostList(List<ForumMyPostX32> filterDateList) {
        mPostList = filterDateList;
        ((ListViewAdapter)mAdapter).setListData(filterDateList);
    }
    
    /**
     * The listener is called on the UI thread after each successful, non-empty refresh in
     * TYPE_SEND mode.
     */
    public void setAfterGotDataInterface(AfterGotDataInterface afterGotDataInterface) {
        mAfterGotDataInterface = afterGotDataInterface;
    }
    
    /**
     * Returns the ListView wrapped by the pull-to-refresh view, not the wrapper itself.
     */
    public ListView getRefreshableView() {
        return mListView.getRefreshableView();
    }
}
