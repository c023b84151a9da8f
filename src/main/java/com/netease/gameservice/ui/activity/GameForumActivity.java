/*
 * Shows a game's forum page in a GSWebView, loading the Intent's "forum_url" extra only on the
 * first onStart. The title bar first receives the "name" extra and is then set to a fixed title.
 * The back button goes through onBackPressed.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.GSWebView;

/**
 * 游戏论坛的Activity.
 * 
 * 页面布局文件：game_forum_activity_layout.xml
 */
public class GameForumActivity extends BaseActivity implements View.OnClickListener {
    
    private GSWebView mWebView;
    private String mGameName;
    private boolean mForumLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_forum_activity_layout);
        
        Intent intent = getIntent();
        try {
            // getExtras() returns null when the Intent has no extras; the catch then leaves
            // mGameName null.
            mGameName =(String) intent.getExtras().get("name");
        } catch (Exception e) {
        }
        ((TextView)findViewById(R.id.titlebar_title)).setText(mGameName);
        ((LinearLayout)findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        
        mWebView = (GSWebView)findViewById(R.id.forum_webview);
        
        ((TextView)findViewById(R.id.titlebar_title)).setText("\u8bba\u575b");
    }

    @Override
    protected void onStart() {
        Intent intent = getIntent();
        
        try {
            // The forum page is loaded on the first onStart only, so returning from another
            // activity keeps scroll position and navigation inside the page.
            if (!mForumLoaded) {
                // A missing extra passes null to loadUrl. If an exception is thrown before the
                // flag is set, it is printed, mForumLoaded stays false, and the next onStart tries
                // again.
                String url = intent.getStringExtra("forum_url");
                mWebView.loadUrl(url);
                mForumLoaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        super.onStart();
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
