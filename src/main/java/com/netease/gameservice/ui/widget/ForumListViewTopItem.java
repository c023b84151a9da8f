/*
 * Shows the pinned forum posts as a ListView that first lists only the first DEFAULT_ITEM_NUM
 * posts, with an arrow that switches between that preview and the full list. init must be called
 * first: it takes the preview prefix, inflates the layout, then sets up the adapter and reads the
 * stored game id. Tapping a row opens the thread detail screen and records the post as read under
 * a game_fid_tid key. The adapter uses the same key to grey out read titles. Each time the adapter
 * gets new data, the ListView height is set to the sum of its rows.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumPost;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;

import java.util.ArrayList;
import java.util.List;

public class ForumListViewTopItem extends LinearLayout implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    private static final String TAG = "ForumListViewTopItem";

    /**
     * Full list of pinned posts, kept by reference from init.
     */
    private List<ForumPost> mTopPostList;

    /**
     * Preview holding at most the first DEFAULT_ITEM_NUM posts of mTopPostList.
     */
    private List<ForumPost> mTopPostList2;

    private ImageView mArrowIv;

    private RelativeLayout mArrowLayout;

    private ListView mListView;

    private TopAdapter mAdapter;

    public final static int DEFAULT_ITEM_NUM = 3;

    /**
     * True while the preview is shown and the arrow points down.
     */
    private boolean mDown;

    /**
     * Read from AppDataHelper under "forum_game_id", or 0 when unset; it is the first part of
     * every read-state key.
     */
    private int mGameId;

    public ForumListViewTopItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForumListViewTopItem(Context context) {
        super(context);
    }

    private void initView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.forum_listview_top_item_layout,
                this);
        mListView = (ListView) v.findViewById(R.id.lv_forum_post_top);
        mArrowLayout = (RelativeLayout) v.findViewById(R.id.forum_post_item_top_down);
        mArrowLayout.setOnClickListener(this);
        mArrowIv = (ImageView) v.findViewById(R.id.forum_post_item_top_arrow);
        mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.forum_divider_color)));
        mListView.setDividerHeight(1);
        mListView.setOnItemClickListener(this);
    }

    private void initData() {
        // Must follow initView, because it uses mListView and mArrowIv.
        mAdapter = new TopAdapter();
        mListView.setAdapter(mAdapter);
        mAdapter.setListData(mTopPostList2);
        mArrowIv.setBackgroundResource(R.drawable.forum_down_more);
        mDown = true;
        AppDataHelper adHelper = AppDataHelper.getInstance(getContext());
        mGameId = adHelper.getInt("forum_game_id", 0);
    }

    public void init(List<ForumPost> postList) {
        mTopPostList = postList;
        mTopPostList2 = new ArrayList<ForumPost>();
        for (int i = 0; i < postList.size() && i < DEFAULT_ITEM_NUM; i++) {
            mTopPostList2.add(postList.get(i));
        }
        initView();
        initData();
        // With three posts or fewer the preview already holds everything, so the arrow is hidden.
        if (mTopPostList.size() <= DEFAULT_ITEM_NUM) {
            mArrowLayout.setVisibility(View.GONE);
        } else {
            mArrowLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The preview is a prefix of the full list, so a position in either list refers to the
        // same post in mTopPostList.
        if (position < mTopPostList.size()) {
            ForumPost postItem = mTopPostList.get(position);
            String user = postItem.author;
            // A null or empty author marks the post as anonymous for the detail screen.
            boolean anoymous = (user == null || user.length() == 0) ? true : false;
            goToPostDetail(postItem.fid, postItem.tid, anoymous);
        }
    }

    private void goToPostDetail(int fid, int tid, boolean anoymous) {
        Intent intent = new Intent();
        intent.putExtra("tid", tid);
        intent.putExtra("fid", fid);
        intent.putExtra("anoymous", anoymous);
        intent.setClass(getContext(), ForumThreadDetailActivity.class);
        getContext().startActivity(intent);

        StringBuilder builder = new StringBuilder();
        // The key joins game id, fid and tid with underscores; for example game 12, fid 5 and tid
        // 300 give "12_5_300", which getView queries.
        builder.append(mGameId).append("_").append(fid).append("_").append(tid);
        ForumHelper.insertPostState(getContext(), builder.toString());
        // Redraws so the tapped title turns grey straight away.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forum_post_item_top_down:
                topShowMore(mListView);
                break;
        }
    }

    private void topShowMore(ListView lv) {
        // When the full list is no longer than the preview, only a toast is shown, yet the state
        // and arrow still flip to expanded.
        if (mDown) {
            if (mTopPostList.size() <= DEFAULT_ITEM_NUM) {
                Commons.toast(getContext(), "没有更多了", Toast.LENGTH_SHORT);
            } else {
                mAdapter.setListData(mTopPostList);
            }
            mDown = false;
            mArrowIv.setBackgroundResource(R.drawable.forum_up_less);
        } else {
            mAdapter.setListData(mTopPostList2);
            mDown = true;
            mArrowIv.setBackgroundResource(R.drawable.forum_down_more);
        }
    }


    class TopAdapter extends BaseAdapter {
        private List<ForumPost> mList = new ArrayList<ForumPost>();

        public TopAdapter() {
        }

        /**
         * Copies the items into the adapter's own list, so swapping between the preview and the
         * full list never changes either source list.
         */
        public void setListData(List<ForumPost> list) {
            mList.clear();
            for (ForumPost item : list) {
                mList.add(item);
            }
            notifyDataSetChanged();
            // Resizes the list after every data change, so the view grows and shrinks with the
            // number of rows.
            setListViewHeight(mListView);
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
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.forum_post_item_top_listview_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.typeTv = (TextView) convertView
                        .findViewById(R.id.tv_forum_top_item_type);
                viewHolder.titleTv = (TextView) convertView
                        .findViewById(R.id.tv_forum_top_item_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ForumPost postItem = mList.get(position);
            // Every row gets the same pinned label and blue style; only the title text and its
            // colour depend on the post.
            viewHolder.typeTv.setText(getResources().getString(R.string.forum_post_top));
            viewHolder.typeTv.setTextColor(getResources().getColor(
                    R.color.forum_top_item_shape_blue));
            viewHolder.typeTv.setBackgroundResource(R.drawable.forum_top_item_blue_shape);
            // The subject is parsed as HTML, so its markup is rendered and not shown as raw text.
            viewHolder.titleTv.setText(Html.fromHtml(postItem.subject));
            StringBuilder builder = new StringBuilder();
            builder.append(mGameId).append("_").append(postItem.fid).append("_")
                    .append(postItem.tid);            
            boolean read = ForumHelper.queryPostState(getContext(), builder.toString());
            if (read) {
                viewHolder.titleTv.setTextColor(getResources().getColor(
                        R.color.forum_gray_text_color));
            } else {
                viewHolder.titleTv.setTextColor(getResources().getColor(R.color.forum_text_color));
            }
            return convertView;
        }

        class ViewHolder {
            TextView typeTv;

            TextView titleTv;
        }
    }

    // For measuring ListView's height
    private void setListViewHeight(ListView listView) {
        // Fixes the height so that all rows are shown at once; for example three rows of 60 px
        // with a 1 px divider give 180 + 3 - 1 = 182. measure(0, 0) measures each row with
        // unspecified size, and the list must already have layout params.
        ListAdapter mListAdapter = listView.getAdapter();
        if (mListAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < mListAdapter.getCount(); i++) {
                View listItem = mListAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + listView.getDividerHeight() * mListAdapter.getCount() - 1;
            listView.setLayoutParams(params);
        }
    }

    /**
     * Public entry point to recompute the height with the current adapter data.
     */
    public void resetHeight() {
        setListViewHeight(mListView);
    }
}
