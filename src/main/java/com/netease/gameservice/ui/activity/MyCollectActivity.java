/*
 * Shows the user's saved articles from the local `my_collect` table, newest first. A row tap opens
 * the article, and an edit mode lets the user tick rows and delete them together. onResume reloads
 * mCollectItemList from the database and switches between the list and the empty hint. The adapter
 * reads that same list, and the click handlers change it or its per-item flags, so each change is
 * followed by notifyDataSetChanged. mIsEdit is the shared switch: the title-bar button flips it,
 * getView uses it to show tick buttons, and the row click handler uses it to choose between
 * ticking a row and opening the viewer.
 */
package com.netease.gameservice.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.CollectItem;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.LogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 我的收藏页面，提供删除收藏重要功能。
 *
 */
public class MyCollectActivity extends BaseActivity implements OnClickListener {
    private final static String TAG = "MyCollectActivity";
    private LinearLayout mBackBtn;
    private ImageButton mEditBtn;
    private ListView mListView;
    private RelativeLayout mDeleteAllLayout; // 批量删除按钮
    /**
     * False means browse mode; read by getView and both click paths, and set only by onEditClick
     * and onDeleteClick.
     */
    private boolean mIsEdit = false;
    private ListViewAdapter mAdapter;
    /**
     * The one list shared by the adapter and every handler; each item's flag holds its tick state
     * while editing.
     */
    private List<CollectItem> mCollectItemList;
    private TextView mEmptyHintTv; // 空提示
    /**
     * Captured once, then its width is changed in place and re-applied whenever the button swaps
     * between the edit and finish drawables.
     */
    private ViewGroup.LayoutParams mEditBtnParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_collect_layout);

        // initData must run before initView, because setting the adapter lets the ListView call
        // getCount, which reads mCollectItemList.
        initData();
        initView();
        setListener();
        LogHelper.i(TAG, "=============>onCreate");
    }

    @Override
    protected void onResume() {
        // The list is rebuilt from the table each time the screen returns to the front, and every
        // rebuilt item starts unticked.
        queryCollectItem();

        // With no rows, the edit button is removed entirely (GONE) and the empty hint replaces the
        // list.
        if (mCollectItemList.size() == 0) {
            mEditBtn.setVisibility(View.GONE);
            // 设置控件的显示状态
            setVisibility(true);
        } else {
            mEditBtn.setVisibility(View.VISIBLE);
            setVisibility(false);
        }
        mAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        mCollectItemList = new ArrayList<CollectItem>();
    }

    /**
     * 初始化views和数据，创建view对象。
     */
    private void initView() {
        // 控件初始化
        TextView titlebarTitle = (TextView) findViewById(R.id.titlebar_title);
        titlebarTitle.setText(R.string.my_collect);
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mEditBtn = (ImageButton) findViewById(R.id.titlebar_btn_1);
        // 编辑按钮和完成按钮是在同一位置
        mEditBtn.setBackgroundResource(R.drawable.edit_btn);
        // Kept so later width changes reuse the button's own params instead of building new ones.
        mEditBtnParams = mEditBtn.getLayoutParams();

        mListView = (ListView) findViewById(R.id.lv_mycollect_collectlist);
        mDeleteAllLayout = (RelativeLayout) findViewById(R.id.rlayour_collect_delete);
        mAdapter = new ListViewAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0); // 去掉分割线
        mEmptyHintTv = (TextView) findViewById(R.id.tv_mycollect_empty_hint);
    }

    private void setListener() {
        mBackBtn.setOnClickListener(this);
        mEditBtn.setOnClickListener(this);
        mDeleteAllLayout.setOnClickListener(this);

        // In edit mode a tap toggles the row's tick and then resizes the list. The delete bar
        // itself is made visible by getView when it draws a ticked row, not here.
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // 如果编辑状态
                if (mIsEdit) {
                    // 勾选标示
                    if (!mCollectItemList.get(position).flag) {
                        mCollectItemList.get(position).flag = true;
                    } else {
                        mCollectItemList.get(position).flag = false;
                    }
                    mAdapter.notifyDataSetChanged();
                    // 标志位>0的时候删除按钮显示
                    int i = 0;
                    for (CollectItem item : mCollectItemList) {
                        if (item.flag) {
                            i++;
                        }
                    }
                    // Fresh params carry a zero margin, so when no row is ticked the list goes
                    // back to full height while the bar is hidden.
                    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                            LayoutParams.FILL_PARENT,
                            LayoutParams.FILL_PARENT);
                    if (0 == i) {
                        mDeleteAllLayout.setVisibility(View.INVISIBLE);
                    } else {
                        rp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_deletelayout_height);
                    }
                    mListView.setLayoutParams(rp);
                } else {
                    // 未编辑状态
                    mDeleteAllLayout.setVisibility(View.INVISIBLE);
                    // In browse mode the saved row is turned into a NewsItem and handed to the
                    // viewer, with "instance" set to "myCollect".
                    Intent intent = new Intent();
                    // 设置启动Activity,并跳转
                    ComponentName comp = new ComponentName(
                            getApplicationContext(),
                            NewsViewerNoTitleBarActivity.class);
                    CollectItem item = (CollectItem) parent.getAdapter().getItem(position);
                    NewsItem newsItem = collectToNews(item);
                    intent.putExtra("news_item", newsItem);
                    intent.putExtra("instance", "myCollect");
                    intent.setComponent(comp);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id to back, edit/finish, or the batch-delete bar.
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            this.onBackPressed();
            break;
        case R.id.titlebar_btn_1:
            onEditClick();
            break;
        case R.id.rlayour_collect_delete:
            onDeleteClick();
            break;
        default:
            break;
        }
    }

    // 编辑点击
    private void onEditClick() {
        // Pressing Finish clears every tick, hides the bar, restores the list to full height and
        // narrows the button back to titlebar_btn1_width. Pressing Edit swaps in the finish
        // drawable and widens the button to titlebar_finish_btn_width.
        if (mIsEdit) {
            mEditBtn.setBackgroundResource(R.drawable.edit_btn);
            mIsEdit = false;
            // 恢复标志位
            for (CollectItem item : mCollectItemList) {
                item.flag = false;
            }
            // 隐藏删除按钮
            mDeleteAllLayout.setVisibility(View.INVISIBLE);
            // 恢复ListView的参数
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            mListView.setLayoutParams(rp);
            mEditBtnParams.width = getResources().getDimensionPixelOffset(R.dimen.titlebar_btn1_width);
            mEditBtn.setLayoutParams(mEditBtnParams);
        } else {
            mEditBtn.setBackgroundResource(R.drawable.finish_btn);
            mIsEdit = true;
            // 设置完成按钮宽度
            mEditBtnParams.width = getResources().getDimensionPixelOffset(R.dimen.titlebar_finish_btn_width);
            mEditBtn.setLayoutParams(mEditBtnParams);
        }
        // The redraw makes getView show or hide the tick buttons for the new mode.
        mAdapter.notifyDataSetChanged();
    }

    // 删除点击
    private void onDeleteClick() {
        // 根据勾选列表的位置进行删除
        CollectItem item = null;
        // An explicit Iterator allows iter.remove during the loop; removing through the list
        // inside a for-each would throw ConcurrentModificationException. A ticked item leaves the
        // list only when deleteCollect reports a deleted row.
        for (Iterator<CollectItem> iter = mCollectItemList.iterator(); iter.hasNext();) {
            item = iter.next();
            if (item.flag) {
                if (deleteCollect(item.id + "")) {
                    iter.remove();
                }
            }
        }

        // 刷新数据
        mAdapter.notifyDataSetChanged();
        Commons.toast(this, getString(R.string.delete_succeed), Toast.LENGTH_SHORT);
        // From here the method leaves edit mode as onEditClick does: bar hidden, edit drawable and
        // width restored, mIsEdit cleared, list at full height.
        mDeleteAllLayout.setVisibility(View.INVISIBLE);
        mEditBtn.setBackgroundResource(R.drawable.edit_btn);
        mEditBtnParams.width = getResources().getDimensionPixelOffset(R.dimen.titlebar_btn1_width);
        mEditBtn.setLayoutParams(mEditBtnParams);
        mIsEdit = false;
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mListView.setLayoutParams(rp);

        // Once every row is gone the empty hint shows, and the edit button is hidden with
        // INVISIBLE, so it keeps its space.
        if (mCollectItemList.size() == 0) {
            // 设置控件的显示状态
            setVisibility(true);
            mEditBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Copies the saved fields onto a NewsItem. game_id comes from a `game_list` row whose name
     * equals the saved game; if no row matches, game_id keeps NewsItem's default.
     */
    private NewsItem collectToNews(CollectItem cltItem) {
        NewsItem item = new NewsItem();
        item.id = cltItem.news_id;
        // The row keeps the game's name; the viewer looks the game up by its id.
        Cursor cursor = DBHelper.getDatabase(this).query(" `game_list` ", new String[] { "id" },
                "name=?", new String[] { String.valueOf(cltItem.game) }, null, null, null);
        // Only the first matching row is used when several games share a name.
        if (cursor.moveToFirst()) {
            item.game_id = cursor.getString(0);
        }
        cursor.close();
        item.title = cltItem.title;
        item.tips = cltItem.tips;
        item.img = cltItem.img;
        item.url = cltItem.url;

        return item;
    }

    /**
     * Clears the list, then adds one unticked item per row ordered by collect_time descending. Any
     * exception is printed and leaves whatever rows were read so far, and the cursor is closed in
     * finally either way.
     */
    public void queryCollectItem() {
        mCollectItemList.clear();
        // Cursor接收结果集
        Cursor cursor = null;
        try {
            cursor = DBHelper.getDatabase(MyCollectActivity.this).query(
                    " `my_collect` ", null, null, null, null, null,
                    "collect_time DESC");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CollectItem item = new CollectItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("id"));
                    item.game = cursor.getString(cursor.getColumnIndex("game"));
                    item.news_id = cursor.getInt(cursor.getColumnIndex("news_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("title"));
                    item.tips = cursor.getString(cursor.getColumnIndex("tips"));
                    item.time = cursor.getString(cursor.getColumnIndex("collect_time"));
                    item.url = cursor.getString(cursor.getColumnIndex("url"));
                    item.flag = false;
                    mCollectItemList.add(item);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // 关闭游标，防止出现异常
                cursor.close();

            }
        }
    }

    /**
     * 根据id删除收藏记录
     *
     */
    public boolean deleteCollect(String id) {
        // SQLiteDatabase.delete returns the number of rows removed, so true means at least one row
        // with this id existed. On false the caller keeps the item in the list.
        int result = -1;
        // delete from `my_collect` where id=?
        String where = "id=?";
        String[] whereValue = { id };
        SQLiteDatabase db = DBHelper.getDatabase(MyCollectActivity.this);
        result = db.delete("my_collect", where, whereValue);

        return (result != 0);
    }

    /**
     * getItemId returns the list position, not the database id; code that needs the row id reads
     * CollectItem.id.
     */
    private class ListViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mCollectItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCollectItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            ViewHolder holder = null;
            // 重绘，优化ListView
            if (convertView == null || convertView.getTag() == null) {
                view = mInflater.inflate(R.layout.my_collect_listview_item, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            CollectItem item = (CollectItem) getItem(position);
            if (item != null) {
                holder.themeTv.setText(item.title);
                holder.gameTv.setText(item.game);
                holder.timeTv.setText(convertTime(item.time));
                // The position stored on the tick button lets its click listener find the row; it
                // is parsed back with Integer.parseInt.
                holder.goOrDeleteBtn.setTag(position);
            }

            // New title params on every bind: the left margin is always the normal one, and the
            // right margin switches with the mode.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int marginRightNormal = (int) getResources().getDimension(R.dimen.mycollect_listview_item_margin_right_normal);
            int marginRightEdit = (int) getResources().getDimension(R.dimen.mycollect_listview_item_margin_right_edit);

            // 未进入编辑状态，隐藏编辑标志位。
            lp.leftMargin = marginRightNormal;
            if (mIsEdit) {
                holder.goOrDeleteBtn.setVisibility(View.VISIBLE);
                lp.rightMargin = marginRightEdit;
                holder.themeTv.setLayoutParams(lp);
                if (item.flag) {
                    holder.goOrDeleteBtn.setBackgroundResource(R.drawable.chose_current);
                    // Drawing any ticked row shows the delete bar; hiding it is left to the click
                    // handlers.
                    mDeleteAllLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.goOrDeleteBtn.setBackgroundResource(R.drawable.chose);
                }
            } else {
                holder.goOrDeleteBtn.setVisibility(View.GONE);
                lp.rightMargin = marginRightNormal;
                holder.themeTv.setLayoutParams(lp);
            }

            // Rebound on every getView so the tag read at click time matches the current row. It
            // toggles the same flag as a row tap, and the redraw then updates the tick drawable.
            holder.goOrDeleteBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // 获取当前点击位置，可根据此位置进行参数传递操作。
                        int currentPosition = Integer.parseInt(v.getTag().toString());
                        if (mIsEdit) {
                            // 勾选标示
                            if (!mCollectItemList.get(currentPosition).flag) {
                                mCollectItemList.get(currentPosition).flag = true;
                            } else {
                                mCollectItemList.get(currentPosition).flag = false;
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            });
            return view;
        }

        /**
         * Caches the four child views found once per inflated row, so binding skips findViewById.
         */
        class ViewHolder {
            public TextView themeTv;
            public TextView gameTv;
            public TextView timeTv;
            public ImageButton goOrDeleteBtn;

            public ViewHolder(View view) {
                themeTv = (TextView) view.findViewById(R.id.tv_mycollect_theme);
                gameTv = (TextView) view.findViewById(R.id.tv_mycollect_game);
                timeTv = (TextView) view.findViewById(R.id.tv_mycollect_time);
                goOrDeleteBtn = (ImageButton) view.findViewById(R.id.btn_mycollect_go);
            }
        }
    }

    /**
     * True shows the hint and hides the list; false does the reverse.
     */
    private void setVisibility(Boolean isEmpty) {
        if (isEmpty) {
            mListView.setVisibility(View.INVISIBLE);
            mEmptyHintTv.setVisibility(View.VISIBLE);
        } else {
            mEmptyHintTv.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 转换时间格式
     *
     * @param timeStamp
     * @return
     */
    private String convertTime(String timeStamp) {
        // The stored time is read as milliseconds since the epoch, and a string that is not a
        // number throws NumberFormatException. Formatting and parsing it back keeps the date at
        // whole-second precision.
        Long timeL = new Long(timeStamp).longValue();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = formatter.parse(formatter.format(timeL));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 处理时间转换对应的格式

        Date curDate = new Date();

        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date);
        calendar2.setTime(curDate);
        String showTime = "";
        // 判断是否是同一个月
        if (calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)) {
            // 同一个月暂时可以判断是不是同一星期，先做简单的提示处理
            switch (calendar2.get(Calendar.DAY_OF_MONTH)
                    - calendar1.get(Calendar.DAY_OF_MONTH)) {
            case 0:
                showTime = "今天";
                break;
            case 1:
                showTime = "昨天";
                break;
            case 2:
                showTime = "前天";
                break;

            default:
                // Calendar.MONTH counts from 0, so 1 is added; a row saved on 28 February shows as
                // 2月28日.
                showTime = (calendar1.get(Calendar.MONTH) + 1) + "月"
                        + calendar1.get(Calendar.DAY_OF_MONTH) + "日";
                break;
            }

        } else {
            showTime = (calendar1.get(Calendar.MONTH) + 1) + "月"
                    + calendar1.get(Calendar.DAY_OF_MONTH) + "日";
        }

        return showTime;
    }

}
