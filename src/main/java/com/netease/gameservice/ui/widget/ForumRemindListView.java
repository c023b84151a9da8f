/*
 * Shows forum notices in a pull-to-refresh list, under two fixed rows for system messages and new
 * friends that each carry a count badge. The caller runs init with three counts and an optional
 * array of items it already has; while the first count is positive, only items marked new are
 * shown, plus a bottom row that switches to the full list. Pulling down runs RefreshTask, which
 * fetches page one on a background thread through getPmlist and replaces mPostList; pulling up
 * runs LoadMoreTask, which appends the next page through loadMoreFav. Both background methods
 * write only to mPostList, and the adapter shows its own copy, taken on the main thread when a
 * task finishes. The adapter picks a row layout from markers in each message's text, and taps open
 * activities or go to the reply listener.
 */
package com.netease.gameservice.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumMessageItem;
import com.netease.gameservice.ui.activity.ForumNewFriendsActivity;
import com.netease.gameservice.ui.activity.ForumSystemMsgActivity;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivity;
import com.netease.gameservice.ui.activity.ForumUserDetailActivity;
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

public class ForumRemindListView extends LinearLayout 
        implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
    
    private static final String TAG = "ForumRemindListView";

    /**
     * Receives a tap on a notice row's reply button, with the post's forum, thread and post ids
     * and the author's name; the tap does nothing when no listener is set.
     */
    public interface OnReplyInterface {
        
        void onReply(int fid, int tid, int pid, String name);
    }

    private PullToRefreshListView mListView;
    private LoadingWidget mLoadingView;
    private ListViewAdapter mAdapter;
    private ImageLoader mImageLoader;
    /**
     * Every notice loaded so far, in server order; a refresh replaces it with page one and
     * load-more appends later pages, both from a background thread.
     */
    private List<ForumMessageItem> mPostList;
    /**
     * Subset of the items passed to init whose newnew field parses to a positive number; it is
     * built only in initData and shown only while mCount1 is positive.
     */
    private List<ForumMessageItem> mPostList2;
    
    /**
     * Last page merged into mPostList; it goes back to 1 after a successful refresh and advances
     * only when a load-more succeeds.
     */
    private int mPageIndex;
    /**
     * Page count reported by the server; it starts at Integer.MAX_VALUE so load-more is allowed
     * before any refresh has read it.
     */
    private int mMaxPage;
    
    /**
     * Largest pmid on the last refreshed page, or Integer.MIN_VALUE when that page was empty;
     * load-more leaves it alone.
     */
    private int mMaxId;
    /**
     * The mMaxId seen by the previous refresh that changed it; RefreshTask reads equality as
     * nothing new having arrived.
     */
    private int mPreMaxId;
    
    private OnReplyInterface mOnReplyInterface;
    
    /**
     * When positive, the adapter shows mPostList2 plus one extra bottom row; a refresh that
     * returns items, a successful load-more or a tap on that row sets it to 0.
     */
    private int mCount1;
    /**
     * Badge count for the system-messages row, cleared when that row is tapped; mCount3 does the
     * same for the new-friends row.
     */
    private int mCount2;
    private int mCount3;
    private boolean mIsFirst;

    public ForumRemindListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ForumRemindListView(Context context) {
        super(context);
    }
    
    /**
     * initView has to run before initData because initData attaches the adapter to the list that
     * initView inflates. A fetch starts at once unless the caller passed items together with a
     * nonzero count1, in which case only the passed items show until the user pulls.
     */
    public void init(int count1, int count2, int count3, Parcelable[] msgArr) {
        initView();
        initData(count1, count2, count3, msgArr);
        if (mPostList.size() == 0 || count1 == 0) {
            getPost();
        }
    }
    
    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_forum_remind_listview, this);
        mListView = (PullToRefreshListView) view.findViewById(R.id.forum_content_list);
        mLoadingView = (LoadingWidget) view.findViewById(R.id.loading_view);
        
        mListView.getRefreshableView().setDividerHeight(1);
        mListView.setOnItemClickListener(this);
        
        initPullToRefresh();
    }

    private void initData(int count1, int count2, int count3, Parcelable[] msgArr) {
        RequestQueue requestQueue = ((GameServiceApplication) getContext()
                .getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(getContext()));
        
        mPostList = new ArrayList<ForumMessageItem>();
        mPostList2 = new ArrayList<ForumMessageItem>();
        mPageIndex = 1;
        mCount1 = count1;
        mCount2 = count2;
        mCount3 = count3;
        
        // The null check sits in the loop condition, so a null array leaves both lists empty. An
        // item whose newnew is not a number stays in the full list but never counts as new.
        for (int i = 0; msgArr != null && i < msgArr.length; i++) {
            ForumMessageItem item = (ForumMessageItem) msgArr[i];
            mPostList.add(item);
            try {
                if (Integer.parseInt(item.newnew) > 0) {
                    mPostList2.add(item);
                }
            } catch (NumberFormatException e) {
            }
        }
        
        mMaxPage = Integer.MAX_VALUE;
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        // With mCount1 positive the filtered list is shown, and getCount then adds the bottom row
        // as well.
        if (mCount1 > 0) {
            mAdapter.setListData(mPostList2);
        } else {
            mAdapter.setListData(mPostList);
        }
    }

    private void initPullToRefresh() {
        // BOTH enables pulling down to refresh and pulling up to load more;
        // getLoadingLayoutProxy(true, false) addresses the pull-down header and (false, true) the
        // pull-up footer.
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
    
    private void getPost() {
        new RefreshTask().execute();
    }

    /**
     * Runs on the background thread. It returns false when no response arrives, or when the JSON
     * fails before the result code could be read as 200. A well-formed reply with a non-200 code
     * returns true and leaves mPostList as it was. mMaxPage is read before the code, so any reply
     * that holds it updates it.
     */
    private boolean getPmlist() {
        boolean success = true;
        String url = ForumHelper.getHostUrl(getContext()) + "request_name=notice&filter=threads&page=1";

        String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(getContext(), url, null, 0);
        int code = 0;
        if (jsonString != null) {
            LogHelper.i(TAG, jsonString);
            try {
                JSONObject jsonObj = new JSONObject(jsonString);

                JSONObject res = jsonObj.getJSONObject("result");
                mMaxPage = jsonObj.getInt("maxpage");
                code = res.getInt("code");
                if (200 == code) {
                    JSONArray threadlist = jsonObj.getJSONArray("pmlist");
                    // Clearing only after code 200 keeps the old items when the server refuses the
                    // request. Example: pmids "12", "30", "7" give mMaxId 30; an item with a
                    // non-numeric pmid is still listed but is left out of the maximum.
                    mPostList.clear();
                    mMaxId = Integer.MIN_VALUE;

                    for (int i = 0; i < threadlist.length(); i++) {
                        ForumMessageItem post = new ForumMessageItem(threadlist.getJSONObject(i));
                        mPostList.add(post);
                        try {
                            int pmid = Integer.parseInt(post.pmid);
                            if (mMaxId < pmid) {
                                mMaxId = pmid;
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error after code 200 still counts as success and keeps the items added
                // before the error.
                if (code != 200) {
                    e.printStackTrace();
                    success = false;
                }
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Fetches page mPageIndex + 1 and appends its items; mPageIndex itself advances only later, in
     * LoadMoreTask.onPostExecute. It returns false without a request once mPageIndex equals
     * mMaxPage, or when no response arrives. Any reply that parses counts as success, even one
     * with a non-200 code, in which case nothing is appended. mMaxPage is not re-read here.
     */
    private boolean loadMoreFav() {
        boolean success = false;
        if (mMaxPage != mPageIndex) {
            String url = ForumHelper.getHostUrl(getContext()) + "request_name=notice&filter=threads&page=%d";
            // Example: right after a refresh mPageIndex is 1, so this requests page=2.
            url = String.format(url, mPageIndex + 1);
            String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(getContext(), url, null, 0);
            int code = 0;
            if (jsonString != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);

                    JSONObject res = jsonObj.getJSONObject("result");
                    code = res.getInt("code");
                    if (200 == code) {
                        JSONArray threadlist = jsonObj.getJSONArray("pmlist");
                        for (int i = 0; i < threadlist.length(); i++) {
                            ForumMessageItem post = new ForumMessageItem(threadlist.getJSONObject(i));
                            mPostList.add(post);
                        }
                    }

                    success = true;
                } catch (JSONException e) {
                    if (code == 200) {
                        success = true;
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        }
        return success;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        new RefreshTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadMoreTask().execute();
    }

    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onPostExecute(Boolean result) {
            // On success the page index returns to 1, so the next load-more asks for page 2. An
            // empty page one leaves the adapter on its previous rows and leaves mCount1 unchanged.
            if (result != null && result) {
                mPageIndex = 1;

                if (mPostList.size() != 0) {
                    mCount1 = 0;
                    mAdapter.setListData(mPostList);
                }
            }

            // Equal ids mean the top pmid did not change, which includes a failed fetch that left
            // mMaxId untouched. The already-newest label then shows for a second before the header
            // closes; for example, two refreshes both topped by pmid 30 show it on the second.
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
            // Resets the header text, which an earlier refresh may have left on the already-newest
            // label.
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                    getResources().getString(R.string.refreshing));

            return getPmlist();
        }

    }

    private class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // The comparison comes before the increment below, so the pull that loads the last
            // page still shows its data. Example: with maxpage 3, two pulls load pages 2 and 3
            // (mPageIndex 2, then 3); on the third pull loadMoreFav makes no request and this
            // finds 3 == 3.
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
                // Restores the loading text on both header and footer, since the branch above may
                // have changed the footer label.
                mListView.getLoadingLayoutProxy().setRefreshingLabel(
                        getResources().getString(R.string.loading));

                if (result != null && result) {
                    mPageIndex++;

                    // A successful load-more always leaves the filtered view, because the appended
                    // pages exist only in mPostList.
                    mCount1 = 0;
                    mAdapter.setListData(mPostList);
                }
                mListView.onRefreshComplete();
                
                super.onPostExecute(result);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadMoreFav();
        }

    }
    
    /**
     * Rows are laid out as follows: positions 0 and 1 are the fixed entries, each item of mList
     * sits at its index plus 2, and while mCount1 is positive one more row follows. Example: 4
     * items with mCount1 at 3 give 7 rows, the last at position 6.
     */
    class ListViewAdapter extends BaseAdapter {

        /**
         * Type values shared by getItemViewType and getView; getViewTypeCount lets ListView hand
         * back only a recycled view of the same type, so each getTag cast matches its holder.
         */
        private static final int ITEM_VIEW_TYPE_1 = 0;
        private static final int ITEM_VIEW_TYPE_2 = 1;
        private static final int ITEM_VIEW_TYPE_3 = 2;
        private static final int ITEM_VIEW_TYPE_4 = 3;
        private static final int ITEM_VIEW_TYPE_5 = 4;
        private static final int ITEM_VIEW_TYPE_6 = 5;
        
        private static final int ITEM_VIEW_TYPE_COUNT = 6;
        
        /**
         * The adapter's own copy; setListData refills it, so background edits to mPostList add or
         * remove no rows on screen until the next call.
         */
        private List<ForumMessageItem> mList;

        public ListViewAdapter() {
            mList = new ArrayList<ForumMessageItem>();
        }
        
        public void setListData(List<ForumMessageItem> data) {
            mList.clear();
            for (ForumMessageItem item : data) {
                mList.add(item);
            }
            
            notifyDataSetChanged();
        }
        
        @Override
        public int getItemViewType(int position) {
            int ret;
            // The bottom-row test has to come before the item lookup, because that position has no
            // item. Markers are tested in order and the first match wins; a reply-marker message
            // gets type 4 only with uid 0 and a non-empty actor, and otherwise falls through to
            // the later tests.
            if (position < 2) {
                ret = ITEM_VIEW_TYPE_1;
            } else if (mList.size() + 2 == position && mCount1 > 0) {
                ret = ITEM_VIEW_TYPE_3;
            } else {
                ForumMessageItem post = mList.get(position - 2);
                
                if (post.message.contains("回复了您") && post.uid == 0
                        && post.actor != null && !post.actor.isEmpty()) {
                    ret = ITEM_VIEW_TYPE_4;
                } else if (post.message.contains("评分超过")) {
                    ret = ITEM_VIEW_TYPE_5;
                } else if (post.message.contains("回复数超过")) {
                    ret = ITEM_VIEW_TYPE_6;
                } else {
                    ret = ITEM_VIEW_TYPE_2; 
                }
            }
            
            return ret;
        }
        
        @Override
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }
        
        @Override
        public int getCount() {
            if (mCount1 > 0) {
                return mList.size() + 3;
            } else {
                return mList.size() + 2;
            }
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
         * Views of an ordinary notice row, stored in the row's tag so a recycled row skips the
         * findViewById calls.
         */
        class ViewHodler {
            public ImageView avatarIv;
            public TextView authorTv;
            public TextView timeTv;
            public TextView subjectTv;
            public TextView replyTv;
            public Button replyBtn;
        }

        /**
         * Views of a fixed top row with its count badge.
         */
        class ViewHolder2 {
            public ImageView iconIv;
            public TextView titleTv;
            public TextView countTv;
            public FrameLayout mCountLayout;
        }
        
        class ViewHolder3 {
            public TextView hintTv;
        }
        
        /**
         * Views of a row built from the message-text layouts, types 4 to 6.
         */
        class ViewHolder4 {
            public TextView timeTv;
            public TextView subjectTv;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == ITEM_VIEW_TYPE_1) {
                ViewHolder2 viewHolder2;
                if (null == convertView) {
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.forum_remind_item_top, parent, false);
                    viewHolder2 = new ViewHolder2();
                    viewHolder2.iconIv = (ImageView) convertView.findViewById(R.id.iv_forum_remind_item_top_icon);
                    viewHolder2.titleTv = (TextView) convertView.findViewById(R.id.tv_forum_remind_item_top_title);
                    viewHolder2.countTv = (TextView) convertView.findViewById(R.id.new_msg_count);
                    viewHolder2.mCountLayout = (FrameLayout) convertView.findViewById(R.id.new_msg_count_layout);
                    convertView.setTag(viewHolder2);
                } else {
                    viewHolder2 = (ViewHolder2) convertView.getTag();
                }
                
                // Position 0 is system messages with mCount2 and position 1 is new friends with
                // mCount3. Counts above 99 show "99+", so 150 becomes "99+" while 42 stays "42";
                // zero or less hides the badge.
                if (position == 0) {
                    viewHolder2.titleTv.setText(getResources().getString(
                            R.string.forum_system_messages));
                    if (mCount2 > 0) {
                        viewHolder2.mCountLayout.setVisibility(View.VISIBLE);
                        String countStr = Integer.toString(mCount2);
                        if (mCount2 > 99) {
                            countStr = "99+";
                        }
                        viewHolder2.countTv.setText(countStr);
                    } else {
                        viewHolder2.mCountLayout.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder2.iconIv.setBackgroundResource(R.drawable.forum_new_friends);
                    viewHolder2.titleTv.setText(getResources().getString(
                            R.string.forum_new_friend));
                    if (mCount3 > 0) {
                        viewHolder2.mCountLayout.setVisibility(View.VISIBLE);
                        String countStr = Integer.toString(mCount3);
                        if (mCount3 > 99) {
                            countStr = "99+";
                        }
                        viewHolder2.countTv.setText(countStr);
                    } else {
                        viewHolder2.mCountLayout.setVisibility(View.GONE);
                    }
                }
            } else if (type == ITEM_VIEW_TYPE_3) {
                ViewHolder3 viewHolder3;
                if (null == convertView) {
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.forum_remind_item_bottom, parent, false);
                    viewHolder3 = new ViewHolder3();
                    viewHolder3.hintTv = (TextView) convertView.findViewById(R.id.tv_forum_remind_item_bottom);
                    convertView.setTag(viewHolder3);
                } else {
                    viewHolder3 = (ViewHolder3) convertView.getTag();
                }
                
                // The listener is set again on every bind; a tap swaps in the full list, and with
                // mCount1 at 0 getCount drops this row.
                viewHolder3.hintTv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCount1 = 0;
                        mAdapter.setListData(mPostList);
                    }
                });
            } else if (type == ITEM_VIEW_TYPE_2) {
                ViewHodler viewHodler;
                if (null == convertView) {
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.forum_remind_item, parent, false);
                    viewHodler = new ViewHodler();
                    viewHodler.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_avatar);
                    viewHodler.authorTv = (TextView) convertView.findViewById(R.id.tv_post_author);
                    viewHodler.timeTv = (TextView) convertView.findViewById(R.id.tv_post_time);
                    viewHodler.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                    viewHodler.replyTv = (TextView) convertView.findViewById(R.id.tv_post_reply);
                    viewHodler.replyBtn = (Button) convertView.findViewById(R.id.btn_post_reply);
                    convertView.setTag(viewHodler);
                } else {
                    viewHodler = (ViewHodler) convertView.getTag();
                }
                
                // Subtracting 2 skips the two fixed rows.
                final ForumMessageItem post = mList.get(position - 2);
                if (Commons.verifyURL(post.avatar_uc)) {
                    ForumHelper.setImageWithUrl(getContext(), viewHodler.avatarIv, 
                            post.avatar_uc, R.drawable.noavatar_middle);
                } else {
                    viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
                }
                
                if (post.username != null && post.username.length() != 0) {
                    viewHodler.authorTv.setText(post.username);
                } else {
                    viewHodler.authorTv.setText("");
                }
                
                // A notice with no uid, username or actor is shown as plain text: the subject on
                // top, the message rendered as HTML, no reply button and no time. This branch sets
                // no click listeners.
                if (post.uid == 0 && post.username.isEmpty() && post.actor.isEmpty()) {
                    viewHodler.replyTv.setText(post.subject);
                    viewHodler.subjectTv.setText(Html.fromHtml(post.message));
                    viewHodler.replyBtn.setVisibility(View.GONE);
                    viewHodler.timeTv.setText("");
                } else {
                    String timeStr = Commons.convertTime(Commons.getTime(post.dateline));
                    viewHodler.timeTv.setText(timeStr);
                    
                    // Other notices carry HTML. The text between the first marker pair goes to
                    // replyTv and the text between the second pair to subjectTv, and a placeholder
                    // string stands in when a pair is not found.
                    String subject = Commons.getSubstring(post.message, "<dt><dd>", "</dd><dt>");
                    if (subject == null) {
                        subject = "[表情或其他内容]";
                    }
                    
                    String reply = Commons.getSubstring(post.message, "</dt><dd>", "</dd>");
                    if (reply == null) {
                        reply = "[表情或其他内容]";
                    }
                    
                    viewHodler.replyTv.setText(subject);
                    viewHodler.subjectTv.setText(reply);
                    viewHodler.replyBtn.setVisibility(View.VISIBLE);
                    
                    // The listeners capture the final post, so each tap acts on the item bound at
                    // that moment.
                    viewHodler.replyBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnReplyInterface != null) {
                                mOnReplyInterface.onReply(post.fid, post.tid, post.pid, post.username);
                            }
                        }
                    });
                    
                    viewHodler.authorTv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToUserCenter(post.uid, post.username);
                        }
                    });
                    
                    viewHodler.avatarIv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToUserCenter(post.uid, post.username);
                        }
                    });
                }
            } else {
                ViewHolder4 viewHodler4;
                if (null == convertView) {
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.forum_remind_item_mine, parent, false);
                    viewHodler4 = new ViewHolder4();
                    viewHodler4.timeTv = (TextView) convertView.findViewById(R.id.tv_remind_item_time);
                    viewHodler4.subjectTv = (TextView) convertView.findViewById(R.id.tv_remind_item_content);
                    convertView.setTag(viewHodler4);
                } else {
                    viewHodler4 = (ViewHolder4) convertView.getTag();
                }
                
                ForumMessageItem post = mList.get(position - 2);
                
                viewHodler4.timeTv.setText(Commons.convertTime(Commons.getTime(post.dateline)));
                String title;
                String newTitle;
                switch (type) {
                case ITEM_VIEW_TYPE_4:
                    // actor holds a count, a tab, then comma-separated names. With exactly five
                    // names and a count above five, the names are joined and followed by the
                    // count: "7\tA,B,C,D,E" gives A, B, C, D, E plus 7. With any other number of
                    // names the raw list is shown, as with "2\tA,B". Without a tab this breaks out
                    // and leaves the content view unset.
                    String[] arrStr = post.actor.split("\t");
                    if (arrStr == null || arrStr.length <= 1) {
                        break;
                    }
                    
                    StringBuilder sb = new StringBuilder();
                    String [] users = arrStr[1].split(",");
                    if (users != null && users.length == 5) {
                        try {
                            if (Integer.parseInt(arrStr[0]) > 5) {
                                sb.append("<font color=\"#4a57a1\">");
                                for (int i = 0; i < 5; i++) {
                                    sb.append(users[i]);
                                    
                                    if (i < 4) {
                                        sb.append(", ");
                                    }
                                }
                                sb.append("</font> 等").append(arrStr[0]).append("人回复了您关注的主题");
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        sb.append("<font color=\"#4a57a1\">").append(arrStr[1]).
                                append("</font> 回复了您关注的主题");
                    }
                    
                    // The thread title is the text between the two markers, appended in the same
                    // colour.
                    title = Commons.getSubstring(post.message, "主题", "<em>");
                    sb.append("<font color=\"#4a57a1\"> ").append(title).append(" </font>");
                    
                    // Turning every comma into comma-space spaces out the raw name list, so "A,B"
                    // becomes "A, B".
                    viewHodler4.subjectTv.setText(Html.fromHtml(sb.toString().replace(",", ", ")));
                    break;
                case ITEM_VIEW_TYPE_5:
                    // Only the part of the message between "<div>" and "<em>" is used. The title
                    // is searched for with up to three marker pairs in turn, stopping at the first
                    // one found, and String.replace colours every occurrence of it. Without that
                    // part the raw message is shown.
                    String html = Commons.getSubstring(post.message, "<div>", "<em>");
                    if (html != null) {
                        title = Commons.getSubstring(html, "您在", "的回复评分");
                        if (title == null) {
                            title = Commons.getSubstring(html, "您的主题", "评分超过了");
                        }
                        
                        if (title == null) {
                            title = Commons.getSubstring(html, "您的主题", "被");
                        }
                        
                        if (title != null) {
                            newTitle = "<font color=\"#4a57a1\">" + title + "</font>";
                            html = html.replace(title, newTitle);
                        }
                    }
                    viewHodler4.subjectTv.setText(Html.fromHtml(html != null ? html : post.message));
                    break;
                case ITEM_VIEW_TYPE_6:
                    // Same as the rating case, but with a single marker pair for the title.
                    html = Commons.getSubstring(post.message, "<div>", "<em>");
                    if (html != null) {
                        title = Commons.getSubstring(html, "您的主题", "回复数超过了");
                        if (title != null) {
                            newTitle = "<font color=\"#4a57a1\">" + title + "</font>";
                            html = html.replace(title, newTitle);
                        }
                    }
                    viewHodler4.subjectTv.setText(Html.fromHtml(html != null ? html : post.message));
                    break;
                }
            }
            
            return convertView;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        if (1 == position) {
            intent.setClass(getContext(), ForumSystemMsgActivity.class);
            getContext().startActivity(intent);
            mCount2 = 0;
            mAdapter.notifyDataSetChanged();
        } else if (2 == position) {
            intent.setClass(getContext(), ForumNewFriendsActivity.class);
            getContext().startActivity(intent);
            mCount3 = 0;
            mAdapter.notifyDataSetChanged();
        } else {
            // Example: the first notice, at adapter position 2, arrives here as 3 and maps to
            // mList index 0; the bottom row maps to mList.size() and is rejected by the check
            // below.
            position -= 3;
            // the rows show the adapter's list, which may be the filtered one
            if (position < 0 || position >= mAdapter.mList.size()) {
                return;
            }
            
            goToPostDetail(mAdapter.mList.get(position).tid);
        }
    }
    
    public void setOnReplyInterface(OnReplyInterface onReplyInterface) {
        mOnReplyInterface = onReplyInterface;
    }
    
    public ListView getRefreshableView() {
        return mListView.getRefreshableView();
    }
    
    /**
     * The thread activity receives the id as the "tid" extra.
     */
    private void goToPostDetail(int tid) {
        Intent intent = new Intent();
        intent.putExtra("tid", tid);
        intent.setClass(getContext(), ForumThreadDetailActivity.class);
        getContext().startActivity(intent);
    }
    
    /**
     * Opens the user page with extra "type" set to 2 plus uid and username; taps on both the
     * author name and the avatar lead here.
     */
    private void goToUserCenter(int uid, String username) {
        Intent intent = new Intent(getContext(), ForumUserDetailActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("uid", uid);
        intent.putExtra("username", username);
        getContext().startActivity(intent);
    }
}
