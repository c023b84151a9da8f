/*
 * Shows up to twenty threads of one forum in an embedded list, with a spinning loading image until
 * the data arrives. The constructors only inflate views; init(fid) then reads a stored flag that
 * picks one of two forum APIs and starts a background task that fetches and parses the thread list
 * into mPostList. When the task finishes on the UI thread, that list is copied into the adapter.
 * The same mNewApi flag decides which model class the adapter and the click handler cast each item
 * to, so items must have been built under the current flag value. Tapping a row opens the matching
 * thread detail activity with the post's fid and tid.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumPost;
import com.netease.gameservice.model.ForumPostX32;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivity;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumPostWidget extends LinearLayout implements AdapterView.OnItemClickListener {

    /**
     * Written by getPostList on the background thread and read in onPostExecute on the UI thread;
     * holds ForumPostX32 items when mNewApi is true and ForumPost items otherwise.
     */
    private List<Object> mPostList;

    private ListViewInScrollView mListView;
    private ListViewAdapter mListViewAdapter;

    private ImageView mLoading;
    private RelativeLayout mLoadingLayout;
    private Animation mAnimation;

    private ImageLoader mImageLoader;

    /**
     * Forum id given to init; used to build the thread list URL and copied into each new-API post.
     */
    private int mFid;

    /**
     * Read once per initData from stored app data, defaulting to true when nothing is stored.
     */
    private boolean mNewApi;

    //一次拉取帖子的总数
    private final static int MAX_NUM = 20;

    /**
     * Constructors only build the view tree; no data loads and clicks are not handled until init
     * is called.
     */
    public ForumPostWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ForumPostWidget(Context context) {
        super(context);
        initView(context);
    }

    /**
     * initData must run first because it creates the adapter and starts the fetch; calling init
     * again starts another task and replaces the adapter.
     */
    public void init(int fid) {
        initData(fid);
        setListener();
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.forum_post_widget_layout, this);
        mListView = (ListViewInScrollView)findViewById(R.id.lv_forum_subject);
        mListView.setDividerHeight(0);

        mLoading = (ImageView)findViewById(R.id.iv_loading);
        mLoadingLayout = (RelativeLayout)findViewById(R.id.rlayout_loading);
        mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_animation);
    }

    /**
     * The loading layout stays visible and the list hidden until GetDataTask.onPostExecute swaps
     * them back.
     */
    private void initData(int fid) {
        mImageLoader = new ImageLoader(((GameServiceApplication)getContext()
                .getApplicationContext()).getVolleyRequestQueue(), ImageLruCache.getInstance(getContext()));

        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);

        mLoadingLayout.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mLoading.startAnimation(mAnimation);

        // Chosen before the task starts because getPostList, getView and onItemClick all branch on
        // this value.
        mNewApi = AppDataHelper.getInstance(getContext()).getBoolean("forum_new_api", true);

        mFid = fid;
        // A fresh list is created before execute so the background task fills this instance.
        mPostList = new ArrayList<Object>();
        new GetDataTask().execute();
    }

    private void setListener() {
        mListView.setOnItemClickListener(this);
    }

    /**
     * Runs on the background thread. Returns false when the response is null or the JSON cannot be
     * parsed; a parse error partway through the loop can leave some posts already added.
     */
    private boolean getPostList() {
        if (mNewApi) {
            String result = "";
            String url = ForumUrlHelperX32.threadListUrl(getContext(), mFid) + "1";
            result = ForumUrlHelperX32.getData(getContext(), url, 0);
            if (result != null) {
                try {
                    JSONObject jstr = new JSONObject(result);
                    jstr = jstr.getJSONObject("Variables");
                    JSONArray jsonarr = jstr.getJSONArray("forum_threadlist");
                    mPostList.clear();
                    // Stops at MAX_NUM entries: a response with 35 threads yields 20 rows, one
                    // with 5 yields 5.
                    for (int i = 0; i < jsonarr.length() && i < MAX_NUM; i++) {
                        ForumPostX32 fp = new ForumPostX32(jsonarr.getJSONObject(i));
                        // The new-API model gets its fid and avatar URL here, from the widget's
                        // fid and the post's author id, because onItemClick and getView read these
                        // fields.
                        fp.fid = mFid;
                        fp.avatar = ForumUrlHelperX32.makeAvatarUrl(getContext(), fp.authorid);
                        mPostList.add(fp);
                    }
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else {
            String result = "";
            String url = ForumUrlHelper.threadListUrl(getContext(), mFid) + "1";
            result = ForumUrlHelper.getData(getContext(), url);
            if (result != null) {
                try {
                    JSONObject jstr = new JSONObject(result);

                    JSONObject jresult = jstr.getJSONObject("result");
                    // optInt gives 0 when "code" is absent, so a missing code is handled like any
                    // non-200 value.
                    int code = jresult.optInt("code");

                    // On a non-200 code the list is neither cleared nor filled, yet the method
                    // still returns true, so the adapter is refreshed with whatever mPostList
                    // already holds, which is empty on the first load.
                    if (200 == code) {
                        JSONArray jsonarr = jstr.getJSONArray("threadlist");

                        mPostList.clear();
                        for (int i = 0; i < jsonarr.length() && i < MAX_NUM; i++) {
                            ForumPost fp = new ForumPost(jsonarr.getJSONObject(i));
                            mPostList.add(fp);
                        }
                    }
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The item's class is cast by the current mNewApi value, so it relies on the list having
        // been built under the same flag; the old-API fid comes from the parsed post rather than
        // from mFid.
        Intent intent = new Intent();
        int fid = 0;
        int tid = 0;
        if (mNewApi) {
            ForumPostX32 fp = (ForumPostX32)parent.getAdapter().getItem(position);
            intent.setClass(getContext(), ForumThreadDetailActivityX32.class);
            fid = fp.fid;
            tid = fp.tid;
        } else {
            ForumPost fp = (ForumPost)parent.getAdapter().getItem(position);
            intent.setClass(getContext(), ForumThreadDetailActivity.class);
            fid = fp.fid;
            tid = fp.tid;
        }
        intent.putExtra("fid", fid);
        intent.putExtra("tid", tid);
        intent.putExtra("anoymous", false);
        getContext().startActivity(intent);
    }

    /**
     * Lets a host hide the bottom spacer view, for example when the widget is the last block on a
     * screen.
     */
    public void setBottomGapGone() {
        findViewById(R.id.v_bottom_gap).setVisibility(View.GONE);
    }

    /**
     * doInBackground calls getPostList off the UI thread; onPostExecute runs on the UI thread
     * where views may be touched.
     */
    class GetDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return getPostList();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The loader is hidden whatever the result, so a failed fetch shows an empty list
            // instead of spinning forever.
            mLoading.clearAnimation();
            mLoadingLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

            // The null check guards the unboxing of the Boolean result.
            if (result != null && result) {
                mListViewAdapter.setListData(mPostList);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Renders each post as a row, reading fields from either model class according to mNewApi.
     */
    class ListViewAdapter extends BaseAdapter {

        private List<Object> mList;

        public ListViewAdapter() {
            super();
            mList = new ArrayList<Object>();
        }

        /**
         * Copies the elements into the adapter's own list, so later clears of the source list do
         * not change what is shown until the next call.
         */
        public void setListData(List<Object> list) {
            mList.clear();
            for (Object obj : list) {
                mList.add(obj);
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        /**
         * Every row reports id 0; the click handler works from position, not id.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a row only when no recycled view is offered and caches its child views in a
         * ViewHolder stored as the tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHodler;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_post_item, parent, false);
                viewHodler = new ViewHolder();
                viewHodler.avatarIv = (ImageView)convertView.findViewById(R.id.iv_post_avatar);
                viewHodler.authorTv = (TextView)convertView.findViewById(R.id.tv_post_author);
                viewHodler.timeTv = (TextView)convertView.findViewById(R.id.tv_post_time);
                viewHodler.subjectTv = (TextView)convertView.findViewById(R.id.tv_post_subject);
                viewHodler.comNumTv = (TextView)convertView.findViewById(R.id.tv_forum_comment_num);
                viewHodler.readNumTv = (TextView)convertView.findViewById(R.id.tv_forum_read_num);
                viewHodler.waterMarkIv = (ImageView)convertView.findViewById(R.id.iv_post_watermark);

                convertView.setTag(viewHodler);
            } else {
                viewHodler = (ViewHolder)convertView.getTag();
            }

            String avatar = null;
            String author = null;
            String lastpost = null;
            String subject = null;
            int replies = 0;
            int views = 0;
            int digest = 0;

            if (mNewApi) {
                ForumPostX32 fp = (ForumPostX32)mList.get(position);
                avatar = fp.avatar;
                author = fp.author;
                lastpost = fp.lastpost;
                subject = fp.subject;
                replies = fp.replies ;
                views = fp.views ;
                digest = fp.digest ; 
            } else {
                ForumPost fp = (ForumPost)mList.get(position);
                avatar = fp.avatar_uc;
                author = fp.author;
                lastpost = fp.lastpost;
                subject = fp.subject;
                replies = fp.replies;
                views = fp.views;
                // The old API gives digest as a string; an unparsable value leaves digest at 0,
                // which hides the watermark.
                try {
                    digest = Integer.parseInt(fp.digest);
                } catch (NumberFormatException e) {
                }
            }

            // The avatar is fetched only when the URL passes verifyURL and the author is
            // non-empty; the listener shows the default image while loading and on error.
            if (Commons.verifyURL(avatar) && author != null && author.length() > 0) {
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHodler.avatarIv, R.drawable.noavatar_middle,
                        R.drawable.noavatar_middle);
                mImageLoader.get(avatar, listener);
            } else {
                viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
            }

            // One anonymous-author string from the server is replaced by the display string for
            // anonymous users.
            if (author != null && author.equals(getResources().getString(R.string.forum_anonymous1))) {
                viewHodler.authorTv.setText(getResources().getString(R.string.forum_anonymous));
            } else {
                viewHodler.authorTv.setText(author);
            }

            viewHodler.timeTv.setText(Commons.convertTime(lastpost));
            viewHodler.subjectTv.setText(Html.fromHtml(subject));

            viewHodler.comNumTv.setText(Commons.convertCount(replies));
            viewHodler.readNumTv.setText(Commons.convertCount(views));

            // The colour is set on every bind because row views are recycled.
            viewHodler.subjectTv.setTextColor(getResources().getColor(R.color.forum_text_color));

            if (digest > 0) {
                viewHodler.waterMarkIv.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the watermark's space, so rows with and without
                // it keep the same layout.
                viewHodler.waterMarkIv.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Holds the row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        class ViewHolder {
            public ImageView avatarIv;
            public TextView authorTv;
            public TextView timeTv;
            public TextView subjectTv;
            public TextView comNumTv;
            public TextView readNumTv;
            public ImageView waterMarkIv;

        }
    }

}
