/*
 * Loads the address from the extras under a fixed title; onCreate fills in the session id before
 * the page loads. The title bar button and the back key share onBackPressed, which steps back in
 * web history before closing.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.util.AppDataHelper;

/**
 * 在线客服: the game's web service page given by the "url" extra, opened by
 * ServiceHotlineActivity for a logged-in user. A "%s" in the address takes the session id.
 */
public class ServiceOnlineActivity extends BaseActivity implements View.OnClickListener {

	private GSWebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_online_layout);
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText("在线客服");
		mWebView = (GSWebView) findViewById(R.id.service_online_webview);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		// Without a url nothing is loaded.
		if (url != null) {
			// String.replace substitutes every "%s", and a missing sid becomes an empty string;
			// e.g. "…?sid=%s" with sid "ab" becomes "…?sid=ab".
			if (url.contains("%s")) {
				String sid = AppDataHelper.getInstance(this).getString("sid", "");
				url = url.replace("%s", sid);
			}
			mWebView.loadUrl(url);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves only when the page has no history to go back to.
		if (mWebView.getWebView().canGoBack()) {
			mWebView.getWebView().goBack();
		} else {
			super.onBackPressed();
		}
	}
}
