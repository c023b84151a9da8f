/*
 * Drives one section's thread list through two AsyncTasks: RefreshThreadTask fetches page 1 and
 * replaces mPostList, LoadThreadTask fetches page mPageIndex + 1 and appends it. fetchPage runs on
 * the background thread, reads threads from the Variables object and fills in fid and avatar; each
 * onPostExecute runs on the main thread, sets mPageIndex and mLastPage, gives mPostList to the
 * adapter and closes the pull header or footer. The last page is found by a page shorter than
 * THREADS_PER_PAGE. mIsFirst decides whether results and failures show on the loading overlay.
 * Read state is kept by ForumHelper under the key gameId_fid_tid.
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
import com.netease.gameservice.model.ForumPostX32;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The thread list of one forum section (X3.2 API), one page of a forum tab. Pulling down reloads
 * page 1, pulling up appends the next page; pinned threads (displayorder > 0) come first. filt
 * switches between all threads and essence (digest) threads. A row opens the thread and is
 * marked read. initWithFid must be called before anything else.
 */
public class ForumListViewX32 extends LinearLayout implements PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener {

    /**
     * Tag for logging each raw response.
     */
    private final static String TAG = "ForumListViewX32";

    private PullToRefreshListView mListView;
    private LoadingWidget mLoadingView;
    private ListViewAdapter mAdapter;

    /**
     * Section id used in both list URLs and written into every fetched post.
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
     * Every shown thread in display order, pinned ones included; the adapter keeps its own copy.
     */
    private List<ForumPostX32> mPostList = new ArrayList<ForumPostX32>();

    public ForumListViewX32(Context context) {
        super(context);
    }

    public ForumListViewX32(Context context, AttributeSet attrs) {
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
        // INVISIBLE keeps the list's place in the layout while the overlay covers it.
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
        String base = mEssence ? ForumUrlHelperX32.threadDigestListUrl(getContext(), mFid)
                : ForumUrlHelperX32.threadListUrl(getContext(), mFid);
        // The page number is appended as is, e.g. page 2 gives base + "2".
        return base + page;
    }

    /** Fetches one page; null on a network or JSON failure. */
    private List<ForumPostX32> fetchPage(int page) {
        String response = ForumUrlHelperX32.doHttpWithCookieAndTry(getContext(), pageUrl(page), null, 0);
        if (response == null) {
            return null;
        }
        // Logs the whole response body.
        LogHelper.i(TAG, response);
        List<ForumPostX32> list = new ArrayList<ForumPostX32>();
        try {
            // A response without a Variables object throws JSONException and yields null; a
            // missing thread list gives an empty page.
            JSONObject jVariables = new JSONObject(response).getJSONObject("Variables");
            JSONArray jList = jVariables.optJSONArray("forum_threadlist");
            for (int i = 0; jList != null && i < jList.length(); i++) {
                ForumPostX32 post = new ForumPostX32(jList.getJSONObject(i));
                // The section's fid overwrites whatever the server sent, so intents and read keys
                // use it.
                post.fid = mFid;
                // Avatar URLs are built from authorid, as the rows load them from post.avatar.
                post.avatar = ForumUrlHelperX32.makeAvatarUrl(getContext(), post.authorid);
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
        // Positions are read through the inner ListView, which counts header rows; anything that
        // is not a ForumPostX32 is ignored.
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof ForumPostX32)) {
            return;
        }
        ForumPostX32 post = (ForumPostX32) item;
        Intent intent = new Intent();
        intent.putExtra("tid", post.tid);
        intent.putExtra("fid", post.fid);
        // The key "anoymous" is sent as spelled; true when the thread has no author.
        intent.putExtra("anoymous", post.author == null || post.author.length() == 0);
        intent.setClass(getContext(), ForumThreadDetailActivityX32.class);
        getContext().startActivity(intent);

        // Marks the thread read, then redraws so its title turns gray.
        ForumHelper.insertPostState(getContext(), mGameId + "_" + post.fid + "_" + post.tid);
        mAdapter.notifyDataSetChanged();
    }

    private class RefreshThreadTask extends AsyncTask<Void, Void, List<ForumPostX32>> {

        @Override
        protected List<ForumPostX32> doInBackground(Void... params) {
            return fetchPage(1);
        }

        @Override
        protected void onPostExecute(List<ForumPostX32> result) {
            // On null, mPostList and page state keep their old values.
            if (result != null) {
                mPageIndex = 1;
                // A full page keeps pull-up going: exactly THREADS_PER_PAGE threads leaves this
                // false, and if the next page then comes back empty, 0 < THREADS_PER_PAGE sets it
                // true.
                mLastPage = result.size() < ForumUrlHelperX32.THREADS_PER_PAGE;
                // pinned threads first, each group in server order
                mPostList.clear();
                for (ForumPostX32 post : result) {
                    if (post.displayorder > 0) {
                        mPostList.add(post);
                    }
                }
                for (ForumPostX32 post : result) {
                    if (post.displayorder <= 0) {
                        mPostList.add(post);
                    }
                }
                mAdapter.setListData(mPostList);
                // A later refresh that returns nothing leaves the overlay alone and only empties
                // the list.
                if (mIsFirst || result.size() > 0) {
                    mLoadingView.hideLoadingImage();
                    if (mPostList.size() == 0) {
                        mLoadingView.showStateImage();
                        mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                        mLoadingView.setText(getResources().getString(R.string.forum_no_post_hint));
                    } else {
                        mLoadingView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }
                    mIsFirst = false;
                }
            } else if (mIsFirst) {
                // Only a failing overlay load shows the failure view; later failures just close
                // the pull header below.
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

    private class LoadThreadTask extends AsyncTask<Void, Void, List<ForumPostX32>> {

        @Override
        protected List<ForumPostX32> doInBackground(Void... params) {
            // On the last page no request is made, so onPostExecute only shows the already-all
            // footer.
            return mLastPage ? null : fetchPage(mPageIndex + 1);
        }

        @Override
        protected void onPostExecute(List<ForumPostX32> result) {
            if (result != null) {
                // The index moves only on success, so a failed page is asked for again on the next
                // pull-up.
                mPageIndex++;
                mLastPage = result.size() < ForumUrlHelperX32.THREADS_PER_PAGE;
                // Appended in server order, pinned threads included, after everything already
                // shown.
                mPostList.addAll(result);
                mAdapter.setListData(mPostList);
            }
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

        private List<ForumPostX32> mList = new ArrayList<ForumPostX32>();

        /**
         * Copies the given list, so later edits to mPostList show only after the next setListData.
         */
        public void setListData(List<ForumPostX32> data) {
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
            ForumPostX32 post = mList.get(position);

            // The avatar is loaded only for a valid URL and a named author; every other row gets
            // the default, so a reused row never keeps an old image.
            if (Commons.verifyURL(post.avatar) && post.author != null && post.author.length() > 0) {
                ForumHelper.setImageWithUrl(getContext(), holder.avatarIv, post.avatar, R.drawable.noavatar_middle);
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
            // Any digest above 0 shows the watermark; INVISIBLE keeps its space so row layouts
            // match.
            holder.waterMarkIv.setVisibility(post.digest > 0 ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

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
