/*
 * Shows the news list for one game. onCreate reads the GameItem under "game_item" and the title
 * from the starting intent. It then gives the game id and type 新闻 to a NewsListView, hides its
 * game-name label and asks it to load. The title-bar back button calls onBackPressed.
 */
package com.netease.gameservice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.NewsListView;

public class GameNewsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GameNewsActivity";
    private GameItem mGameItem;
    private NewsListView mNewsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_news_layout);

        mNewsView = (NewsListView) findViewById(R.id.game_news_view);

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        backLayout.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            try {
                // A failed read is only printed, and mGameItem.id is used right after, so the
                // intent needs the game_item extra.
                mGameItem = intent.getParcelableExtra("game_item");
                ((TextView) findViewById(R.id.titlebar_title)).setText(intent.getStringExtra("title"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mNewsView.hideGameNameTv(true);
        // refreshData comes after initWithGameAndType, so the load runs only once the game and
        // type are set.
        mNewsView.initWithGameAndType(Integer.toString(mGameItem.id), "新闻");
        mNewsView.refreshData();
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
}
