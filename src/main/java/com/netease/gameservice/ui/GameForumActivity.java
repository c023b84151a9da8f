/*
 * Shows a game's forum in a GSWebView, loading the URL from the "forum_url" extra the first time
 * the activity starts. The title bar's back button acts as the system back press.
 */
package com.netease.gameservice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.GSWebView;

/**
 * 游戏论坛
 */
public class GameForumActivity extends BaseActivity implements View.OnClickListener {
	/** 游戏名称 */
	private String mGameName;

	private GSWebView mWebView;

	/**
	 * Set after the first load attempt so that later onStart calls, such as on returning from
	 * another screen, do not reload the page.
	 */
	private boolean mUrlLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_forum_activity_layout);
		Intent intent = getIntent();
		try {
			// If the intent has no extras, the call throws, the exception is swallowed, and the
			// name stays null.
			mGameName = (String) intent.getExtras().get("name");
		} catch (Exception e) {
		}
		((TextView) findViewById(R.id.titlebar_title)).setText(mGameName);
		((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
		mWebView = (GSWebView) findViewById(R.id.forum_webview);
		((TextView) findViewById(R.id.titlebar_title)).setText("论坛");
	}

	@Override
	protected void onStart() {
		// Loads the forum page only the first time the activity becomes visible, so the user's
		// current page is kept when returning.
		Intent intent = getIntent();
		try {
			if (!mUrlLoaded) {
				String url = intent.getStringExtra("forum_url");
				mWebView.loadUrl(url);
				mUrlLoaded = true;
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
