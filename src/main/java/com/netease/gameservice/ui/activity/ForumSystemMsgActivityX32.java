/*
 * Shows the forum's system messages in a pull-to-refresh list, with a LoadingWidget covering the
 * content until the first load finishes. onCreate builds the views, then getFav starts a
 * RefreshTask that fetches page 1 on a background thread through getPmlist; pulling down repeats
 * that, and pulling up runs LoadMoreTask, which appends the next page through loadMoreFav. The
 * background methods fill the shared mPostList and update mMaxPage and mMaxId, and each task's
 * onPostExecute then copies the list into the adapter and finishes the pull gesture on the main
 * thread. mIsFirst makes only the initial load, or a retry from the failure screen, drive the
 * LoadingWidget states.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumMessageItemX32;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumSystemMsgActivityX32 extends BaseActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = "ForumSystemMsgActivityX32";

    private LoadingWidget mLoadingView;
    private LinearLayout mContentLayout;
    private PullToRefreshListView mListView;

    private PostsAdapter mAdapter;
    private List<ForumMessageItemX32> mPostList;
    /**
     * Last page merged into mPostList: reset to 1 after each successful refresh and raised by one
     * after each successful load-more.
     */
    private int mPageIndex;
    /**
     * Recomputed from every response as count / perpage + 1, so count 25 and perpage 10 give 3.
     */
    private int mMaxPage;
    /**
     * True from getFav until the next RefreshTask result; while true, that result switches the
     * LoadingWidget to the list, the no-data state or the failure state.
     */
    private boolean mIsFirst;

    /**
     * Highest id seen at the end of the previous refresh; RefreshTask compares it with mMaxId to
     * tell whether anything newer arrived.
     */
    private int mPreMaxId;
    /**
     * Highest numeric message id found on page 1 so far; it only ever grows.
     */
    private int mMaxId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forum_system_msg_layout);

        LinearLayout llayout_back_btn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        llayout_back_btn.setOnClickListener(this);
        TextView tv_title = (TextView) findViewById(R.id.titlebar_title);
        tv_title.setText(getResources().getString(R.string.forum_system_messages));

        // Order matters: initData sets the adapter on mListView, which initView must have found
        // first, and getFav uses mLoadingView and mContentLayout.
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

            default:
                break;
        }
    }

    private void initData() {
        mAdapter = new PostsAdapter();
        mListView.setAdapter(mAdapter);

        mPostList = new ArrayList<ForumMessageItemX32>();
        mPageIndex = 1;
        // Starts at MAX_VALUE so the mMaxPage != mPageIndex check in loadMoreFav passes until a
        // response reports the real page count.
        mMaxPage = Integer.MAX_VALUE;
    }

    private void initView() {
        mListView = (PullToRefreshListView) findViewById(R.id.lv_forum_system_msg_list);
        mListView.getRefreshableView().setDivider(
                new ColorDrawable(getResources().getColor(R.color.news_item_divider_color)));
        mListView.getRefreshableView().setDividerHeight(1);
        initPullToRefresh();

        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_system_msg_content);
    }

    private void initPullToRefresh() {
        // BOTH lets a pull-down call onPullDownToRefresh and a pull-up call onPullUpToRefresh; the
        // (true, false) proxy below sets the header labels and (false, true) the footer labels.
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

    /**
     * Puts the LoadingWidget back in its loading state and hides the list before refetching; the
     * failure screen's touch listener calls it again as a retry.
     */
    private void getFav() {
        mIsFirst = true;

        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mContentLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        new RefreshTask().execute();
    }

    /**
     * Runs on the RefreshTask worker thread and always requests page 1. It returns false when the
     * request yields null or the JSON lacks the expected fields, leaving mPostList as it was.
     */
    private boolean getPmlist() {
        boolean isSuccess = true;
        final String myPostUrl = ForumUrlHelperX32.systemMsgUrl(this, 1);

        final String json = ForumUrlHelperX32.doHttpWithCookieAndTry(this, myPostUrl, null, 0);
        if (json != null) {
            LogHelper.i(TAG, json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONObject variableObject = jsonObject.getJSONObject("Variables");
                int count = variableObject.getInt("count");
                int perpage = variableObject.getInt("perpage");
                if (perpage != 0) {
                    // Guarded so a perpage of 0 keeps the previous mMaxPage instead of dividing by
                    // zero.
                    mMaxPage = count / perpage + 1;
                }
                JSONArray listJA = variableObject.getJSONArray("list");
                if (listJA.length() > 0) {
                    // The list is cleared only when the new page has items, so an empty response
                    // keeps the messages already shown.
                    mPostList.clear();
                }
                for (int i = 0; i < listJA.length(); i++) {
                    ForumMessageItemX32 post = new ForumMessageItemX32(listJA.getJSONObject(i));
                    mPostList.add(post);

                    // Ids that are not integers are still listed but skipped when tracking mMaxId.
                    try {
                        int t = Integer.parseInt(post.id);
                        if (mMaxId < t) {
                            mMaxId = t;
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                isSuccess = false;
            }
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Fetches page mPageIndex + 1 and appends its items to mPostList; mPageIndex itself is
     * advanced later by LoadMoreTask on the main thread. Returns false without a request once
     * mPageIndex has reached mMaxPage.
     */
    private boolean loadMoreFav() {
        boolean isSuccess = false;
        if (mMaxPage != mPageIndex) {
            String loadMoreUrl = ForumUrlHelperX32.systemMsgUrl(this, mPageIndex + 1);

            final String json = ForumUrlHelperX32.doHttpWithCookieAndTry(this, loadMoreUrl, null,
                    0);
            if (json != null) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject variableObject = jsonObject.getJSONObject("Variables");
                    int count = variableObject.getInt("count");
                    int perpage = variableObject.getInt("perpage");
                    if (perpage != 0) {
                        mMaxPage = count / perpage + 1;
                    }
                    JSONArray listJA = variableObject.getJSONArray("list");
                    for (int i = 0; i < listJA.length(); i++) {
                        ForumMessageItemX32 post = new ForumMessageItemX32(listJA.getJSONObject(i));
                        mPostList.add(post);
                    }
                    isSuccess = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Restores the header label, since an earlier refresh may have left it showing the
            // already-newest text.
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                    getResources().getString(R.string.refreshing));
            return getPmlist();
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {
                // mPostList now holds only page 1, so the next load-more requests page 2.
                mPageIndex = 1;

                // With an empty result the adapter keeps its previous rows.
                if (mPostList.size() != 0) {
                    mAdapter.setListData(mPostList);
                }

                if (mIsFirst) {
                    mLoadingView.hideLoadingImage();
                    if (mPostList.size() == 0) {
                        mLoadingView.showStateImage();
                        mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                        mLoadingView.setText(getResources().getString(
                                R.string.forum_no_system_message));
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
                    // Any ACTION_DOWN on the failure screen calls getFav, which sets mIsFirst
                    // again; returning true consumes every touch event.
                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    getFav();
                                    break;
                            }
                            return true;
                        }
                    });
                }
            }

            // An unchanged highest id means nothing newer arrived: the header shows the
            // already-newest text and onRefreshComplete is delayed 1000 ms so that text stays
            // visible. Otherwise the new maximum is stored for the next comparison.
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
    }

    private class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadMoreFav();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // When the last page is already loaded, the footer shows the all-loaded text and
            // completion is delayed 1000 ms so the user can read it.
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
                // Resets the refreshing label to the loading text, which an earlier all-loaded
                // state may have replaced.
                mListView.getLoadingLayoutProxy().setRefreshingLabel(
                        getResources().getString(R.string.loading));

                if (result != null && result) {
                    // The page index moves only on success, so a failed load-more asks for the
                    // same page next time.
                    mPageIndex++;
                    mAdapter.setListData(mPostList);
                }

                mListView.onRefreshComplete();

                super.onPostExecute(result);
            }
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        new RefreshTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadMoreTask().execute();
    }

    /**
     * Holds its own list, filled by copying entries in setListData, so the rows change only when a
     * task's onPostExecute hands over mPostList on the main thread.
     */
    class PostsAdapter extends BaseAdapter {
        private List<ForumMessageItemX32> mList;

        public PostsAdapter() {
            mList = new ArrayList<ForumMessageItemX32>();
        }

        public void setListData(List<ForumMessageItemX32> list) {
            mList.clear();
            for (ForumMessageItemX32 temp : list) {
                mList.add(temp);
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodler hodler;

            // A new row is inflated only when there is no recycled view; the holder stored as its
            // tag saves repeated findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(ForumSystemMsgActivityX32.this).inflate(
                        R.layout.forum_message_item, parent, false);
                hodler = new ViewHodler();

                hodler.contenTv = (TextView) convertView.findViewById(R.id.tv_msg_content);

                convertView.setTag(hodler);
            } else {
                hodler = (ViewHodler) convertView.getTag();
            }

            ForumMessageItemX32 post = mList.get(position);
            // The message note is rendered as HTML after addLine has replaced its first <ins>
            // marker with a blank line.
            hodler.contenTv.setText(Html.fromHtml(addLine(post.note)));
            return convertView;
        }

        class ViewHodler {
            public TextView contenTv;
            public TextView timeTv;
        }
    }

    /**
     * Splits on "<ins>" and, when at least one marker is found, joins the first two pieces with
     * two <br> tags: "a<ins>b" gives "a<br><br>b", while "a<ins>b<ins>c" also gives "a<br><br>b",
     * because pieces after the second are not appended.
     */
    private static String addLine(String str) {
        String[] strs = str.split("<ins>");
        if (strs != null && strs.length > 1) {
            StringBuilder builder = new StringBuilder();
            builder.append(strs[0]).append("<br><br>").append(strs[1]);
            str = builder.toString();
        }
        return str;
    }

    @SuppressWarnings("unused")
    private static String filterHtml(String content) {
        content = addLine(content);
        Pattern pattern = Pattern.compile("<([^>]*)>");
        Matcher matcher = pattern.matcher(content);
        StringBuffer stringBuffer = new StringBuffer();
        boolean result = matcher.find();
        while (result) {
            matcher.appendReplacement(stringBuffer, "");
            result = matcher.find();
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }
}
