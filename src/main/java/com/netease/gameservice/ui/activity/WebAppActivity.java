/*
 * Shows a web page in a GSWebView, with the URL and title read from the "url" and "title" intent
 * extras and a loading overlay on top. The overlay shows progress while the page loads and an
 * error image if loading fails; a touch on it then reloads. Back walks the WebView history before
 * leaving the screen, image taps open ImageViewerActivity, and the WebView pauses and resumes with
 * the activity.
 */
package com.netease.gameservice.ui.activity;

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

public class WebAppActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Extra keys callers use to pass the title and the page address.
	 */
	public static final String KEY_FOR_TITLE = "title";
	public static final String KEY_FOR_URL = "url";
	private String mWebUrl;
	private GSWebView mWebView;
	private LoadingWidget mLoadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_app_activity_layout);
		
		((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.titlebar_back_btn)).setVisibility(View.VISIBLE);
		mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
		mWebView = (GSWebView) findViewById(R.id.app_webview);
		mWebView.getWebView().setVerticalScrollBarEnabled(false);
		mWebView.setImageClickListener(new GSWebView.ImageClickListener() {
			@Override
			public void onImageClick(String imgUrl) {
				Intent intent = new Intent(WebAppActivity.this, ImageViewerActivity.class);
				intent.putExtra("url", imgUrl);
				startActivity(intent);
			}
		});

		Intent intent = getIntent();
		// A missing extra yields null rather than an exception; a null title leaves the title bar
		// empty.
		try {
			mWebUrl = intent.getStringExtra(KEY_FOR_URL);
			String title = intent.getStringExtra(KEY_FOR_TITLE);
			((TextView) findViewById(R.id.titlebar_title)).setText(title);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Without a URL extra, no load is started.
		if (mWebUrl != null) {
			loadWebUrl();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_back_btn:
			this.onBackPressed();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back navigates within the page's own history first and only closes the screen when there
		// is nothing to go back to.
		if (mWebView.getWebView().canGoBack()) {
			mWebView.getWebView().goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Each call resets the overlay to its loading state, hides the web view and installs a fresh
	 * listener before loadUrl, so a retry starts from a clean state.
	 */
	private void loadWebUrl() {
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.setText(getResources().getString(
				R.string.loading_text));
		mLoadingView.hideStateImage();
		mLoadingView.showLoadingImage();
		mWebView.setVisibility(View.GONE);
		mWebView
				.setLoadingListener(new GSWebView.LoadingListener() {
					@Override
					public void onFinishedLoading(
							boolean isLoaded) {
						mLoadingView.hideLoadingImage();
						if (isLoaded) {
							mLoadingView.setVisibility(View.GONE);
							mWebView.setVisibility(View.VISIBLE);
						} else {
							mLoadingView.setVisibility(View.VISIBLE);
							mWebView.setVisibility(View.GONE);
							mLoadingView
									.setText(getResources()
											.getString(
													R.string.loading_fail));
							mLoadingView
									.setStateImageResource(R.drawable.loading_fail);
							mLoadingView
									.showStateImage();
							// A retry fires on the touch-down of the failure overlay; returning
							// false leaves the event unconsumed.
							mLoadingView.setOnTouchListener(new OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) {
									case MotionEvent.ACTION_DOWN:
										loadWebUrl();
										break;
									default:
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
		// Pauses WebView processing while the activity is not in front; it resumes after
		// super.onResume.
		mWebView.getWebView().onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.getWebView().onResume();
	}
}
