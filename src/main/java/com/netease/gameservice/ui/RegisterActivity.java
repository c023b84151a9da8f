/*
 * Shows a registration web page, read as a stored URL in onCreate, inside a web view, with a
 * loading widget covering it until loading ends. load() hides the page and shows the widget, which
 * the web view's loading listener later swaps back on success or turns into a failure message. The
 * shared failure counter mLoadCount decides both whether tapping the widget retries and whether
 * Back walks web history or leaves the activity.
 */
package com.netease.gameservice.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private GSWebView mWebView;
	private LinearLayout mBackBtn;
	private String mUrl;
	private LoadingWidget mLoadingWidget;
	/**
	 * Counts failed loads reported by the web view; it is never reset, so after one failure it
	 * stays positive for the activity's lifetime.
	 */
	private int mLoadCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		mLoadCount = 0;
		// With no stored URL this stays null, so load() shows the failure state without loading,
		// and since mLoadCount stays 0, tapping the widget never retries.
		mUrl = AppDataHelper.getInstance(this).getString(
				"register_url", null);
		initView();
		setListener();
	}

	private void initView() {
		((TextView) findViewById(R.id.titlebar_title)).setText(R.string.register);
		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mWebView = (GSWebView) findViewById(R.id.wv_register_registerwebview);
		mLoadingWidget = (LoadingWidget) findViewById(R.id.lw_register_loading);
	}

	private void setListener() {
		mBackBtn.setOnClickListener(this);
		mWebView.setLoadingListener(new GSWebView.LoadingListener() {

			@Override
			public void onFinishedLoading(boolean success) {
				mLoadingWidget.hideLoadingImage();
				if (success == true) {
					mLoadingWidget.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
				} else {
					mLoadingWidget.setText(getString(R.string.loading_fail));
					mLoadingWidget.showStateImage();
					mLoadingWidget.hideLoadingImage();
					mLoadingWidget
							.setStateImageResource(R.drawable.loading_fail);
					// Raising the count enables tap-to-retry in onClick and stops onBackPressed
					// from going back in web history.
					mLoadCount++;
				}
			}
		});
		mLoadingWidget.setOnClickListener(this);
	}

	private void load() {
		mWebView.setVisibility(View.GONE);
		mLoadingWidget.setVisibility(View.VISIBLE);
		if (mUrl != null) {
			mWebView.loadUrl(mUrl);
			mLoadingWidget.showLoadingImage();
			mLoadingWidget.hideStateImage();
			mLoadingWidget.setText(getString(R.string.loading_text));
		} else {
			mLoadingWidget.setText(getString(R.string.loading_fail));
			mLoadingWidget
					.setStateImageResource(R.drawable.loading_fail);
			mLoadingWidget.showStateImage();
			mLoadingWidget.hideLoadingImage();
		}
	}
	@Override
	protected void onResume() {
		// Loads only while the widget is showing, so resuming after a successful load keeps the
		// page instead of reloading it.
		if (mLoadingWidget.getVisibility() == View.VISIBLE) {
			load();
		}
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.lw_register_loading:
			// reload only after a failed attempt
			if (mLoadCount > 0) {
				load();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Web history is used only if no load has failed; after any failure, Back leaves the
		// activity.
		if (mWebView.getWebView().canGoBack() && mLoadCount < 1) {
			mWebView.getWebView().goBack();
		} else {
			super.onBackPressed();
		}
	}

}
