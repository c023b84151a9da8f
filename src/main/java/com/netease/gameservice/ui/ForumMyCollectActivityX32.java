/*
 * An activity that fetches a paged list of collected forum threads over HTTP with cookies, parses
 * each JSON entry into a ForumCollectItemX32 and shows them in a pull-to-refresh list, opening
 * ForumArticleDetailActivityX32 on tap. Pulling down runs RefreshThreadTask, which reloads page 1
 * and replaces mPostList, and pulling up runs LoadFavTask, which appends the next page. Both tasks
 * fill the shared mPostList in doInBackground and then hand a copy to PostsAdapter on the UI
 * thread. mPageIndex, mMaxPage, mMaxId and mPreMaxId track paging and whether a refresh brought
 * anything new. The first load, started from onCreate, also switches the LoadingWidget between its
 * loading, empty and failure states.
 */
package com.netease.gameservice.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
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
import com.netease.gameservice.model.ForumCollectItemX32;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener2 so the header pull and the footer pull of the list reach two
 * separate callbacks.
 */
public class ForumMyCollectActivityX32 extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private PullToRefreshListView mListView;
    private PostsAdapter mAdapter;
    /**
     * Master list written by the background tasks; PostsAdapter keeps its own copy, so changes
     * here reach the screen only through setListData.
     */
    private List<ForumCollectItemX32> mPostList;
    /**
     * Number of the last page appended, counted from 1; reset to 1 after every successful refresh
     * and raised by one after each successful load-more.
     */
    private int mPageIndex;
    /**
     * Page count computed from the server's count and perpage; it stays Integer.MAX_VALUE until
     * the first response, so load-more is not blocked before the real count is known.
     */
    private int mMaxPage;
    private static final String TAG = "ForumMyCollectActivityX32";
    /**
     * True only while the load started by getFav is pending; it lets that load, and not later pull
     * refreshes, switch the LoadingWidget.
     */
    private boolean mIsFirst;
    private LoadingWidget mLoadingView;
    private LinearLayout mContentLayout;
    /**
     * Largest thread id in the last refreshed page; Integer.MIN_VALUE after a successful refresh
     * that returned no items.
     */
    private int mMaxId;
    /**
     * The mMaxId value from the last refresh that changed it; equality with mMaxId means a refresh
     * found nothing newer.
     */
    private int mPreMaxId;
    private ImageLoader mImageLoader;
    private int mDeleteIndex;
    private Dialog mProgressDialog;

    /**
     * initView must run before initData, which attaches the adapter to mListView, and getFav comes
     * last because it uses the loading widget and the list that both of them set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_my_collect_layout);
        LinearLayout backButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        backButton.setOnClickListener(this);
        TextView titleTv = (TextView) findViewById(R.id.titlebar_title);
        titleTv.setText(getResources().getString(R.string.my_collect));
        initView();
        initData();
        getFav();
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
        RequestQueue volleyQueue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(volleyQueue, ImageLruCache.getInstance(this));
        mAdapter = new PostsAdapter();
        mListView.setAdapter(mAdapter);
        mPostList = new ArrayList<ForumCollectItemX32>();
        mPageIndex = 1;
        mMaxPage = Integer.MAX_VALUE;

    }

    private void initView() {
        mListView = (PullToRefreshListView) findViewById(R.id.lv_forum_my_collect_list);
        mListView.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.news_item_divider_color)));
        mListView.getRefreshableView().setDividerHeight(1);
        initPullToRefresh();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is taken by the pull-to-refresh header row, so the item index is one
                // less; the range check drops the header and any footer position.
                int realnum = position - 1;
                if (realnum >= 0 && realnum < mPostList.size()) {
                    String author = mPostList.get(realnum).author;
                    boolean anoymous = false;
                    // A missing or empty author marks the thread as anonymous for the detail
                    // screen, matching how the adapter shows such rows.
                    if (author == null || author.length() == 0) {
                        anoymous = true;
                    }
                    Intent intent = new Intent();
                    // The thread id arrives as a string; a non-numeric id makes parseInt throw
                    // NumberFormatException here.
                    intent.putExtra("tid", Integer.parseInt(mPostList.get(realnum).id));
                    intent.putExtra("anoymous", anoymous);
                    intent.setClass(ForumMyCollectActivityX32.this, ForumArticleDetailActivityX32.class);
                    startActivity(intent);
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_collect_content);
    }


    private void onLongClick() {
        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
        dialog.setData("操作", "删除该收藏？", "取消", "确定");
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mProgressDialog = DialogWithProgressbar.createLoadingDialog(ForumMyCollectActivityX32.this, getString(R.string.forum_collect_delete));
                mProgressDialog.show();
                new DeleteTask().execute();
            }
        });
        dialog.show();
    }


    private void initPullToRefresh() {
        // BOTH enables the header pull, which reaches onPullDownToRefresh, and the footer pull,
        // which reaches onPullUpToRefresh.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        // The (true, false) proxy addresses only the header's labels and the (false, true) proxy
        // only the footer's, so refresh and load-more show different texts.
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
    }


    /**
     * Puts the screen into its loading state and starts a page-1 fetch. It is also the retry
     * action after a failed first load, and setting mIsFirst makes that fetch update the
     * LoadingWidget.
     */
    private void getFav() {
        mIsFirst = true;
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mContentLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        new RefreshThreadTask().execute();

    }

    /**
     * Runs on the RefreshThreadTask worker thread. It returns false when the request yields null
     * or the JSON lacks Variables, perpage, count or list, and true otherwise.
     */
    private boolean getFavlist() {
        boolean ret = true;
        String url = ForumUrlHelperX32.myCollectUrl(this, 1);
        String data = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);
        if (data != null) {
            LogHelper.i(TAG, data);
            try {
                JSONObject json = new JSONObject(data);
                JSONObject variables = json.getJSONObject("Variables");
                int perpage = variables.getInt("perpage");
                int count = variables.getInt("count");
                // Integer division plus one: a count of 25 with perpage 10 gives 2 + 1 = 3 pages.
                // A perpage of 0 throws ArithmeticException, which the JSONException handler does
                // not catch.
                mMaxPage = count / perpage + 1;
                JSONArray threadlist = variables.getJSONArray("list");
                // The list is cleared only after the header fields have parsed, so a malformed
                // response leaves the old items in place; a failure inside the loop leaves a
                // partly filled list.
                mPostList.clear();
                // Starting from Integer.MIN_VALUE lets the first id win the comparison, and
                // MIN_VALUE remains when the page is empty.
                mMaxId = Integer.MIN_VALUE;
                for (int i = 0; i < threadlist.length(); i++) {
                    JSONObject threadjson = threadlist.getJSONObject(i);
                    ForumCollectItemX32 post = new ForumCollectItemX32(threadjson);
                    // authorid must be numeric; otherwise parseInt throws NumberFormatException,
                    // which is not caught here.
                    post.avatarurl = ForumUrlHelperX32.makeAvatarUrl(this, Integer.parseInt(post.authorid));
                    mPostList.add(post);
                    int id = Integer.parseInt(post.id);
                    if (id > mMaxId) {
                        mMaxId = id;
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

    class DeleteTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            mProgressDialog.cancel();
            if (result != null && result) {
                mPostList.remove(mDeleteIndex - 1);
                LogHelper.i(TAG, "delete " + mDeleteIndex);
                mDeleteIndex = -1;
                mAdapter.setListData(mPostList);
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            String template = ForumHelper.getHost(ForumMyCollectActivityX32.this) + "/home.php?mod=spacecp&ac=favorite&op=delete&type=all&inajax=1&favid=%s";
            String url = String.format(template, mPostList.get(mDeleteIndex - 1).favid);
            String data = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMyCollectActivityX32.this, url, null, 1);
            if (data != null) {
                LogHelper.i(TAG, data);
                try {
                    JSONObject json = new JSONObject(data);
                    JSONObject messageObj = json.getJSONObject("result");
                    int code = messageObj.getInt("code");
                    String message = messageObj.getString("message");
                    if (200 == code && message.equals("favorite_remove_thread_succeed")) {
                        return true;
                    }
                } catch (JSONException e) {
                    return false;
                }

            }
            return false;
        }


    }

    /**
     * Task for pull-down and for the first load: fetches page 1 off the UI thread and applies the
     * result on it.
     */
    private class RefreshThreadTask extends AsyncTask<Void, Void, Boolean> {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onPostExecute(Boolean result) {
            // 提示结果
            if (result != null && result) {
                // A successful refresh replaces the list with page 1, so paging starts over from
                // there.
                mPageIndex = 1;
                mAdapter.setListData(mPostList);
                if (mIsFirst) {
                    mLoadingView.hideLoadingImage();
                    // With nothing collected, the widget stays visible with the empty-state image
                    // and hint instead of the list.
                    if (mPostList.size() == 0) {
                        mLoadingView.showStateImage();
                        mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                        mLoadingView.setText(getResources().getString(R.string.collect_empty_hint));
                    } else {
                        mLoadingView.setVisibility(View.GONE);
                        mContentLayout.setVisibility(View.VISIBLE);
                    }
                    mIsFirst = false;
                }
            } else {
                // Only the first load shows the failure state; a failed pull refresh keeps the
                // current list as it is.
                if (mIsFirst) {
                    //网络请求失败
                    mLoadingView.hideLoadingImage();
                    mLoadingView.showStateImage();
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.setText(getResources().getString(R.string.loading_fail));
                    // A touch on the failure screen retries through getFav. Acting on ACTION_DOWN
                    // only gives one fetch per touch, and returning true consumes the whole
                    // gesture.
                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();
                            switch (action) {
                                case MotionEvent.ACTION_DOWN:
                                    getFav();
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                }
            }

            // An unchanged mMaxId means no newer thread came back, which is also the case when
            // both values are still 0 after a failed first load. The header then shows the
            // already-newest text for one second before closing.
            if (mMaxId == mPreMaxId) {
                mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.already_newest));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            } else {
                // Remembering the new maximum makes the next refresh compare against it.
                mPreMaxId = mMaxId;
                mListView.onRefreshComplete();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Restores the header label that an earlier already-newest result may have replaced.
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
            return getFavlist();
        }
    }


    /**
     * Pull-up task that appends the next page and updates the paging state on the UI thread.
     */
    private class LoadFavTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            // At the last page nothing was fetched, so the footer shows the all-loaded text for
            // one second before closing.
            if (mMaxPage == mPageIndex) {
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.already_all));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            } else {
                // The proxy without arguments sets the label on both header and footer, undoing
                // the all-loaded text once more pages exist.
                mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.loading));
                if (result != null && result) {
                    // mPageIndex advances only when the page parsed, so a failed load-more asks
                    // for the same page next time.
                    mPageIndex++;
                    mAdapter.setListData(mPostList);
                }
                mListView.onRefreshComplete();
                super.onPostExecute(result);
            }
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return loadMoreFav();
        }
    }

    /**
     * Requests page mPageIndex + 1 and appends its entries to mPostList. It returns false without
     * a request once the last page is reached, and also on a null or malformed response. mMaxPage
     * is recomputed from each response, so it follows changes in the server's count. Unlike
     * getFavlist, it leaves mMaxId alone, so only refreshes feed the already-newest check.
     */
    private boolean loadMoreFav() {
        boolean ret = false;
        if (mMaxPage == mPageIndex) {
        } else {
            String url = ForumUrlHelperX32.myCollectUrl(this, mPageIndex + 1);
            String data = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);
            if (data != null) {
                try {
                    JSONObject json = new JSONObject(data);
                    JSONObject variables = json.getJSONObject("Variables");
                    int perpage = variables.getInt("perpage");
                    int count = variables.getInt("count");
                    mMaxPage = count / perpage + 1;
                    JSONArray threadlist = variables.getJSONArray("list");
                    for (int i = 0; i < threadlist.length(); i++) {
                        JSONObject threadjson = threadlist.getJSONObject(i);
                        ForumCollectItemX32 post = new ForumCollectItemX32(threadjson);
                        post.avatarurl = ForumUrlHelperX32.makeAvatarUrl(this, Integer.parseInt(post.authorid));

                        mPostList.add(post);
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
        // Each pull starts a new task, and the list stays in its refreshing state until
        // onPostExecute calls onRefreshComplete.
        new RefreshThreadTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadFavTask().execute();
    }


    /**
     * Turns a Unix time in seconds into text in the device's local time. Multiplying by 1000 gives
     * the milliseconds that Date expects, so 60 becomes 60000. A null or non-numeric value throws
     * NumberFormatException.
     */
    private String convetTimeStamp(String stampString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dates = sdf.format(new Date(Long.parseLong(stampString) * 1000));
        return dates;
    }

    /**
     * Renders its own copy of the items, which changes only through setListData on the UI thread.
     */
    class PostsAdapter extends BaseAdapter {
        private List<ForumCollectItemX32> mList;

        public PostsAdapter() {
            mList = new ArrayList<ForumCollectItemX32>();
        }

        /**
         * Copies the given items instead of keeping the reference, so later edits to mPostList by
         * a worker thread do not change what the ListView sees until the next call.
         */
        public void setListData(List<ForumCollectItemX32> object) {
            mList.clear();
            for (ForumCollectItemX32 item : object) {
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
            // Every row reports id 0; the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHodler = null;

            // Recycled rows reuse the ViewHolder stored in the tag, which avoids calling
            // findViewById on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(ForumMyCollectActivityX32.this).inflate(R.layout.forum_collect_item, parent, false);
                viewHodler = new ViewHolder();
                viewHodler.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_avatar);
                viewHodler.authorTv = (TextView) convertView.findViewById(R.id.tv_post_author);
                viewHodler.timeTv = (TextView) convertView.findViewById(R.id.tv_post_time);
                viewHodler.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                convertView.setTag(viewHodler);
            } else {
                viewHodler = (ViewHolder) convertView.getTag();
            }

            ForumCollectItemX32 post = mList.get(position);

            viewHodler.authorTv.setText(post.author);

            // Rows with an author load the avatar from its URL when Tools.verifyURL accepts it.
            // Anonymous rows get the default avatar and the anonymous label.
            if (post.author != null && post.author.length() > 0) {
                viewHodler.authorTv.setText(post.author);

                if (Tools.verifyURL(post.avatarurl) && post.author != null && post.author.length() > 0) {
                    // The same default image serves as the placeholder while loading and as the
                    // fallback on error.
                    ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHodler.avatarIv, R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                    mImageLoader.get(post.avatarurl, listener);
                } else {
                    viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
                }
            } else {
                viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
                viewHodler.authorTv.setText(getResources().getString(R.string.forum_anonymous));
            }

            viewHodler.timeTv.setText(Tools.convertTime(convetTimeStamp(post.dateline)));
            // Html.fromHtml renders markup and entities in the title as styled text.
            viewHodler.subjectTv.setText(Html.fromHtml(post.title));

            return convertView;
        }

        class ViewHolder {
            public ImageView avatarIv;
            public TextView authorTv;
            public TextView timeTv;
            public TextView subjectTv;
        }
    }
}
