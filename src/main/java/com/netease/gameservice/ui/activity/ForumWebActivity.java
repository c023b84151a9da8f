/*
 * Shows a forum post, whose URL comes from the launching Intent's "url" extra, inside a
 * WebViewForFroumWeb with a LoadingWidget overlay. onCreate binds the views, reads the URL and
 * wires the back button and the custom-view callbacks, then starts loading only when a URL was
 * given. loadWebUrl switches between the overlay and the web view according to the widget's
 * loading callback. On failure it turns the overlay into a tap-to-retry target. The inner WebView
 * is paused and resumed along with the activity.
 */
package com.netease.gameservice.ui.activity;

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

/**
 * 论坛帖子详情界面activity 并且附带web播放器功能
 * 
 * 页面布局文件:forum_web_actitivity_layout.xml
 */
public class ForumWebActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Wrapper widget; the inner WebView, reached through getWebView(), gets the scroll-bar setting
     * and the pause and resume calls.
     */
    private WebViewForFroumWeb mWebView;
    private LoadingWidget mLoadingView;
    /**
     * Stays null when the Intent has no "url" extra, and then loadWebUrl is never called.
     */
    private String mWebUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_web_actitivity_layout);
        // Views must be bound before initListener and loadWebUrl run, because both dereference
        // mWebView and mLoadingView.
        initView();
        initData();
        initListener();
        if (mWebUrl != null) loadWebUrl();
    }

    private void initView() {
        mWebView=(WebViewForFroumWeb)findViewById(R.id.app_webview);
        mWebView.getWebView().setVerticalScrollBarEnabled(false);
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setVisibility(View.VISIBLE);
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
    }

    private void initData() {
        Intent i = getIntent();
        try {
            mWebUrl = i.getStringExtra("url");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initListener() {
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        mWebView.setOnCustomViewChangeListener(new WebViewForFroumWeb.OnCustomViewChangeListener() {
            @Override
            public void onCustomViewShow(View view, WebChromeClient.CustomViewCallback callback) {
                // When the web view shows a custom view, the window goes full screen and may
                // extend beyond the screen bounds; the view and callback arguments are not used
                // here.
                WindowManager.LayoutParams attrs = getWindow().getAttributes();  
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;  
                getWindow().setAttributes(attrs);  
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);  
            }

            @Override
            public void onCustomViewHide() {
                // Clears exactly the two flags that onCustomViewShow set, so the window returns to
                // its normal layout.
                WindowManager.LayoutParams attrs = getWindow().getAttributes();  
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);  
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
     * 加载论坛帖子的url
     */
    private void loadWebUrl(){
        // Each call, including a retry, resets the overlay to its loading state and hides the web
        // view until the loading callback reports back.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mLoadingView.hideStateImage();
        mLoadingView.showLoadingImage();
        mWebView.setVisibility(View.GONE);
        // The callback decides which of the two views stays visible: success shows the page,
        // failure shows the overlay with the fail text and image.
        mWebView.setLoadingListener(new WebViewForFroumWeb.LoadingListener() {
            @Override
            public void onFinishedLoading(boolean isSucc) {
                mLoadingView.hideLoadingImage();
                if (isSucc) {
                    mLoadingView.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                }else{
                    mLoadingView.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                    mLoadingView.setText(getResources().getString(R.string.loading_fail));
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.showStateImage();
                    // After a failure, any touch-down on the overlay calls loadWebUrl again.
                    // Returning false leaves the touch event unconsumed.
                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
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


    protected void onPause() {
        // The inner WebView is paused before the activity pauses and resumed after super.onResume,
        // so page activity follows the activity's lifecycle.
        mWebView.getWebView().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.getWebView().onResume();
    }



}
