/*
 * Shows a web page whose address and title come from the launching intent's "url" and "title"
 * extras, inside a GSWebView that stays hidden behind a LoadingWidget until loading ends.
 * loadWebUrl switches to the loading state, registers a listener that reveals the page on success
 * or shows a failure state whose touch retries, then starts the request. Back presses from the
 * device or the title bar first walk the web history and leave the activity only when there is
 * none. onPause and onResume are forwarded to the WebView so it pauses with the activity.
 */
package com.netease.gameservice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;

public class WebAppActivity extends BaseActivity implements OnClickListener {
	private GSWebView mWebView;
	private LoadingWidget mLoadingView;
	private String mWebUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_app_activity_layout);
		mWebView = (GSWebView) findViewById(R.id.app_webview);
		mWebView.getWebView().setVerticalScrollBarEnabled(false);
		((LinearLayout) findViewById(R.id.titlebar_back_btn))
				.setOnClickListener(this);
		((LinearLayout) findViewById(R.id.titlebar_back_btn))
				.setVisibility(View.VISIBLE);
		mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
		Intent intent = getIntent();
		try {
			mWebUrl = intent.getStringExtra("url");
			((TextView) findViewById(R.id.titlebar_title)).setText(intent
					.getStringExtra("title"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no "url" extra nothing is loaded and the views stay as the layout defines them.
		if (mWebUrl != null) {
			loadWebUrl();
		}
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
	public void onBackPressed() {
		// Steps back through pages visited inside the WebView before closing the activity.
		if (mWebView.getWebView().canGoBack()) {
			mWebView.getWebView().goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Resets the loading view on every call, since a retry from the failure state calls this
	 * method again and replaces the previous listener.
	 */
	private void loadWebUrl() {
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		mLoadingView.hideStateImage();
		mLoadingView.showLoadingImage();
		mWebView.setVisibility(View.GONE);
		mWebView.setLoadingListener(new GSWebView.LoadingListener() {
			@Override
			public void onFinishedLoading(boolean succeed) {
				mLoadingView.hideLoadingImage();
				if (succeed) {
					mLoadingView.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
				} else {
					mLoadingView.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.GONE);
					mLoadingView.setText(getResources().getString(
							R.string.loading_fail));
					mLoadingView.setStateImageResource(R.drawable.loading_fail);
					mLoadingView.showStateImage();
					mLoadingView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// The retry starts on the finger going down; returning false
								// leaves the touch event unconsumed.
								loadWebUrl();
								break;
							}
							return false;
						}
					});
				}
			}
		});
		mWebView.loadUrl(mWebUrl);
	}

	@Override
	protected void onPause() {
		// Pausing the WebView before the activity pauses lets it suspend its work while hidden;
		// onResume restarts it after the activity resumes.
		mWebView.getWebView().onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.getWebView().onResume();
	}
}
