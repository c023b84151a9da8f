/*
 * Lists the user's favourite forum threads, fetched page by page from the forum host, in a
 * pull-to-refresh list, and lets a row be opened in ForumThreadDetailActivity or removed after a
 * confirm dialog. onCreate builds the views, then the image loader and adapter, then starts
 * RefreshThreadTask. That task fetches page 1 off the UI thread into mPostList and then, on the UI
 * thread, copies it into PostsAdapter. Pulling down repeats that refresh, and pulling up runs
 * LoadFavTask, which appends the next page until mPageIndex reaches the server's maxpage. A long
 * press records the row, and DeleteTask asks the server to remove that thread and drops it from
 * mPostList on success; the tasks share mPostList, mPageIndex, mMaxPage, mMaxId and mDeleteIndex
 * as plain fields.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumCollectItem;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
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
 * Serves as the back-button click listener and as the pull-to-refresh listener for both ends of
 * the list.
 */
public class ForumMyCollectActivity extends BaseActivity implements OnClickListener, OnRefreshListener2<ListView> 
{
    private static final String TAG = "ForumMyCollectActivity";
    private PullToRefreshListView mListView;
    /**
     * Working copy of the favourites, filled on background threads by getFavlist and loadMoreFav;
     * the adapter keeps its own copy, so changes here reach the screen only through setListData.
     */
    private List<ForumCollectItem> mPostList;
    private PostsAdapter mAdapter;
    private ImageLoader mImageLoader;

    /**
     * True from getFav until a refresh succeeds, while the full-screen LoadingWidget is shown
     * instead of the list; a failed load leaves it true so a tap can retry.
     */
    private boolean mIsFirst;
    private LinearLayout mContentLayout;
    private LoadingWidget mLoadingView;
    private Dialog mProgressDialog;
    private View mfootDiView;

    /**
     * Last page number merged into mPostList; a refresh resets it to 1 and each successful
     * load-more adds one.
     */
    private int mPageIndex;
    /**
     * Page count from the server's maxpage field; it starts at Integer.MAX_VALUE so it cannot
     * equal mPageIndex before the first reply is read.
     */
    private int mMaxPage;
    /**
     * Raw list-view position of the long-pressed row, so the item sits at mDeleteIndex-1 in
     * mPostList; set to -1 after a successful delete.
     */
    private int mDeleteIndex;

    /**
     * mMaxId holds the largest numeric tid of the latest refresh and mPreMaxId the value from the
     * refresh before it; equal values mean no new favourite arrived. Both start at 0.
     */
    private int mPreMaxId;
    private int mMaxId;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_my_collect_layout);
        LinearLayout backTv = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        backTv.setOnClickListener(this);
        TextView titleTv = (TextView) findViewById(R.id.titlebar_title);
        titleTv.setText(getResources().getString(R.string.my_collect));
        
        // initView must run first, because initData attaches the adapter to mListView, which
        // initView looks up.
        initView();
        initData();
        getFav();
    }

    
    @Override
    public void onClick(View v) 
    {
        switch(v.getId())
        {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        default:
            break;
        }
    }

    
    private void initData()
    {
        RequestQueue requestQueue = ((GameServiceApplication)getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(this));
        mAdapter = new PostsAdapter();
        mListView.setAdapter(mAdapter);

        mPostList = new ArrayList<ForumCollectItem>();
        mPageIndex = 1;
        mMaxPage = Integer.MAX_VALUE;
    }
    
    private void initView()
    {
        mListView = (PullToRefreshListView) findViewById (R.id.lv_forum_my_collect_list);
        mListView.getRefreshableView().setDividerHeight(0);
       
        initPullToRefresh();
        
        mListView.setOnItemClickListener(new OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                // The code treats position 0 as the pull-to-refresh header, so position 1 is
                // mPostList item 0; any position outside the list, the header included, is
                // ignored.
                int truePos = position-1;
                if (truePos < 0 || truePos >= mPostList.size()) 
                {
                    return;
                }
                String author = mPostList.get(truePos).author;
                // A thread with no author name is opened as anonymous.
                boolean AnonymousEnable = false;
                if (null == author || author.length() == 0)
                    AnonymousEnable = true;
                
                Intent intent = new Intent();
                // tid and fid are sent as ints; if tid is not numeric, neither extra is added, and
                // if only fid fails, just fid is missing, but the detail screen still opens.
                try {
                    intent.putExtra("tid", Integer.parseInt(mPostList.get(truePos).tid));
                     intent.putExtra("fid", Integer.parseInt(mPostList.get(truePos).fid));
                } catch (Exception e) {}
                
                intent.putExtra("anoymous", AnonymousEnable);   // 是否匿名贴
                // 设置类名实现跳转
                intent.setClass(ForumMyCollectActivity.this, ForumThreadDetailActivity.class);
                // 执行意图跳转
                startActivity(intent);
            }
        });
        
        mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored unadjusted; DeleteTask subtracts one before indexing mPostList.
                mDeleteIndex = position;
            
                onLongClick();
                return true;
            }
        });
        
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_collect_content);
    }

    
    /**
     * Asks for confirmation; only the right-hand confirm button shows the progress dialog and
     * starts DeleteTask, which cancels that dialog when it finishes.
     */
    private void onLongClick()
    {
        final DialogNormal  dialog = new DialogNormal(this, R.style.NoTitleDialog);
        dialog.setData("", "删除该收藏？", "取消", "确定");
        dialog.mLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.mRightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                mProgressDialog = DialogWithProgressbar.createLoadingDialog(ForumMyCollectActivity.this, getString(R.string.forum_collect_delete));
                mProgressDialog.show();
                
                new DeleteTask().execute();
            }
        });
        dialog.show();
    }
    
    private void initPullToRefresh()
    {
        // BOTH enables pull-down refresh (onPullDownToRefresh) and pull-up load-more
        // (onPullUpToRefresh).
        mListView.setMode(Mode.BOTH);
        mListView.setOnRefreshListener(this);
        
        // The proxy for (true, false) sets only the top header labels, and the proxy for (false,
        // true) only the bottom footer labels.
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString (R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString (R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString (R.string.release_to_refresh));
        
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString (R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString (R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString (R.string.release_to_load));
    }
    
    /**
     * Full-screen load used at start and by the retry tap: it hides the list behind LoadingWidget
     * and marks the load as first so RefreshThreadTask updates that widget.
     */
    private void getFav()
    {
        mIsFirst = true;
        
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mContentLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        
        new RefreshThreadTask().execute();
    }
    
    
    /**
     * Runs on a background thread, replacing mPostList with page 1 and recording mMaxPage and
     * mMaxId. It returns false when no reply arrives or the JSON fails before code 200 is read,
     * and true for any parsed reply, so a non-200 code leaves mPostList unchanged yet reports
     * success.
     */
    private boolean getFavlist() 
    {
        String hostUrl = ForumHelper.getHostUrl(this);
        String urlFormat = hostUrl + "request_name=my&item=favorites&type=thread&page=1";
        String url = urlFormat;
        String data = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);     
        int code = 0;
        if (null != data) {
            LogHelper.i(TAG, data);
            try {
                JSONObject json = new JSONObject(data);
                JSONObject result = json.getJSONObject("result");
                // maxpage is read before code, so a reply without it throws while code is still 0
                // and the method returns false.
                mMaxPage = json.getInt("maxpage");
                code = result.getInt("code");
                if (200 == code) {
                    JSONArray postlistArray = json.getJSONArray("favlist");
                    mPostList.clear();
                    // Takes the maximum over numeric tids only, skipping non-numeric ones; an
                    // empty list leaves Integer.MIN_VALUE. Example: tids 12, 40 and 7 give mMaxId
                    // 40.
                    mMaxId = Integer.MIN_VALUE;
                    for( int i = 0; i < postlistArray.length(); ++i ) {
                        ForumCollectItem post = new ForumCollectItem(postlistArray.getJSONObject(i));
                        mPostList.add(post);
                        try {
                            int tid = Integer.parseInt(post.tid);
                            if (tid > mMaxId) {
                                mMaxId = tid;
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            } catch (JSONException e) {
                // Once code 200 has been read, a later parse error still reports success and keeps
                // whatever items were added after the clear.
                if (200 == code) {
                    return true;
                }
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Runs on a background thread and appends page mPageIndex+1 without changing mPageIndex or
     * mMaxPage; LoadFavTask advances the index. It follows the same return rules as getFavlist.
     */
    private boolean loadMoreFav()
    {
        // With maxpage 3, pages 2 and 3 are fetched as mPageIndex goes from 1 to 2 to 3; after
        // that this returns false without making a request.
        if (mMaxPage == mPageIndex) {
            return false;
        }
        String hostUrl = ForumHelper.getHostUrl(this);
        String urlFormat = hostUrl + "request_name=my&item=favorites&type=thread&page=%d";
        urlFormat = String.format(urlFormat, mPageIndex+1);

        String url = urlFormat;
        String data = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);     
        int code = 0;
        if (null != data) {
            try {
                JSONObject json = new JSONObject(data);
                JSONObject result = json.getJSONObject("result");                
                code = result.getInt("code");
                if (200 == code) {
                    JSONArray postlistArray = json.getJSONArray("favlist");
                    for( int i = 0; i < postlistArray.length(); ++i ) {
                        ForumCollectItem post = new ForumCollectItem(postlistArray.getJSONObject(i));
                        mPostList.add(post);
                    }
                }
            } catch (JSONException e) {
                if (200 == code) {
                    return true;
                }
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps its own copy of the items, so the list view sees only changes pushed on the UI thread
     * through setListData.
     */
    class PostsAdapter extends BaseAdapter 
    {
        private List<ForumCollectItem> mList;

        public PostsAdapter() 
        {
            mList = new ArrayList<ForumCollectItem>();
        }

        /**
         * Copies the items one by one instead of keeping the caller's list, then redraws the rows.
         */
        public void setListData(List<ForumCollectItem> list)
        {
            mList.clear();
            
            for ( ForumCollectItem item : list) 
            {
                mList.add(item);
            }
            
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() 
        {
            return mList.size();
        }

        @Override
        public Object getItem(int position) 
        {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports 0; the click handlers here use positions, not ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            
            // Inflates a row and caches its child views once; recycled rows reuse the ViewHolder
            // stored in the tag.
            if (null == convertView) 
            {
                convertView = LayoutInflater.from(ForumMyCollectActivity.this).inflate(R.layout.forum_post_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.avatarIv     = (ImageView)convertView.findViewById(R.id.iv_post_avatar);
                viewHolder.authorTv     = (TextView)convertView.findViewById(R.id.tv_post_author);
                viewHolder.timeTv       = (TextView)convertView.findViewById(R.id.tv_post_time);
                viewHolder.subjectTv    = (TextView)convertView.findViewById(R.id.tv_post_subject);
                viewHolder.comNumTv     = (TextView)convertView.findViewById(R.id.tv_forum_comment_num);
                viewHolder.readNumTv    = (TextView)convertView.findViewById(R.id.tv_forum_read_num);
                convertView.setTag(viewHolder);
            }
            else 
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            final ForumCollectItem post = mList.get(position);
            
            // The avatar is requested only for a valid URL and a named author; anonymous rows get
            // the default image, which also shows while loading and on error.
            if( Commons.verifyURL(post.avatar_uc) && null != post.author && post.author.length() > 0)
            {
                ImageListener listener = ImageLoader.getImageListener(viewHolder.avatarIv, 
                        R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                mImageLoader.get(post.avatar_uc, listener);
            }
            else 
            {
                viewHolder.avatarIv.setImageResource(R.drawable.noavatar_middle);
            }
            if( null != post.author && post.author.length() > 0)
            {
                viewHolder.authorTv.setText(post.author);
            }
            else 
            {
                viewHolder.authorTv.setText(getResources().getString(R.string.forum_anonymous));
            }
            
            viewHolder.timeTv.setText(Commons.convertTime(post.lastpost));
            // Subjects may contain HTML, which is rendered rather than shown as tags.
            viewHolder.subjectTv.setText(Html.fromHtml(post.subject));
            // A non-numeric replies value throws before the views count is set, so both counts are
            // skipped for that row.
            try {
                viewHolder.comNumTv.setText(Commons.convertCount(Integer.parseInt(post.replies)));
                viewHolder.readNumTv.setText(Commons.convertCount(Integer.parseInt(post.views)));
            } catch (Exception e) {
            }
            return convertView;
        }

        class ViewHolder
        {
            public ImageView avatarIv;
            public TextView authorTv;
            public TextView timeTv;
            public TextView subjectTv;
            public TextView comNumTv;
            public TextView readNumTv;
        }
    }

    
    /**
     * Removes the favourite at mDeleteIndex-1; the long press must set mDeleteIndex before execute
     * is called.
     */
    class DeleteTask extends AsyncTask<Void, Void, Boolean> 
    {
        @Override
        protected void onPostExecute(Boolean result) 
        {
            // onLongClick shows the progress dialog before execute, so it is cancelled whatever
            // the outcome.
            mProgressDialog.cancel();
            if (result == null || false == result) {
                // currently not process
            }
            else {
                // mDeleteIndex is a list-view position, so one is subtracted. Example: a long
                // press at position 3 removes mPostList item 2.
                mPostList.remove(mDeleteIndex-1);
                LogHelper.i(TAG, "delete " + mDeleteIndex);
                mDeleteIndex = -1;
                mAdapter.setListData(mPostList);
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            String hostUrl = ForumHelper.getHostUrl(ForumMyCollectActivity.this);
            String urlFormat = hostUrl + "request_name=my&item=favorites&tid=%s&action=remove ";
            urlFormat = String.format(urlFormat, mPostList.get(mDeleteIndex-1).tid);
            String url = urlFormat;

            String data = ForumUrlHelper.doHttpWithCookieAndTry(ForumMyCollectActivity.this, url, null, 0);
            if (null != data) {
                LogHelper.i(TAG, data);
                try {
                    JSONObject json = new JSONObject(data);
                    JSONObject result = json.getJSONObject("result");
                    int code = result.getInt("code");
                    String message = result.getString("message");
                    
                    // Success needs both code 200 and this exact message; any other reply, or no
                    // reply, leaves the list as it is.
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
     * Refreshes page 1 for both getFav and pull-down.
     */
    private class RefreshThreadTask extends AsyncTask<Void, Void, Boolean>
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override 
        protected void onPostExecute(Boolean result) 
        {
            if (null != result && result) {
                // A refresh restarts paging, so the next pull-up asks for page 2.
                mPageIndex = 1;
                
                // An empty reply also clears the adapter, so rows shown before do not stay
                // visible.
                mAdapter.setListData(mPostList);
                // Only the first load swaps out the loading widget: an empty result keeps it
                // visible with the empty hint, while a non-empty result reveals the list.
                if (mIsFirst) {
                    mLoadingView.hideLoadingImage();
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
            }
            else {
                // A failed first load turns the widget into a retry control: any touch-down reruns
                // getFav, and the listener consumes every touch.
                if (mIsFirst) {
                    mLoadingView.hideLoadingImage();
                    mLoadingView.showStateImage();
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.setText(getResources().getString(R.string.loading_fail));
                    mLoadingView.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch(event.getAction())
                            {
                            case MotionEvent.ACTION_DOWN:
                                getFav();
                                break;
                            }
                            return true;
                        }
                    });
                }
            }
            
            
            
            // Example: a first refresh topped by tid 40 moves mPreMaxId from 0 to 40 and finishes
            // at once; a later refresh still topped by 40 shows already_newest and holds the
            // header for 1000 ms. A failed refresh leaves mMaxId unchanged, so it also shows
            // already_newest.
            if (mMaxId == mPreMaxId) {
                mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.already_newest));   
                Handler handle = new Handler();
                handle.postDelayed(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            }        
            else {
                mPreMaxId = mMaxId;
                mListView.onRefreshComplete();           
            }
        
            
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Restores the normal refreshing label, which may still read already_newest from the
            // previous refresh.
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));   
            return getFavlist();
        }
    }
    
    private class LoadFavTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override 
        protected void onPostExecute(Boolean result) 
        {    
            // The check uses mPageIndex before any increment, so already_all appears on the pull
            // after the last page loaded, when loadMoreFav made no request.
            if (mMaxPage == mPageIndex) {
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.already_all));
                
                Handler handle = new Handler();
                handle.postDelayed(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            } else {
                // Puts the loading label back on both ends, since the footer may still read
                // already_all.
                mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.loading));               
                if (null != result && result) {
                    // Only a successful reply advances the page, so a failed page is requested
                    // again on the next pull.
                    mPageIndex++;
                    mAdapter.setListData(mPostList);
                }
                mListView.onRefreshComplete();
                super.onPostExecute(result);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            return loadMoreFav();
        }
    }
    
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
    {
        // Unlike getFav, this does not set mIsFirst, so the loading widget is left alone once a
        // refresh has succeeded.
        new RefreshThreadTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
    {
        new LoadFavTask().execute();
    }
}
