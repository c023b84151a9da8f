/*
 * Shows a web page whose address comes from the launching intent's "url" extra, with a loading
 * panel in front of it until the page reports success or failure. onCreate wires up the views,
 * reads the extra, registers listeners and only then starts loading. loadWebUrl and the loading
 * listener it installs share the loading panel and the web view, switching which one is visible.
 * When the page asks to show a custom view, the activity window goes full screen, and it leaves
 * full screen when that view is hidden.
 */
package com.netease.gameservice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.WebViewForFroumWeb;

public class ForumWebActivity extends BaseActivity implements View.OnClickListener {
    private WebViewForFroumWeb mWebView;
    private String mWebUrl;
    private LoadingWidget mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_web_actitivity_layout);
        initView();
        initData();
        initListener();
        // Without a "url" extra nothing is loaded and the loading panel keeps whatever state the
        // layout gives it.
        if (mWebUrl != null) {
            loadWebUrl();
        }
    }

    private void initView() {
        mWebView = (WebViewForFroumWeb) findViewById(R.id.app_webview);
        // The scroll bar is turned off on the inner WebView held by the wrapper, not on the
        // wrapper view itself.
        mWebView.getWebView().setVerticalScrollBarEnabled(false);
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setVisibility(View.VISIBLE);
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
    }

    private void initData() {
        Intent intent = getIntent();
        try {
            mWebUrl = intent.getStringExtra("url");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initListener() {
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);

        // The wrapper reports when page content enters or leaves a custom view. The window flags
        // are toggled so that such content can cover the status bar and draw past the screen's
        // layout limits.
        mWebView.setOnCustomViewChangeListener(new WebViewForFroumWeb.OnCustomViewChangeListener() {
            @Override
            public void onCustomViewShow(View view, WebChromeClient.CustomViewCallback callback) {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                // The bit is ORed into the current attributes, so other window flags already set
                // are kept.
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attrs);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }

            @Override
            public void onCustomViewHide() {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                // ANDing with the inverted bit clears only the full-screen flag and leaves every
                // other flag as it was.
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attrs);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        });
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

    /**
     * Each call resets the panel to its loading look, hides the page, installs a fresh loading
     * listener and starts the load. This makes the method usable for the first load and for every
     * retry.
     */
    private void loadWebUrl() {
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mLoadingView.hideStateImage();
        mLoadingView.showLoadingImage();
        // The page stays hidden until the listener reports success, so a half-loaded or failed
        // page is never shown.
        mWebView.setVisibility(View.GONE);

        // The listener replaces any earlier one, so one load is tracked at a time.
        mWebView.setLoadingListener(new WebViewForFroumWeb.LoadingListener() {
            @Override
            public void onFinishedLoading(boolean success) {
                mLoadingView.hideLoadingImage();
                if (success) {
                    mLoadingView.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                } else {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                    mLoadingView.setText(getResources().getString(R.string.loading_fail));
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.showStateImage();
                    // Tapping the failure view retries loading
                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // A retry goes back through loadWebUrl, which restores the loading
                                // text and spinner before the new load starts.
                                loadWebUrl();
                                break;
                            default:
                                break;
                            }
                            // Returning false leaves the touch unconsumed, so the retry happens on
                            // the press and later events of the gesture still reach other
                            // handlers.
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
        // Pausing the inner WebView before the activity pauses stops its page activity. onResume
        // restarts it after the activity has resumed.
        mWebView.getWebView().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.getWebView().onResume();
    }
}
