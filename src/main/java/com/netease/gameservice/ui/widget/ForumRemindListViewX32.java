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
import com.netease.gameservice.model.ForumMessageItemX32;
import com.netease.gameservice.ui.activity.ForumNewFriendsActivityX32;
import com.netease.gameservice.ui.activity.ForumSystemMsgActivityX32;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameservice.ui.activity.ForumUserDetailActivityX32;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message-reminder list with pull-to-refresh. Adapter rows 0 and 1 are the fixed "system messages"
 * and "new friends" entries, and forum messages start at adapter row 2. While mCount1 > 0, one
 * extra row after the messages lets the user expand from new messages to all messages.
 */
public class ForumRemindListViewX32 extends LinearLayout 
        implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener{
    private static final String TAG = "ForumRemindListViewX32";
    private List<ForumMessageItemX32> mMsgList;
    private List<ForumMessageItemX32> mMsgList2;
    private int mPageIndex;
    private int mMaxPage;
    private int mMaxId;
    private int mPreMaxId;
    private int mCount1;
    private int mCount2;
    private int mCount3;
    private boolean mIsFirst;
    private ListViewAdapter mAdapter;
    private PullToRefreshListView mListView;
    private OnReplyInterface mOnReplyInterface;
    private LoadingWidget mLoadingView;
    
    private ImageLoader mImageLoader;

    public ForumRemindListViewX32(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ForumRemindListViewX32(Context context) {
        super(context);
    }
    
    /***
     * 初始化
     * @param news 新消息数量
     * @param sysMsgCount 系统消息数量
     * @param newContactCount 新的朋友数量
     * @param parcel 消息列表
     */
    public void init(int news, int sysMsgCount, int newContactCount, Parcelable[] parcel){
        initView();
        initData(news, sysMsgCount,newContactCount, parcel);
        if(mMsgList.size() == 0 || news == 0){
            getPost();
        }
    }
    
    private void initView(){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_forum_remind_listview, this);
        mListView = (PullToRefreshListView)view.findViewById(R.id.forum_content_list);
        mLoadingView = (LoadingWidget)view.findViewById(R.id.loading_view);
        mListView.getRefreshableView().setDividerHeight(1);
        mListView.setOnItemClickListener(this);
        initPullToRefresh();
    }
    
    /**
     * mMsgList gets every non-null parcel item. mMsgList2 gets only the items whose newnew parses
     * to a number above 0; items with a non-numeric newnew are left out of it. With new messages
     * pending (mCount1 > 0), only mMsgList2 is shown at first.
     */
    private void initData(int news, int sysMsgCount,int newContactCount, Parcelable[] parcel){
        RequestQueue requestQueue = ((GameServiceApplication)getContext().getApplicationContext()).getVolleyRequestQueue(); 
        mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(getContext()));
        mMsgList = new ArrayList<ForumMessageItemX32>();
        mMsgList2 = new ArrayList<ForumMessageItemX32>();
        mPageIndex = 1;
        mCount1 = news;
        mCount2 = sysMsgCount;
        mCount3 = newContactCount;
        for(int i=0;parcel!=null && i<parcel.length;++i){
            ForumMessageItemX32 item = (ForumMessageItemX32)parcel[i];
            if(item != null){
                mMsgList.add(item);
                try{
                    int num = Integer.parseInt(item.newnew);
                    if(num>0){
                        mMsgList2.add(item);
                    }
                }catch(NumberFormatException e){
                    
                }
                
            }
        }
        // This stays unbounded until a response reports count and perpage, so a first load-more is
        // never treated as the last page.
        mMaxPage = Integer.MAX_VALUE;
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        if(mCount1 > 0){
            mAdapter.setListData(mMsgList2);
        }else{
            mAdapter.setListData(mMsgList);
        }
    }
    
    private void initPullToRefresh(){
        // 初始化刷新和加载更多
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        //初始化刷新和载入更多时的文字
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
    }
    
    /**
     * Pull-down refresh, which always reloads page 1. On success it resets paging and shows the
     * full list, which also drops the "new only" view and its footer row.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Boolean>{
        @Override
        @SuppressLint("ClickableViewAccessibility")
        protected void onPostExecute(Boolean result) {
            if(result!=null && result){
                mPageIndex=1;
                if(mMsgList.size() != 0){
                    mCount1 = 0;
                    mAdapter.setListData(mMsgList);
                }
            }
            // mMaxId only changes when page 1 brings a higher message id. If it is unchanged, the
            // "already newest" label stays visible for one second before the spinner closes.
            // Otherwise the new id is remembered for the next comparison.
            if(mMaxId == mPreMaxId){
                mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.already_newest));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() { 
                        mListView.onRefreshComplete(); 
                    }
                }, 1000);
            }else{
                mPreMaxId = mMaxId;
                mListView.onRefreshComplete();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
            return getPmlist();
        }
        
    }
    
    /**
     * Pull-up load of the next page. mPageIndex only advances after a successful load, so a failed
     * load retries the same page next time.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected void onPostExecute(Boolean result) {
            // On the last page no request was made (see loadMoreFav). The "already all" label is
            // held for one second before the spinner closes.
            if(mMaxPage == mPageIndex){
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.already_all));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() { 
                        mListView.onRefreshComplete(); 
                    }
                }, 1000);
            }else{
                mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.loading));
                if(result!=null && result){
                    ++mPageIndex;
                    mCount1 = 0;
                    mAdapter.setListData(mMsgList);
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
    
    private void getPost(){
        new RefreshTask().execute();
    }
    
    /**
     * Loads page 1 into mMsgList. It returns false when there is no response or the JSON is
     * malformed; in that case mMsgList may hold whatever was parsed before the error.
     */
    private boolean getPmlist(){
        boolean bRet = true;
        String url = ForumUrlHelperX32.noteListUrl(getContext(), 1);
        String jsonStr = ForumUrlHelperX32.doHttpWithCookieAndTry(getContext(), url, null, 0);
        if(jsonStr != null){
            LogHelper.i(TAG, jsonStr);
            try{
                JSONObject result = new JSONObject(jsonStr);
                JSONObject variables = result.getJSONObject("Variables");
                int allCount = variables.getInt("count");
                int perpage = variables.getInt("perpage");
                // Example: count 45, perpage 20 gives 45/20 + 1 = 3 pages. A perpage of 0 keeps
                // the previous mMaxPage and avoids a division by zero.
                if(perpage != 0){
                    mMaxPage = allCount/perpage + 1;
                }
                JSONArray list = variables.getJSONArray("list");
                // An empty page-1 response keeps the old messages rather than blanking the list.
                if(list.length() > 0){
                    mMsgList.clear();
                }
                for(int i=0;i<list.length();++i){
                    JSONObject obj = list.getJSONObject(i);
                    ForumMessageItemX32 forumMsg = new ForumMessageItemX32(obj);
                    forumMsg.avatarurl = ForumUrlHelperX32.makeAvatarUrl(getContext(), forumMsg.authorid);
                    mMsgList.add(forumMsg);
                    // mMaxId tracks the highest numeric id seen across refreshes. Ids that do not
                    // parse are ignored.
                    try{
                        int id = Integer.parseInt(forumMsg.id);
                        if(mMaxId < id){
                            mMaxId = id;
                        }
                    }catch(NumberFormatException e){
                        
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
                bRet = false;
            }
        }else{
            bRet =  false;
        }
        return bRet;
    }
    
    /**
     * Appends page mPageIndex+1 to mMsgList. It returns false without any request once mPageIndex
     * equals mMaxPage, and also on a null response or a JSON error.
     */
    private boolean loadMoreFav(){
        boolean bRet = false;
        if(mMaxPage == mPageIndex){
            return bRet;
        }
        String url = ForumUrlHelperX32.noteListUrl(getContext(), mPageIndex+1);
        String jsonStr = ForumUrlHelperX32.doHttpWithCookieAndTry(getContext(), url, null, 0);
        if(jsonStr != null){
            try{
                JSONObject result = new JSONObject(jsonStr);
                JSONObject variables = result.getJSONObject("Variables");
                int allCount = variables.getInt("count");
                int perpage = variables.getInt("perpage");
                if(perpage != 0){
                    mMaxPage = allCount/perpage + 1;
                }
                JSONArray list = variables.getJSONArray("list");
                for(int i=0;i<list.length();++i){
                    JSONObject obj = list.getJSONObject(i);
                    ForumMessageItemX32 forumMsg = new ForumMessageItemX32(obj);
                    forumMsg.avatarurl = ForumUrlHelperX32.makeAvatarUrl(getContext(), forumMsg.authorid);
                    mMsgList.add(forumMsg);
                }
                bRet = true;
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return bRet;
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
     * The list's own header shifts click positions by one compared with adapter rows. Click
     * position 1 is adapter row 0 (system messages), position 2 is row 1 (new friends), and a
     * message row sits at position - 3 in the adapter's displayed list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        if(1 == position){
            intent.setClass(getContext(), ForumSystemMsgActivityX32.class);
            getContext().startActivity(intent);
            // Clearing the count hides that entry's badge on the next redraw.
            mCount2 = 0;
            mAdapter.notifyDataSetChanged();
        }else if(2 == position){
            intent.setClass(getContext(), ForumNewFriendsActivityX32.class);
            getContext().startActivity(intent);
            mCount3 = 0;
            mAdapter.notifyDataSetChanged();
        }
        else{
            // Rows of ITEM_VIEW_TYPE_5 (rating or "your thread" notices) do not open a thread. The
            // bounds check also keeps the footer row (where == size) from opening a thread.
            int type = mAdapter.getItemViewType(position-1);
            if(type != ListViewAdapter.ITEM_VIEW_TYPE_5){
                int where = position - 3;
                // 使用当前显示的列表，可能只含新消息
                if(where>=0 && where<mAdapter.mList.size()){
                    goToPostDetail(mAdapter.mList.get(where).tid);
                }
            }
            
        }
        
    }
    
    public void setOnReplyInterface(OnReplyInterface listener){
        mOnReplyInterface = listener;
    }
    
    /**
     * Callback for the reply button on ordinary message rows.
     */
    public interface OnReplyInterface{
        /***
         * 点击回复时进行的操作
         * @param flag 操作类型，0：回复
         * @param tid 帖子id
         * @param pid 回复id
         * @param name 用户名
         */
        public void onReply(int flag, int tid, int pid, String name);
    }
    
    /**
     * Adapter over a private copy of a message list. It owns two leading header rows and, while
     * mCount1 > 0, one trailing footer row.
     */
    class ListViewAdapter extends BaseAdapter{
        public static final int ITEM_VIEW_TYPE_1 = 0;
        public static final int ITEM_VIEW_TYPE_2 = 1;
        public static final int ITEM_VIEW_TYPE_3 = 2;
        public static final int ITEM_VIEW_TYPE_4 = 3;
        public static final int ITEM_VIEW_TYPE_5 = 4;
        public static final int ITEM_VIEW_TYPE_6 = 5;
        public static final int ITEM_VIEW_TYPE_COUNT = 6;
        
        private List<ForumMessageItemX32> mList;

        public ListViewAdapter(){
            mList=new ArrayList<ForumMessageItemX32>();
        }
        
        /**
         * The entries are copied, so later changes to the source list only show after the next
         * call.
         */
        public void setListData(List<ForumMessageItemX32> list){
            mList.clear(); 
            for(ForumMessageItemX32 msgItem : list){
                mList.add(msgItem);
            }
            this.notifyDataSetChanged();
        }
        
        @Override
        public int getItemViewType(int position) {
            int type = 0;         
            if(position < 2){
                type = ITEM_VIEW_TYPE_1;
            }else if(mList.size()+2 == position && mCount1>0){
                type = ITEM_VIEW_TYPE_3;
            }else{
                ForumMessageItemX32 post = mList.get(position-2);
                if(post.note.contains("回复了您") && post.uid==0 
                        && post.actorusername!=null && !post.actorusername.isEmpty()){
                    type = ITEM_VIEW_TYPE_4;
                }else if(post.note.contains("评分超过") || post.note.contains("您的主题")){
                    type = ITEM_VIEW_TYPE_5;
                }else if (post.note.contains("回复数超过")) {
                    type = ITEM_VIEW_TYPE_6;
                }else{
                    type = ITEM_VIEW_TYPE_2;
                }
            }
            
            return type;
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }
        
        @Override
        public int getCount() {
            // Message count plus the two headers, plus one footer while new messages are filtered.
            // Example: 4 messages with mCount1 > 0 gives 7 rows.
            return mCount1>0? mList.size()+3:mList.size()+2;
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
            int type = getItemViewType(position);
            if(type == ITEM_VIEW_TYPE_1){
                ViewHolder2 holder2;
                if(convertView == null){
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_remind_item_top, parent, false);
                    holder2 = new ViewHolder2();
                    holder2.iconIv = (ImageView)convertView.findViewById(R.id.iv_forum_remind_item_top_icon);
                    holder2.titleTv = (TextView)convertView.findViewById(R.id.tv_forum_remind_item_top_title);
                    holder2.countTv = (TextView)convertView.findViewById(R.id.new_msg_count);
                    holder2.mCountLayout = (FrameLayout)convertView.findViewById(R.id.new_msg_count_layout);
                    convertView.setTag(holder2);
                }else{
                    holder2 = (ViewHolder2)convertView.getTag();
                }
                // Row 0 is system messages and row 1 is new friends. Each has its own unread
                // badge.
                if(position == 0){
                    holder2.titleTv.setText(getResources().getString(R.string.forum_system_messages));
                    if(mCount2>0) {
                        holder2.mCountLayout.setVisibility(View.VISIBLE);
                        String countStr = "";
                           countStr = Integer.toString(mCount2);
                        // Badges show at most "9+", so 10 and above look the same.
                        if(mCount2>9){
                            countStr = "9+";
                        }
                        holder2.countTv.setText(countStr);
                    }else{
                        holder2.mCountLayout.setVisibility(View.GONE);
                    }
                    
                }else{
                    holder2.iconIv.setBackgroundResource(R.drawable.forum_new_friends);
                    holder2.titleTv.setText(getResources().getString(R.string.forum_new_friend));
                    if(mCount3>0) {
                        holder2.mCountLayout.setVisibility(View.VISIBLE);
                        String countStr = "";
                           countStr = Integer.toString(mCount3);
                        if(mCount3>9){
                            countStr = "9+";
                        }
                        holder2.countTv.setText(countStr);
                    }else{
                        holder2.mCountLayout.setVisibility(View.GONE);
                    }
                }
                      
            }else if(type == ITEM_VIEW_TYPE_3){
                ViewHolder3 holder3;
                if(convertView == null){
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_remind_item_bottom, parent, false);
                    holder3 = new ViewHolder3();
                    holder3.hintTv = (TextView)convertView.findViewById(R.id.tv_forum_remind_item_bottom);
                    convertView.setTag(holder3);
                }else{
                    holder3 = (ViewHolder3)convertView.getTag();
                }          
                // Tapping the footer switches to the full list. With mCount1 at 0, the footer row
                // disappears.
                holder3.hintTv.setOnClickListener(new OnClickListener() {
                    @Override  
                    public void onClick(View v) {
                        mCount1 = 0;
                        mAdapter.setListData(mMsgList);
                    }
                });      
            }else if(type == ITEM_VIEW_TYPE_2){
                ViewHodler viewHodler;
                if(convertView == null){
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_remind_item, parent, false);
                    viewHodler = new ViewHodler();
                    viewHodler.avatarIv = (ImageView)convertView.findViewById(R.id.iv_post_avatar);
                    viewHodler.authorTv = (TextView)convertView.findViewById(R.id.tv_post_author);
                    viewHodler.timeTv = (TextView)convertView.findViewById(R.id.tv_post_time);
                    viewHodler.subjectTv = (TextView)convertView.findViewById(R.id.tv_post_subject);
                    viewHodler.replyTv = (TextView)convertView.findViewById(R.id.tv_post_reply);
                    viewHodler.replyBtn = (Button)convertView.findViewById(R.id.btn_post_reply);
                    convertView.setTag(viewHodler);
                }else{
                    viewHodler = (ViewHodler)convertView.getTag();
                }
                // Message rows are offset by the two header rows.
                final ForumMessageItemX32 post = mList.get(position - 2);
                if(Commons.verifyURL(post.avatarurl)){
                    ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHodler.avatarIv, 
                            R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                    mImageLoader.get(post.avatarurl, listener);
                }else{
                    viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
                }
                
                
                if(post.author!=null && post.author.length()!=0){
                    viewHodler.authorTv.setText(post.author);
                }else{
                    viewHodler.authorTv.setText("");
                }
                //判断是否为原贴
                if(post.uid == 0 && post.author.isEmpty() && post.actorusername.isEmpty()){
                    viewHodler.replyTv.setText(getResources().getString(R.string.forum_orignal_post)+post.subject);
                    viewHodler.subjectTv.setText(Html.fromHtml(post.note));
                    viewHodler.replyBtn.setVisibility(View.GONE);
                    viewHodler.timeTv.setText("");
                }else{
                    String date = Commons.getTime(post.dateline);
                    viewHodler.timeTv.setText(Commons.convertTime(date));
                    
                    Commons.getSubstring(post.note, "</dt><dd>", "</dd>");
                    viewHodler.replyBtn.setVisibility(View.VISIBLE);
                    viewHodler.replyTv.setText(getResources().getString(R.string.forum_orignal_post)+post.subject);
                    viewHodler.subjectTv.setText(Html.fromHtml(post.note));
                    viewHodler.replyBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mOnReplyInterface != null){
                                mOnReplyInterface.onReply(0, post.tid, post.pid, post.author);
                            }
                        }
                    });
                    viewHodler.authorTv.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            goToUserCenter(post.authorid,post.actorusername);
                        }
                    });
                    viewHodler.avatarIv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToUserCenter(post.authorid,post.actorusername);
                        }
                    });
                }
            }else{
                ViewHolder4 viewHodler;
                if(convertView == null){
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_remind_item_mine, parent, false);
                    viewHodler = new ViewHolder4();
                    viewHodler.timeTv = (TextView)convertView.findViewById(R.id.tv_remind_item_time);
                    viewHodler.subjectTv = (TextView)convertView.findViewById(R.id.tv_remind_item_content);
                    convertView.setTag(viewHodler);
                }else{
                    viewHodler = (ViewHolder4)convertView.getTag();
                }
                ForumMessageItemX32 post = mList.get(position - 2);
                String date = Commons.getTime(post.dateline);
                viewHodler.timeTv.setText(Commons.convertTime(date));
                if(type==ITEM_VIEW_TYPE_4){
                    // actorusername holds "<count>\t<comma-separated names>". When exactly five
                    // names are listed and the count is above 5, the five names are shown followed
                    // by "等N人". When the name count is not five, the raw name string is shown. A
                    // count that does not parse leaves only the title.
                    String[] arrStr = post.actorusername.split( "\t" );
                    if(arrStr!=null && arrStr.length>1){
                        StringBuilder s = new StringBuilder();
                        String[] users = arrStr[1].split(","); 
                        if(users!=null && users.length==5){
                            try{
                                int num = Integer.parseInt(arrStr[0]);
                                if(num > 5){
                                    s.append("<font color=\"#4a57a1\">");
                                    for(int i=0;i<5;++i){
                                        s.append(users[i]);
                                        if(i<4){
                                            s.append(", ");
                                        }
                                    }
                                    s.append("</font> 等").append(arrStr[0]).append("人回复了您关注的主题");
                                }
                            }catch(NumberFormatException e){
                                
                            }
                            
                        }else{
                            s.append("<font color=\"#4a57a1\">").append(arrStr[1]).append("</font> 回复了您关注的主题");
                        }
                        // The thread title is taken from the note between "主题" and "<em>" and
                        // highlighted.
                        String title = Commons.getSubstring(post.note, "主题", "<em>");
                        s.append("<font color=\"#4a57a1\"> ").append(title).append(" </font>");
                        // Commas are widened to ", " across the whole built string, including the
                        // title.
                        viewHodler.subjectTv.setText(Html.fromHtml(s.toString().replace(",", ", ")));
                    }
                }else if(type==ITEM_VIEW_TYPE_5){
                    viewHodler.subjectTv.setText(Html.fromHtml(post.note));
                }else if(type==ITEM_VIEW_TYPE_6){
                    // Only the note part between "<div>" and "<em>" is shown, with the thread
                    // title inside it highlighted.
                    String note = Commons.getSubstring(post.note, "<div>", "<em>");
                    if(note != null){
                        String title = Commons.getSubstring(note, "您的主题", "回复数超过了");
                        if(title!=null){
                            String line = "<font color=\"#4a57a1\">"+title+"</font>";
                            note = note.replace(title, line);
                          
                        }
                        
                        
                    }
                    viewHodler.subjectTv.setText(note != null ? Html.fromHtml(note) : "");
                }
            }
            return convertView;
        }
        
        class ViewHolder2 {
            public ImageView iconIv;
            public TextView titleTv;
            public TextView countTv;
            public FrameLayout mCountLayout;
        }

        class ViewHolder3 {
            public TextView hintTv;
        }
        
        class ViewHolder4 {
            public TextView timeTv;
            public TextView subjectTv;
        }

        class ViewHodler {
            public ImageView avatarIv;
            public TextView authorTv;
            public TextView timeTv;
            public TextView subjectTv;
            public TextView replyTv;
            public Button replyBtn;
        }
        
    }
    
    public ListView getRefreshableView(){
        return mListView.getRefreshableView();
    }
    
    /**
     * Opens the thread with the given tid.
     */
    private void goToPostDetail(int tid){
        Intent intent = new Intent();
        intent.putExtra("tid", tid);
        intent.setClass(getContext(), ForumThreadDetailActivityX32.class);
        getContext().startActivity(intent);
    }
    
    /**
     * Opens the user page. Type 2 is passed with both the author id and the actor user name.
     */
    private void goToUserCenter(int authorId, String username) {
        Intent intent = new Intent(getContext(),ForumUserDetailActivityX32.class);
        intent.putExtra("type", 2);
        intent.putExtra("uid", authorId);
        intent.putExtra("username", username);
        getContext().startActivity(intent);
    }
}
