/*
 * Drives one section's thread list through two AsyncTasks: RefreshThreadTask fetches page 1 and
 * replaces the list, LoadThreadTask fetches page mPageIndex + 1 and appends. fetchPage runs on the
 * background thread, parses the JSON and stores maxpage; each onPostExecute then updates
 * mPageIndex and mLastPage, rebuilds the pinned header, hands mPostList to the adapter and closes
 * the pull header or footer. mIsFirst decides whether a result or failure is shown on the loading
 * overlay or passes silently. Read state is kept by ForumHelper under the key gameId_fid_tid,
 * written on click and read when a row is drawn.
 */
package com.netease.gameservice.ui.widget;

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
import com.netease.gameservice.model.ForumPost;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The thread list of one forum section (old mobile.php API), one page of a forum tab. Pulling down reloads
 * page 1, pulling up appends the next page up to maxpage; pinned threads (displayorder > 0) are shown
 * apart, in a ForumListViewTopItem header. filt
 * switches between all threads and essence (digest) threads. A row opens the thread and is
 * marked read. initWithFid must be called before anything else.
 */
public class ForumListView extends LinearLayout implements PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener {

    /**
     * Tag for logging each raw response.
     */
    private final static String TAG = "ForumListView";

    private PullToRefreshListView mListView;
    private LoadingWidget mLoadingView;
    private ListViewAdapter mAdapter;

    /**
     * Section id used in both list URLs and given to posts that arrive without one.
     */
    private int mFid;
    /**
     * Read once in initWithFid from app data, 0 when unset; first part of the read-state key.
     */
    private int mGameId;
    /**
     * Chooses the digest list URL over the full list URL in pageUrl.
     */
    private boolean mEssence;
    /**
     * Set by the first getData; refresh and filt use it to choose between an overlay load and a
     * plain reload.
     */
    private boolean mLoaded;
    /**
     * True from getData until a page-1 result is shown; while true, results and failures go to the
     * overlay.
     */
    private boolean mIsFirst;
    /**
     * Once true, LoadThreadTask skips the request and the footer shows the already-all label.
     */
    private boolean mLastPage;
    /**
     * Last page held in mPostList; reset to 1 by each successful refresh.
     */
    private int mPageIndex;
    /**
     * Written by fetchPage on the background thread and read in onPostExecute, which runs after
     * it.
     */
    private int mMaxPage;
    /**
     * Unpinned threads in display order; the adapter keeps its own copy.
     */
    private List<ForumPost> mPostList = new ArrayList<ForumPost>();
    /**
     * Header holding the pinned threads, or null when the last refresh had none.
     */
    private ForumListViewTopItem mTopItem;

    public ForumListView(Context context) {
        super(context);
    }

    public ForumListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before any other call, as it creates mListView, mLoadingView and mAdapter.
     */
    public void initWithFid(int fid) {
        mFid = fid;
        mGameId = AppDataHelper.getInstance(getContext()).getInt("forum_game_id", 0);
        // Inflates with this view as root, so the list and overlay become its children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_forum_mypost_list_view, this);
        mListView = (PullToRefreshListView) view.findViewById(R.id.forum_content_list);
        mLoadingView = (LoadingWidget) view.findViewById(R.id.loading_view);
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Proxy (true, false) labels the pull-down header; proxy (false, true) below labels the
        // pull-up footer.
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
        mListView.setOnRefreshListener(this);
    }

    public ListView getRefreshableView() {
        return mListView.getRefreshableView();
    }

    /** First load (or reload) of page 1 behind the loading overlay. */
    public void getData() {
        // Set before the request, so filt reloads even when this first load fails.
        mLoaded = true;
        mIsFirst = true;
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        // INVISIBLE rather than GONE keeps the list's place in the layout while the overlay covers
        // it.
        mListView.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        new RefreshThreadTask().execute();
    }

    /** Reloads page 1 keeping the list on screen (after a new thread was posted). */
    public void refresh() {
        if (!mLoaded) {
            getData();
            return;
        }
        // The list stays on screen; mIsFirst is left as it is, so a failure here after a shown
        // load is silent.
        new RefreshThreadTask().execute();
    }

    /** true shows essence threads only, false all threads; a list already shown reloads. */
    public void filt(boolean essence) {
        mEssence = essence;
        // Before the first load only the choice is kept, and the next getData uses it.
        if (mLoaded) {
            getData();
        }
    }

    private String pageUrl(int page) {
        String base = mEssence ? ForumUrlHelper.threadDigestListUrl(getContext(), mFid)
                : ForumUrlHelper.threadListUrl(getContext(), mFid);
        // The page number is appended as is, e.g. page 3 gives base + "3", so base must end ready
        // for it.
        return base + page;
    }

    /** Fetches one page; null on a network or JSON failure or a result code other than 200. */
    private List<ForumPost> fetchPage(int page) {
        String response = ForumUrlHelper.doHttpWithCookieAndTry(getContext(), pageUrl(page), null,
                ForumUrlHelper.HTTP_GET);
        if (response == null) {
            return null;
        }
        // Logs the whole response body.
        LogHelper.i(TAG, response);
        List<ForumPost> list = new ArrayList<ForumPost>();
        try {
            JSONObject jObject = new JSONObject(response);
            // A missing result object throws JSONException, caught below, so it also yields null.
            if (jObject.getJSONObject("result").getInt("code") != 200) {
                return null;
            }
            // Without maxpage the requested page counts as the last, e.g. page 1 then sets
            // mLastPage true.
            mMaxPage = jObject.optInt("maxpage", page);
            JSONArray jList = jObject.optJSONArray("threadlist");
            for (int i = 0; jList != null && i < jList.length(); i++) {
                ForumPost post = new ForumPost(jList.getJSONObject(i));
                // Posts with fid 0 take the section's fid, so the detail intent and read-state key
                // carry a real one.
                if (post.fid == 0) {
                    post.fid = mFid;
                }
                list.add(post);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        new RefreshThreadTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Appends the next page unless mLastPage is already set.
        new LoadThreadTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are read through the inner ListView, which counts header rows; headers give no
        // ForumPost and are ignored.
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof ForumPost)) {
            return;
        }
        ForumPost post = (ForumPost) item;
        Intent intent = new Intent();
        intent.putExtra("tid", post.tid);
        intent.putExtra("fid", post.fid);
        // The key "anoymous" is sent as spelled; true when the thread has no author.
        intent.putExtra("anoymous", post.author == null || post.author.length() == 0);
        intent.setClass(getContext(), ForumThreadDetailActivity.class);
        getContext().startActivity(intent);

        // Marks the thread read, then redraws so its title turns gray.
        ForumHelper.insertPostState(getContext(), mGameId + "_" + post.fid + "_" + post.tid);
        mAdapter.notifyDataSetChanged();
    }

    private class RefreshThreadTask extends AsyncTask<Void, Void, List<ForumPost>> {

        @Override
        protected List<ForumPost> doInBackground(Void... params) {
            return fetchPage(1);
        }

        @Override
        protected void onPostExecute(List<ForumPost> result) {
            // On null, mPostList, the header and page state keep their old values.
            if (result != null) {
                mPageIndex = 1;
                // E.g. maxpage 5 leaves mLastPage false so pull-up continues; maxpage 1 sets it
                // true.
                mLastPage = mPageIndex >= mMaxPage;
                List<ForumPost> topList = new ArrayList<ForumPost>();
                // Page 1 splits into pinned threads for the header and the rest for the list.
                mPostList.clear();
                for (ForumPost post : result) {
                    if (post.displayorder > 0) {
                        topList.add(post);
                    } else {
                        mPostList.add(post);
                    }
                }
                // the pinned threads get a new header each time
                if (mTopItem != null) {
                    // The old header is removed first, or headers would stack on every refresh.
                    getRefreshableView().removeHeaderView(mTopItem);
                    mTopItem = null;
                }
                if (topList.size() > 0) {
                    mTopItem = new ForumListViewTopItem(getContext());
                    mTopItem.init(topList);
                    getRefreshableView().addHeaderView(mTopItem);
                }
                mAdapter.setListData(mPostList);
                // A later refresh that returns nothing leaves the overlay alone and only empties
                // the list.
                if (mIsFirst || result.size() > 0) {
                    mLoadingView.hideLoadingImage();
                    // The no-data hint shows only when page 1 has neither pinned nor normal
                    // threads.
                    if (mPostList.size() == 0 && topList.size() == 0) {
                        mLoadingView.showStateImage();
                        mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                        mLoadingView.setText(getResources().getString(R.string.forum_no_post_hint));
                    } else {
                        mLoadingView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }
                    // After this, failures on refresh or pull-down show nothing.
                    mIsFirst = false;
                }
            } else if (mIsFirst) {
                mLoadingView.hideLoadingImage();
                mLoadingView.showStateImage();
                mLoadingView.setStateImageResource(R.drawable.loading_fail);
                mLoadingView.setText(getResources().getString(R.string.loading_fail));
                // a touch on the failure view retries
                mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // The listener is dropped first so touches during the reload start no
                            // further loads; every event is consumed.
                            mLoadingView.setOnTouchListener(null);
                            getData();
                        }
                        return true;
                    }
                });
            }
            // Closes the pull header on success and failure alike.
            mListView.onRefreshComplete();
        }
    }

    private class LoadThreadTask extends AsyncTask<Void, Void, List<ForumPost>> {

        @Override
        protected List<ForumPost> doInBackground(Void... params) {
            // On the last page no request is made, so onPostExecute only shows the already-all
            // footer.
            return mLastPage ? null : fetchPage(mPageIndex + 1);
        }

        @Override
        protected void onPostExecute(List<ForumPost> result) {
            if (result != null) {
                // The index moves only on success, so a failed page is asked for again on the next
                // pull-up.
                mPageIndex++;
                mLastPage = mPageIndex >= mMaxPage;
                for (ForumPost post : result) {
                    // Pinned threads are never appended here; only page 1 fills the header.
                    if (post.displayorder <= 0) {
                        mPostList.add(post);
                    }
                }
                mAdapter.setListData(mPostList);
            }
            // True either from an earlier page or from the page just added.
            if (mLastPage) {
                // the footer shows "already all" for a second before closing
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.already_all));
                // onPostExecute runs on the main thread, so this Handler posts the delayed close
                // there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            } else {
                mListView.onRefreshComplete();
            }
        }
    }

    class ListViewAdapter extends BaseAdapter {

        private List<ForumPost> mList = new ArrayList<ForumPost>();

        /**
         * Copies the given list, so later edits to mPostList show only after the next setListData.
         */
        public void setListData(List<ForumPost> data) {
            mList.clear();
            mList.addAll(data);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates the layout and caches its views in a ViewHolder tag; a reused row
            // reads the tag back.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_post_item, parent, false);
                holder = new ViewHolder();
                holder.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_avatar);
                holder.authorTv = (TextView) convertView.findViewById(R.id.tv_post_author);
                holder.timeTv = (TextView) convertView.findViewById(R.id.tv_post_time);
                holder.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                holder.comNumTv = (TextView) convertView.findViewById(R.id.tv_forum_comment_num);
                holder.readNumTv = (TextView) convertView.findViewById(R.id.tv_forum_read_num);
                holder.waterMarkIv = (ImageView) convertView.findViewById(R.id.iv_post_watermark);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ForumPost post = mList.get(position);

            // The avatar is loaded only for a valid URL and a named author; every other row gets
            // the default, so a reused row never keeps an old image.
            if (Commons.verifyURL(post.avatar_uc) && post.author != null && post.author.length() > 0) {
                ForumHelper.setImageWithUrl(getContext(), holder.avatarIv, post.avatar_uc, R.drawable.noavatar_middle);
            } else {
                holder.avatarIv.setImageResource(R.drawable.noavatar_middle);
            }
            // An empty author, or one equal to the forum_anonymous1 string, is shown as the
            // forum_anonymous string.
            if (post.author == null || post.author.length() == 0
                    || post.author.equals(getResources().getString(R.string.forum_anonymous1))) {
                holder.authorTv.setText(getResources().getString(R.string.forum_anonymous));
            } else {
                holder.authorTv.setText(post.author);
            }
            holder.timeTv.setText(Commons.convertTime(post.lastpost));
            // The subject is rendered as HTML.
            holder.subjectTv.setText(Html.fromHtml(post.subject));
            holder.comNumTv.setText(Commons.convertCount(post.replies));
            holder.readNumTv.setText(Commons.convertCount(post.views));

            // read threads have a gray title
            boolean read = ForumHelper.queryPostState(getContext(), mGameId + "_" + post.fid + "_" + post.tid);
            holder.subjectTv.setTextColor(getResources().getColor(
                    read ? R.color.forum_gray_text_color : R.color.forum_text_color));
            int digest = 0;
            try {
                // digest arrives as text; null or non-numeric input throws NumberFormatException
                // and leaves 0, e.g. "2" shows the watermark, "" hides it.
                digest = Integer.parseInt(post.digest);
            } catch (NumberFormatException e) {
            }
            // INVISIBLE keeps the watermark's space so row layouts match.
            holder.waterMarkIv.setVisibility(digest > 0 ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

        /**
         * Cached view lookups for one row, stored as the row's tag.
         */
        class ViewHolder {
            ImageView avatarIv;
            TextView authorTv;
            TextView timeTv;
            TextView subjectTv;
            TextView comNumTv;
            TextView readNumTv;
            ImageView waterMarkIv;
        }
    }
}
