/*
 * Shows the news feed for one game. onCreate reads the game item and title from the launching
 * intent and sets the title bar. It then configures the NewsListView with the game's id and the
 * fixed type 新闻 and asks it to refresh. The title bar's back button returns through onBackPressed.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.NewsListView;

/**
 * 游戏新闻动态页面
 */
public class GameNewsActivity extends BaseActivity implements View.OnClickListener {

    private GameItem mGameItem;

    // news view
    private NewsListView mNewsView;

    private static final String TAG = "GameNewsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_news_layout);
        // init views
        this.mNewsView = (NewsListView) findViewById(R.id.game_news_view);
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);

        // init data
        Intent intent = this.getIntent();
        if (intent != null) {
            try {
                this.mGameItem = intent.getParcelableExtra("game_item");
                ((TextView) findViewById(R.id.titlebar_title)).setText(intent
                        .getStringExtra("title"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // data
        mNewsView.hideGameNameTv(true);
        // The id is passed to the view as a string, and the game and type are set before
        // refreshData is called.
        mNewsView.initWithGameAndType(Integer.toString(mGameItem.id), "新闻");
        mNewsView.refreshData();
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
}
