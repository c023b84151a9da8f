/*
 * Shows a grid menu of sections for one game, read from the local game_config table, and opens the
 * screen that matches a tapped section. onStart reads the GameItem passed under "game_item" and
 * loads that game's top-level rows of type 发现. It sends the banner row to the header image and
 * ranks the other rows into mConfigList, which backs both the grid adapter and the click handler.
 * onItemClick picks a target activity from the row's template and forwards the game item and the
 * section name. onResume and onPause bracket a Frontia page-view record.
 */
package com.netease.gameservice.ui;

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
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameMenuActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "GameMenuActivity";

    private GridView mMenuGridView;
    private MyListViewAdapter mMenuAdapter;
    /**
     * Non-banner rows of the current game in display order. The adapter and onItemClick share this
     * list, so a grid position indexes it directly.
     */
    private List<GameConfigItem> mConfigList;
    private ImageLoader mImageLoader;
    private GameItem mGameItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_menu_activity_layout);
        LinearLayout backLayout  = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        backLayout.setOnClickListener(this);
        mMenuGridView = (GridView) findViewById(R.id.game_menu_gridview);

        RequestQueue queue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
        // One ImageLoader for the activity, built on the application's Volley queue and the
        // ImageLruCache singleton; it serves both the header banner and the grid icons.
        mImageLoader = new ImageLoader(queue, ImageLruCache.getInstance(this));
    }

    /**
     * Runs on every start, not only after creation, so returning to this activity rereads the
     * table and replaces both the list and the adapter.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // A failed read is only printed, and mGameItem is used below for the title and the
                // query, so this screen needs the game_item extra to be present.
                mGameItem  = intent.getParcelableExtra("game_item");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((TextView)findViewById(R.id.titlebar_title)).setText(mGameItem.name);
        SQLiteDatabase db = DBHelper.getDatabase(this);
        
        Cursor c = null;
        // Selects id, img, link, name and template in that column order, which the cursor indexes
        // 0 to 4 below rely on. parent_id=0 keeps only top-level rows, and the game id is bound as
        // a string argument.
        c = db.query(" `game_config` ", new String[]{"id", "img", "link", "name", "template"}, 
                "game_id=? and parent_id=0 and type=?", 
                new String[]{Integer.toString(mGameItem.id),"发现"}, null, null, null);
        mConfigList = new ArrayList<GameConfigItem>();
        while (c.moveToNext()) {
            GameConfigItem item = new GameConfigItem();
            item.id = c.getInt(0);
            item.img = c.getString(1);
            item.link = c.getString(2);
            item.name = c.getString(3);
            item.template = c.getString(4);
            // A row with template "banner" only sets the header image and is not added to the
            // list, so it never appears in the grid; with several banner rows, the last one read
            // wins.
            if (0 == item.template.compareTo("banner")) {
                // An invalid image URL falls back to a default background instead of a network
                // load.
                if (Tools.verifyURL(item.img)) {
                    NetworkImageView myNetworkImageView = (NetworkImageView) findViewById(R.id.gamemenu_header_image);
                    myNetworkImageView.setImageUrl(item.img, mImageLoader);
                } else {
                    NetworkImageView myNetworkImageView = (NetworkImageView) findViewById(R.id.gamemenu_header_image);
                    myNetworkImageView.setBackgroundResource(R.drawable.default_img_background);
                }
            } else {
                // Fixed ranks are 新闻 0, 论坛 1, 礼包 2, 攻略 3, and 4 for every other name; they are set
                // here, before Collections.sort runs below.
                if (0 == item.name.compareTo("新闻")) {
                    item.order = 0;
                } else if (0 == item.name.compareTo("论坛")) {
                    item.order = 1;
                } else if (0 == item.name.compareTo("礼包")) {
                    item.order = 2;
                } else if (0 == item.name.compareTo("攻略")) {
                    item.order = 3;
                } else {
                    item.order = 4;
                }
                mConfigList.add(item);
            }
        }
        // The cursor is closed once all rows are read; nothing after this point reads it.
        c.close();
        // The sort is in place, so mConfigList ends up in the same order that the adapter shows
        // and that onItemClick indexes.
        Collections.sort(mConfigList, new GameConfigItem.MyComparator());
        mMenuAdapter = new MyListViewAdapter(mConfigList);
        mMenuGridView.setAdapter(mMenuAdapter);
        mMenuGridView.setOnItemClickListener(this);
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
    
    @Override
    public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
        // The position maps straight into mConfigList because the adapter draws from the same list
        // in the same order.
        GameConfigItem item = mConfigList.get(position);
        Intent intent = new Intent();
        // Every target gets the game item and the section name as its title; each branch adds its
        // own extras.
        intent.putExtra("game_item", mGameItem);
        intent.putExtra("title", item.name);
        LogHelper.d(TAG, item.name);
        // The template, not the name, chooses the destination. 列表 opens GameGuidanceActivity with
        // the name as tag_type, 论坛 opens GameForumActivity with link as forum_url, 礼包 opens
        // GameGiftBagActivity, 页面 opens WebAppActivity with link as url, and 新闻 opens
        // GameNewsActivity. Other templates start nothing.
        if (0 == item.template.compareTo("列表")) {
             intent.putExtra("tag_type", item.name);
             ComponentName comp = new ComponentName(this, GameGuidanceActivity.class);
             intent.setComponent(comp);
             startActivity(intent);
        } else if (0 == item.template.compareTo("论坛")) {
            intent.putExtra("forum_url", item.link);
            ComponentName comp = new ComponentName(this, GameForumActivity.class);
            intent.setComponent(comp);
            startActivity(intent);
        } else if (0 == item.template.compareTo("礼包")) {
            ComponentName comp = new ComponentName(this, GameGiftBagActivity.class);
            intent.setComponent(comp);
            startActivity(intent);
        } else if (0 == item.template.compareTo("页面")) {
            ComponentName comp = new ComponentName(this, WebAppActivity.class);
            intent.putExtra("url", item.link);
            intent.setComponent(comp);
            startActivity(intent);
        } else if (0 == item.template.compareTo("新闻")) {
            ComponentName comp = new ComponentName(this, GameNewsActivity.class);
            intent.setComponent(comp);
            startActivity(intent);
        } else if (0 == item.template.compareTo("视频")) {
        } 
        LogHelper.d(TAG, item.template);
    }

    /**
     * Grid adapter over the section list; it recycles item views through a MyViewHolder stored in
     * each view's tag.
     */
    class MyListViewAdapter extends BaseAdapter {
        List<GameConfigItem> mList;
        
        class MyViewHolder {
            TextView textView;
            RoundedImageView imageView;
        }

        public MyListViewAdapter(List<GameConfigItem> list) {
            mList = list;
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
            MyViewHolder myViewHolder;
            // Child views are looked up only when a view is freshly inflated; a recycled view
            // reuses the holder from its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(GameMenuActivity.this).inflate(
                        R.layout.game_menu_item_view, parent, false);
                myViewHolder = new MyViewHolder();
                myViewHolder.textView = (TextView) convertView.findViewById(R.id.gamemenu_item_text);
                myViewHolder.imageView = (RoundedImageView) convertView
                        .findViewById(R.id.gamemenu_item_image);
                convertView.setTag(myViewHolder);
            } else {
                myViewHolder = (MyViewHolder) convertView.getTag();
            }
            // Reads mConfigList, the same list that onStart passed to the constructor.
            GameConfigItem item = mConfigList.get(position);
            if (item != null) {
                myViewHolder.textView.setText(item.name);
                // The listener shows default_icon_background while loading and on error. An
                // invalid URL sets that drawable directly, without a request.
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(myViewHolder.imageView,
                        R.drawable.default_icon_background, R.drawable.default_icon_background);
                if (Tools.verifyURL(item.img)) {
                    mImageLoader.get(item.img, listener);
                } else {
                    myViewHolder.imageView.setImageResource(R.drawable.default_icon_background);
                }
            }
            return convertView;
        }
    }
    
    /**
     * Starts the page-view record after super.onResume. Any exception is logged and swallowed, so
     * statistics never stop the screen from resuming.
     */
    @Override
    public void onResume() {
    	super.onResume();
        try {
        	FrontiaStatistics statistics = Frontia.getStatistics();
        	//开启Activity页面访问数据记录与上传，此处为当前Activity的名称简写
        	statistics.pageviewStart(this, GameMenuActivity.class.getSimpleName());
        } catch (Exception e) {
        	LogHelper.i(TAG, "百度统计出问题了！");
        }
    }
    
    /**
     * Ends the page view begun in onResume, before super.onPause runs. A failure is only logged.
     */
    @Override
    public void onPause() {
    	try {
			FrontiaStatistics statistics = Frontia.getStatistics();
			//关闭Activity页面访问数据记录与上传，此处为当前Activity的名称简写
	        statistics.pageviewEnd(this, GameMenuActivity.class.getSimpleName());
		} catch (Exception e) {
			LogHelper.i(TAG, "百度统计出问题了！");
		}
    	super.onPause();
    }
}
