/*
 * Shows one web page, whose URL arrives as the "url" intent extra, inside a GSWebView. While the
 * page loads, a LoadingWidget covers it. The web view's loading listener then either reveals the
 * page or turns the widget into a failure state that retries when touched. Back presses step
 * through the page history before closing the activity.
 */
package com.netease.gameservice.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;

public class WebAppLandscapeActivity extends Activity {

    public static final String KEY_FOR_URL = "url";

    private GSWebView mWebView;

    private LoadingWidget mLoadingView;

    private String mWebUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_app_landscape_layout);

        mWebView = (GSWebView)findViewById(R.id.app_webview);
        mWebView.getWebView().setVerticalScrollBarEnabled(false);
        mLoadingView = (LoadingWidget)findViewById(R.id.loading_view);

        Intent it = getIntent();
        try {
            mWebUrl = it.getStringExtra(KEY_FOR_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The web view's own back control goes through onBackPressed, so it follows the same
        // history rule as the device back key.
        mWebView.setGoBackListener(new GSWebView.GoBackListener() {
            @Override
            public void onGoBackClick() {
                onBackPressed();
            }
        });

        // Without a URL the load step is skipped entirely.
        if (mWebUrl != null) {
            loadWebUrl();
        }
    }

    @Override
    public void onBackPressed() {
        // Goes back one page while the web view has history; only when none remains does the
        // activity close in the default way.
        if (mWebView.getWebView().canGoBack()) {
            mWebView.getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hides the web view behind the loading widget until the listener reports an outcome. A retry
     * calls this again, which installs a fresh listener before reloading the same URL.
     */
    private void loadWebUrl() {
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mLoadingView.hideStateImage();
        mLoadingView.showLoadingImage();
        mWebView.setVisibility(View.GONE);
        mWebView.setLoadingListener(new GSWebView.LoadingListener() {
            @Override
            public void onFinishedLoading(boolean result) {
                mLoadingView.hideLoadingImage();
                if (result) {
                    mLoadingView.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                } else {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                    mLoadingView.setText(getResources().getString(R.string.loading_fail));
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.showStateImage();
                    // Tapping the failure view retries the load
                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                // Only the press starts a retry, so one tap causes one reload
                                // rather than one per move or release event.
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
        // Passes the activity's pause and resume on to the inner web view.
        mWebView.getWebView().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.getWebView().onResume();
    }
}
