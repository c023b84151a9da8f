/*
 * Shows a pull-to-refresh list of forum chat conversations, with pinned chats first and an unread
 * marker on each row. Construction inflates the layout, builds a Volley image loader and starts
 * GetChatListTask, which fetches page one, replaces mChatList and calls sortData. sortData orders
 * the shared list with MyComparator, refreshes the adapter and reports unread rows through
 * checkNewMessage. Tapping a row marks it read and passes its user to the host listener;
 * long-pressing offers pin or delete, both stored as side effects before sorting again. Pulling
 * down reloads the list, while pulling up only closes the footer indicator after 500 ms.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumChatItemX32;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumChatListViewX32 extends RelativeLayout implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = ForumChatListViewX32.class.getSimpleName();
    
    private OnReceiveNewMessageListener mOnReceiveNewMessageListener;
    private OnItemClickListener mOnItemClickListener;

    private Context mContext;
    private PullToRefreshListView mListView;
    private LoadingWidget mLoadingWidget;
    private ListViewAdapter mAdapter;
    /**
     * Owned by this view and shared by reference with mAdapter, so any change here must be
     * followed by notifyDataSetChanged before the list lays out again.
     */
    private List<ForumChatItemX32> mChatList; // 聊天列表
    /**
     * Last chat page merged in: reset to 1 by a full reload, and read and advanced by
     * LoadMoreChatTask.
     */
    private int mPageIndex;
    private ImageLoader mImageLoader;
    /**
     * Form token from the last parsed list response; DeleteChatTask sends it with each delete, so
     * it stays null until a list load succeeds.
     */
    private String mFormHash;
    
    public ForumChatListViewX32(Context context) {
        super(context);
        mContext = context;
        init();
    }
    
    public ForumChatListViewX32(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.forum_chat_listview, this);
        mLoadingWidget = (LoadingWidget) view.findViewById(R.id.loading_view);
        mListView = (PullToRefreshListView) view.findViewById(R.id.listview);
        
        // The divider drawable is set but its height is zeroed, so rows draw no visible separator.
        mListView.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.news_item_divider_color)));
        mListView.getRefreshableView().setDividerHeight(0);
        
        initPullToRefresh();

        // Requires the application context to be a GameServiceApplication, since the cast fails
        // otherwise; the image cache is shared through ImageLruCache.getInstance.
        RequestQueue queue = ((GameServiceApplication) mContext.getApplicationContext()).getVolleyRequestQueue();
        ImageLruCache imageLruCache = ImageLruCache.getInstance(getContext());
        mImageLoader = new ImageLoader(queue, imageLruCache);

        mChatList = new ArrayList<ForumChatItemX32>();
        mAdapter = new ListViewAdapter(mChatList);
        mListView.setAdapter(mAdapter);
        
        // Page numbering starts at 1, which matches the page GetChatListTask always requests.
        mPageIndex = 1;
        
        // The first fetch runs as soon as the view is built, with the loading layout shown until
        // the response arrives.
        getData(true);
        
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnItemClickListener != null) {
                    // List positions are one ahead of mChatList indices, so position 0 is ignored
                    // and position 1 maps to index 0.
                    final int realPositon = position - 1;
                    if (realPositon >= 0) {
                        ForumChatItemX32 item = mChatList.get(realPositon);
                        String toUid = item.toUid;
                        String toUserName = item.toUserName;
                        String userAvatarUrl = item.avatar;
                        // Only the in-memory flag changes, so the unread dot clears the next time
                        // this row is bound.
                        item.isNew = "0"; //设置为已读
                        mOnItemClickListener.onItemClick(toUid, toUserName, userAvatarUrl);
                    }
                }
            }
        });
        
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Same one-row offset as the click handler, so index 0 of mChatList is position 1.
                final int realPositon = position - 1;
                if (realPositon >= 0) {
                    final ForumChatItemX32 item = mChatList.get(realPositon);
                    final DialogMenu dialog = new DialogMenu(mContext);
                    // Option index 0 is the pin action and any other index is delete, matching the
                    // order of the two labels.
                    dialog.setData(item.messageFrom, "置顶聊天", "删除该聊天", new DialogMenu.OnItemClickListener() {

                        @Override
                        public void OnItemClick(int index) {
                            dialog.dismiss();
                            if (index == 0) {
                                // The pin is stored as the current time in milliseconds under a
                                // per-user key, and MyComparator reads that key back when sorting.
                                String key = "forum_chat_top_" + item.toUid;
                                Commons.insertOrReplaceCommon(mContext, key, String.valueOf(System.currentTimeMillis()));
                                sortData();
                            }
                            else {
                                //删除对应item的数据
                                new DeleteChatTask().execute(item.toUid);
                                mChatList.remove(realPositon);
                                sortData();
                            }
                        }
                    });
                    dialog.show();
                }
                return true;
            }
        });
    }
    
    private void initPullToRefresh() {
        // BOTH enables the header (pull down) and the footer (pull up); the first group of labels
        // configures the header and the second the footer.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);

        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
    }
    
    /**
     * Passing true covers the list with the loading layout until the response comes back;
     * pull-down reloads pass false so the current rows stay visible.
     */
    public void getData(boolean showLoadingLayout) {
        if (showLoadingLayout) {
            mLoadingWidget.setVisibility(View.VISIBLE);
            mLoadingWidget.showLoadingLayout("加载中...");
        }
        new GetChatListTask().execute();
    }
    
    /**
     * Collections.sort is stable, so unpinned chats, which compare as equal, keep the order in
     * which the server sent them.
     */
    public void sortData() {
        Collections.sort(mChatList, new MyComparator());
        mAdapter.notifyDataSetChanged();
        checkNewMessage();
    }
    
    // 检测是否有新消息
    public void checkNewMessage() {
        // The listener fires once for each unread item rather than once per check, so three unread
        // chats give three calls.
        for (ForumChatItemX32 item : mChatList) {
            if (item.isNew.equals("1")) {
                if (mOnReceiveNewMessageListener != null) {
                    mOnReceiveNewMessageListener.onReceiveNewMessage();
                }
            }
        }
    }
    
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mOnItemClickListener = itemClickListener;
    }
    
    public void setOnReceiveNewMessageListener(OnReceiveNewMessageListener onReceiveNewMessageListener) {
        mOnReceiveNewMessageListener = onReceiveNewMessageListener;
    }
    
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-down reloads page one without the loading overlay; GetChatListTask ends the
        // refresh indicator when it finishes.
        getData(false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pulling up only closes the footer indicator after 500 ms and loads nothing.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
            	mListView.onRefreshComplete();
            }
        }, 500);
    }
    
    private class ListViewAdapter extends BaseAdapter {

        /**
         * The same list object as mChatList, so the adapter always reflects its current contents
         * without being rebuilt.
         */
        private List<ForumChatItemX32> mDataList;
        
        public ListViewAdapter(List<ForumChatItemX32> list) {
            super();
            mDataList = list;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id, so ids change whenever the list is re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.forum_chat_item, null);
                viewHolder = new ViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.avatar_imageview);
                viewHolder.noticeImageView = (ImageView) convertView.findViewById(R.id.notice_imageview);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.name_textview);
                viewHolder.messageTextView = (TextView) convertView.findViewById(R.id.message_textview);
                viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.time_textview);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ForumChatItemX32 item = mDataList.get(position);
            // With no avatar, a URL is built from toUid and stored on the item, so it is built
            // once per item. toUid must parse as an int for Integer.valueOf.
            if(item.avatar == null || item.avatar.isEmpty()) {
            	item.avatar = ForumUrlHelperX32.makeAvatarUrl(mContext, Integer.valueOf(item.toUid)); 
            }
            if (Commons.verifyURL(item.avatar)) {
                // The placeholder avatar shows while loading and also on failure, and a URL that
                // fails Commons.verifyURL gets the placeholder directly.
                ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(viewHolder.avatarImageView, R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                mImageLoader.get(item.avatar , imageListener);
            } else {
                viewHolder.avatarImageView.setImageResource(R.drawable.noavatar_middle);
            }
            
            viewHolder.nameTextView.setText(item.toUserName);
            // Messages are rendered as HTML; an empty or null message shows a fixed placeholder
            // instead.
            if (item.message != null && !item.message.isEmpty()) {
                viewHolder.messageTextView.setText(Html.fromHtml(item.message));
            }else {
                viewHolder.messageTextView.setText("[表情或其他内容]");
            }
            
            String time = ForumHelper.convertChatTimeStamp(item.dateLine);
            viewHolder.timeTextView.setText(time);
            
            // The notice dot is set both ways on every bind because convertView is recycled, so a
            // stale dot from another row would otherwise remain.
            if (item.isNew.equals("1")) {
                viewHolder.noticeImageView.setVisibility(View.VISIBLE);
            }else {
                viewHolder.noticeImageView.setVisibility(View.GONE);
            }
           
            return convertView;
        }
    }

    private class ViewHolder {
        public ImageView avatarImageView;
        public ImageView noticeImageView;
        public TextView nameTextView;
        public TextView messageTextView;
        public TextView timeTextView;
    }
    
    public interface OnReceiveNewMessageListener {
        public void onReceiveNewMessage();
    }
    
    public interface OnItemClickListener {
        public void onItemClick(final String toUid, final String toUserName, final String userAvatarUrl);
    }

    /**
     * Always requests page 1 and replaces the whole list, so it serves both the first load and
     * pull-down refresh.
     */
    private class GetChatListTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Pauses 300 ms before the request; an interrupt is only printed and the request
                // still goes out.
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String url = ForumUrlHelperX32.chatListUrl(getContext(), 1);
            return ForumUrlHelperX32.doHttpWithCookieAndTry(mContext, url, null, 0);
        }

        @Override
        protected void onPostExecute(final String result) {
        	// Ends any pull indicator before the result is handled, whether the load succeeded or
        	// not.
        	mListView.onRefreshComplete();
            // A null response keeps the current list and layout when rows were loaded before and
            // show; if nothing has been loaded yet, or the loading layout is up, the fail layout is shown.
            if (result != null) {
                LogHelper.i(TAG, result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // If "Variables" is absent, the next line throws a NullPointerException, which
                    // the catch below turns into the fail layout.
                    JSONObject variablesObject = jsonObject.optJSONObject("Variables");
                    mFormHash = variablesObject.optString("formhash");
                    // Old rows are cleared and the adapter told at once, so a parse failure later
                    // in this block leaves an empty list rather than a mix of old and new rows.
                    mChatList.clear();
                    mAdapter.notifyDataSetChanged();
                    JSONArray pmList = variablesObject.optJSONArray("list");
                    if (pmList != null && pmList.length() != 0) {
                        for (int i = 0; i < pmList.length(); ++i) {
                            JSONObject pmItem = pmList.getJSONObject(i);
                            ForumChatItemX32 item = new ForumChatItemX32(pmItem);
                            mChatList.add(item);
                        }
                        sortData();
                        mLoadingWidget.setVisibility(View.INVISIBLE);
                        mListView.setVisibility(View.VISIBLE);
                        // Resets paging to 1 because the list now holds only the first page.
                        mPageIndex = 1;
                    }else {
                        // 显示空布局
                        mListView.setVisibility(View.INVISIBLE);
                        mLoadingWidget.setVisibility(View.VISIBLE);
                        mLoadingWidget.showEmptyLayout("空空如也，快找人聊天吧");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mAdapter.notifyDataSetChanged();
                    // 显示失败布局
                    mListView.setVisibility(View.INVISIBLE);
                    mLoadingWidget.setVisibility(View.VISIBLE);
                    // Returning true consumes every touch, and only ACTION_DOWN starts a reload,
                    // so one tap issues one getData(true) call.
                    mLoadingWidget.showFailLayout(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // 显示加载布局
                                getData(true);
                                break;
                            default:
                                break;
                            }
                            return true;
                        }
                    });
                }
            } else if (mChatList.isEmpty() || mLoadingWidget.getVisibility() == View.VISIBLE) {
                // 显示失败布局
                mListView.setVisibility(View.INVISIBLE);
                mLoadingWidget.setVisibility(View.VISIBLE);
                mLoadingWidget.showFailLayout(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // 显示加载布局
                            getData(true);
                        }
                        return true;
                    }
                });
            }
        }
    }
    
    /**
     * Fetches the page after mPageIndex and appends its rows; mPageIndex advances only when that
     * page has at least one item.
     */
    private class LoadMoreChatTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For example, with mPageIndex at 1 this asks for page 2, and after a non-empty reply
            // mPageIndex becomes 2.
            String url = ForumUrlHelperX32.chatListUrl(getContext(), mPageIndex + 1);
            return ForumUrlHelperX32.doHttpWithCookieAndTry(mContext, url, null, 0);
        }

        @Override
        protected void onPostExecute(final String result) {
        	mListView.onRefreshComplete();
            if (result != null) {
                LogHelper.i(TAG, result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject variablesObject = jsonObject.optJSONObject("Variables");
                    
                    JSONArray pmList = variablesObject.optJSONArray("list");
                    if (pmList != null && pmList.length() != 0) {
                        for (int i = 0; i < pmList.length(); ++i) {
                            JSONObject pmItem = pmList.getJSONObject(i);
                            ForumChatItemX32 item = new ForumChatItemX32(pmItem);
                            mChatList.add(item);
                        }
                        // The whole list is re-sorted after appending, so pinned chats from the
                        // new page move to the top as well.
                        sortData();
                        mPageIndex++;
                    }
                } catch (Exception e) {
                    // Any parse failure leaves the list and mPageIndex as they were, with no
                    // layout change.
                    e.printStackTrace();
                }
            }
        }
    }
    
    // 置顶的聊天排在前面，最近置顶的最靠前
    private class MyComparator implements Comparator<ForumChatItemX32> {

        @Override
        public int compare(ForumChatItemX32 lhs, ForumChatItemX32 rhs) {
            // Returns a negative value to put lhs first; chats without a pin value compare as
            // equal.
            int result = 0;
            String key1 = "forum_chat_top_" + lhs.toUid;
            String value1 = Commons.queryCommon(mContext, key1);
            String key2 = "forum_chat_top_" + rhs.toUid;
            String value2 = Commons.queryCommon(mContext, key2);
            
            // A pinned chat (value present) always sorts ahead of an unpinned one: lhs unpinned
            // and rhs pinned gives 1, the reverse gives -1.
            if (value1 == null && value2 == null) {
                result = 0;
            }else if (value1 == null && value2 != null) {
                result = 1;
            }else if (value1 != null && value2 == null) {
                result = -1;
            }else {
                // Pin times are compared as strings, so for values with the same number of digits
                // the later pin sorts first. For example, "1500" against "1200" gives -1 and lhs
                // goes first.
                if (value1.compareTo(value2) > 0) {
                    result = -1;
                }else if (value1.compareTo(value2) < 0) {
                    result = 1;
                }
            }
            return result;
        }
    }
    
    private class DeleteChatTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the other user's id, and the form token comes from the most recent list
            // response.
            String url = ForumUrlHelperX32.deleteMessageUrl(getContext(), params[0], mFormHash);
            return ForumUrlHelperX32.doHttpWithCookieAndTry(mContext, url, null, 0);
        }   
    }
}
