/*
 * Shows a game's menu. On every start it reads the game passed in the intent and queries the local
 * game_config table for that game's top-level rows of one type. A banner row goes into the header
 * image, and the remaining rows go into a grid. The grid adapter and the click handler both index
 * the same mConfigList, so a tapped position maps straight to the row it displays. A tap picks a
 * target activity from the row's template and forwards the game item, the row name and, for some
 * templates, a link.
 */
package com.netease.gameservice.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaStatistics;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameConfigItem;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameMenuActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "GameMenuActivity";

    private GridView mMenuGridView;

    private MyListViewAdapter mMenuAdapter;

    private List<GameConfigItem> mConfigList;

    private GameItem mGameItem;

    /**
     * Built once in onCreate from the application's Volley request queue and the shared LRU image
     * cache. Both the header banner and the grid icons load through it.
     */
    private ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_menu_activity_layout);

        // init view
        LinearLayout layout = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        layout.setOnClickListener(this);
        mMenuGridView = (GridView) findViewById(R.id.game_menu_gridview);

        // init data
        RequestQueue requestQueue = ((GameServiceApplication) this.getApplicationContext())
                .getVolleyRequestQueue(); // volley
        mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(this));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // init intent data
        Intent intent = this.getIntent();
        if (intent != null) {
            try {
                this.mGameItem = intent.getParcelableExtra("game_item");
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        // init titlebar
        TextView titleTV = (TextView) findViewById(R.id.titlebar_title);
        titleTV.setText(mGameItem.name);

        // 从数据库读取数据生成menu
        SQLiteDatabase database = DBHelper.getDatabase(this);
        // The column order here fixes the cursor indexes read below (0 id, 1 img, 2 link, 3 name,
        // 4 template), so changing one means changing the other. The parent_id=0 condition keeps
        // only top-level rows.
        Cursor cursor = database.query(" `game_config` ", new String[] { "id", "img", "link",
                "name", "template" }, "game_id=? and parent_id=0 and type=?", new String[] {
                Integer.toString(mGameItem.id), "发现" }, null, null, null);
        // Rebuilt on each onStart, so returning to this screen re-reads the database and replaces
        // the adapter instead of appending to the old list.
        mConfigList = new ArrayList<GameConfigItem>();
        while (cursor.moveToNext()) {
            GameConfigItem item = new GameConfigItem();
            // "id", "img", "link", "name", "template"
            item.id = cursor.getInt(0);
            item.img = cursor.getString(1);
            item.link = cursor.getString(2);
            item.name = cursor.getString(3);
            item.template = cursor.getString(4);
            // 页头部分广告栏
            if (item.template.compareTo("banner") == 0) {
                // Every banner row writes into the same header view and is skipped for the grid.
                // Without an accepted URL, the header falls back to the default background.
                if (Commons.verifyURL(item.img)) {
                    ((NetworkImageView) findViewById(R.id.gamemenu_header_image)).setImageUrl(
                            item.img, mImageLoader);
                } else {
                    ((NetworkImageView) findViewById(R.id.gamemenu_header_image))
                            .setBackgroundResource(R.drawable.default_img_background);
                }
                continue;
            }
            // gridview中的menu按钮，根据一定顺序生成
            if (item.name.compareTo("新闻") == 0) {
                // Known names get fixed order values: a row named 论坛 gets 1, and any unlisted name
                // gets 4, so all unlisted rows share one value before the sort below.
                item.order = 0;
            } else if (item.name.compareTo("论坛") == 0) {
                item.order = 1;
            } else if (item.name.compareTo("礼包") == 0) {
                item.order = 2;
            } else if (item.name.compareTo("攻略") == 0) {
                item.order = 3;
            } else {
                item.order = 4;
            }
            mConfigList.add(item);
        }
        cursor.close();
        // The sort runs after every order value is set and before the adapter is created, so the
        // grid is built from the final order.
        Collections.sort(mConfigList, new GameConfigItem.MyComparator());
        mMenuAdapter = new MyListViewAdapter(mConfigList);
        mMenuGridView.setAdapter(mMenuAdapter);
        mMenuGridView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            this.onBackPressed();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // The grid's adapter holds this same list instance, so the position it reports is an index
        // into mConfigList.
        GameConfigItem item = mConfigList.get(position);
        Intent intent = new Intent();
        intent.putExtra("game_item", mGameItem);
        intent.putExtra("title", item.name);
        LogHelper.d(TAG, item.name);
        // The template string, not the name, chooses the screen. Every branch carries game_item
        // and title, and the list, forum and page templates add tag_type, forum_url or url
        // respectively. A template matching no branch starts nothing and is only logged.
        if (item.template.compareTo("列表") == 0) {
            intent.putExtra("tag_type", item.name);
            ComponentName comp = new ComponentName(this, GameGuidanceActivity.class);
            intent.setComponent(comp);
            this.startActivity(intent);
        } else if (item.template.compareTo("论坛") == 0) {
            intent.putExtra("forum_url", item.link);
            ComponentName comp = new ComponentName(this, GameForumActivity.class);
            intent.setComponent(comp);
            startActivity(intent);
        } else if (item.template.compareTo("礼包") == 0) {
            ComponentName comp = new ComponentName(this, GameGiftBagActivity.class);
            intent.setComponent(comp);
            startActivity(intent);
        } else if (item.template.compareTo("页面") == 0) {
            ComponentName comp = new ComponentName(this, WebAppActivity.class);
            intent.putExtra("url", item.link);
            intent.setComponent(comp);
            startActivity(intent);
        } else if (item.template.compareTo("新闻") == 0) {
            ComponentName comp = new ComponentName(this, GameNewsActivity.class);
            intent.setComponent(comp);
            startActivity(intent);
        } else if (item.template.compareTo("视频") == 0) {

        }

        LogHelper.d(TAG, item.template);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
             // Failures in the statistics SDK are caught and logged so they do not propagate out
             // of the lifecycle call. This pageviewStart pairs with pageviewEnd in onPause under
             // the same simple class name.
             FrontiaStatistics stat = Frontia.getStatistics();
             stat.pageviewStart(this, GameMenuActivity.class.getSimpleName());
        } catch (Exception e) {
            LogHelper.i(TAG, "百度统计出问题了！");
        }
        
    }

    @Override
    public void onPause() {
        // The page view ends before super.onPause, mirroring onResume, where it starts after
        // super.onResume.
        try {
            FrontiaStatistics stat = Frontia.getStatistics();
            stat.pageviewEnd(this, GameMenuActivity.class.getSimpleName());
        } catch (Exception e) {
            LogHelper.i(TAG, "百度统计出问题了！");
        }
        super.onPause();
    }

    /**
     * 继承自BaseAdapter的gamemenu适配器
     */
    class MyListViewAdapter extends BaseAdapter {
        /**
         * Holds the list handed in at construction; getCount and getItem read it.
         */
        List<GameConfigItem> mList;

        public MyListViewAdapter(List<GameConfigItem> list) {
            super();
            mList = list;
        }

        /**
         * Caches the two child views of a grid cell so a recycled cell needs no further lookups.
         */
        class MyViewHolder {
            TextView textView;

            RoundedImageView imageView;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pos) {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder holder = null;
            // A null convertView means a fresh cell: it is inflated without attaching to parent,
            // its children are looked up once, and the holder is stored as the view's tag. A
            // recycled cell just reads the tag back.
            if (convertView == null) {
                convertView = LayoutInflater.from(GameMenuActivity.this).inflate(
                        R.layout.game_menu_item_view, parent, false);
                holder = new MyViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.gamemenu_item_text);
                holder.imageView = (RoundedImageView) convertView
                        .findViewById(R.id.gamemenu_item_image);
                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }
            // Reads from the activity's mConfigList, which is the same list passed to this adapter
            // in onStart.
            GameConfigItem item = mConfigList.get(position);
            if (item != null) {
                holder.textView.setText(item.name);

                // The default icon serves both while loading and on error. An unaccepted URL skips
                // the loader and sets the default directly, so a recycled cell shows the default
                // rather than its previous icon.
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.imageView,
                        R.drawable.default_icon_background, R.drawable.default_icon_background);
                if (Commons.verifyURL(item.img)) {
                    mImageLoader.get(item.img, listener);
                } else {
                    holder.imageView.setImageResource(R.drawable.default_icon_background);
                }

            }

            return convertView;
        }

    }
}
