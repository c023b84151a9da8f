/*
 * Wires a GSWebView under the title from the extras: the image listener is set before the page
 * starts loading, so taps on the first page are already caught. The title bar button and the back
 * key share onBackPressed, which steps back in web history before closing.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.GSWebView;

/**
 * 卡组详情: the page of one recommended deck (extras "url" and "title"), opened from
 * RecommendListView. Tapping an image opens ImageViewerActivity.
 */
public class RecommendDetailActivity extends BaseActivity implements View.OnClickListener {

	private GSWebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_detail_layout);
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		mWebView = (GSWebView) findViewById(R.id.recommend_detail_webview);
		mWebView.setImageClickListener(new GSWebView.ImageClickListener() {
			@Override
			public void onImageClick(String imgUrl) {
				Intent intent = new Intent(RecommendDetailActivity.this, ImageViewerActivity.class);
				// The reported address is passed as is; ImageViewerActivity parses the image list
				// out of it.
				intent.putExtra("url", imgUrl);
				startActivity(intent);
			}
		});

		Intent intent = getIntent();
		((TextView) findViewById(R.id.titlebar_title)).setText(intent.getStringExtra("title"));
		String url = intent.getStringExtra("url");
		// Without a url nothing is loaded.
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_back_btn:
			// Routed through onBackPressed so the button also walks back through pages first.
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves the screen only when the web view has no earlier page.
		if (mWebView.getWebView().canGoBack()) {
			mWebView.getWebView().goBack();
		} else {
			super.onBackPressed();
		}
	}
}
