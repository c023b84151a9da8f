/*
 * Loads the page named by the launching intent's "url" extra into a GSWebView, with the same
 * loading and retry flow as the portrait web activity but no title bar. The back request comes
 * from GSWebView's GoBackListener and goes through onBackPressed, which walks the web history
 * before leaving. The WebView is paused and resumed together with the activity.
 */
package com.netease.gameservice.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;

public class WebAppLandscapeActivity extends Activity {
	private GSWebView mWebView;
	private LoadingWidget mLoadingView;
	private String mWebUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_app_landscape_layout);
		mWebView = (GSWebView) findViewById(R.id.app_webview);
		mWebView.getWebView().setVerticalScrollBarEnabled(false);
		mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
		Intent intent = getIntent();
		try {
			mWebUrl = intent.getStringExtra("url");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The web view supplies its own back control, so its click is routed to the same
		// history-aware back handling.
		mWebView.setGoBackListener(new GSWebView.GoBackListener() {
			@Override
			public void onGoBackClick() {
				onBackPressed();
			}
		});

		// Without a "url" extra no page is requested.
		if (mWebUrl != null) {
			loadWebUrl();
		}
	}

	@Override
	public void onBackPressed() {
		if (mWebView.getWebView().canGoBack()) {
			mWebView.getWebView().goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Called again by the failure-state touch to retry; each call resets the loading view and
	 * installs a fresh listener before loading.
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
								// The retry fires on ACTION_DOWN, and returning false does not
								// consume the touch.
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
		mWebView.getWebView().onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.getWebView().onResume();
	}
}
