/*
 * Shows one of three web pages in a GSWebView, picked by the int extra under TYPE: the
 * forgot-password page, the protocol page, or the registration page whose address comes from
 * AppDataHelper. onCreate resolves the address and title and wires the listeners, and onResume
 * calls load(), which keeps the LoadingWidget over the page until GSWebView's callback reports the
 * outcome. A failure shows the fail state and raises mLoadCount, which both enables tap-to-retry
 * and makes back leave the page instead of stepping through web history.
 */
package com.netease.gameservice.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;

/**
 * 注册、找回密码及协议页面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**webview*/
    private GSWebView mWebView;
    private LinearLayout mBackBtn;
    private static final String FORGOTPWD_URL = "https://account.example/reg/reg_mob2_retake_pw.jsp";
    private LoadingWidget mLoadingWidget;
    private String mUrl;
    /**加载失败次数*/
    private int mLoadCount;
    /**页面类型*/
    public static final String TYPE = "type";
    /**注册页面*/
    public static final int TYPE_REGISTER = 0;
    /**找回密码页面*/
    public static final int TYPE_FORGOTPWD = 1;
    /**协议页面*/
    public static final int TYPE_PROTOCOL = 2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.register_layout);
        
        mLoadCount = 0;
        
        initView();
        
        setListener();
    }
    
    private void initView() {
        TextView title = (TextView) findViewById(R.id.titlebar_title);
        // Any value other than TYPE_FORGOTPWD or TYPE_PROTOCOL, including a missing extra or e.g.
        // 5, falls through to the registration branch.
        int type = getIntent().getIntExtra(TYPE, TYPE_REGISTER);
        
        if (TYPE_FORGOTPWD == type) {
            mUrl = FORGOTPWD_URL;
            title.setText(R.string.getback_pwd);
        } else if (TYPE_PROTOCOL == type) {
            mUrl = "https://assistant.example/law_protocol.html";
            title.setText(R.string.protocol_yxzs);
        } else {
            // With no stored "register_url" this is null, and load() then shows the failure state
            // without loading; mLoadCount is not raised there, so tapping the widget does not
            // retry.
            mUrl = AppDataHelper.getInstance(this).getString(
                    "register_url", null);
            title.setText(R.string.register);
        }
        
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mWebView = (GSWebView) findViewById(R.id.wv_register_registerwebview);
        mLoadingWidget = (LoadingWidget) findViewById(R.id.lw_register_loading);
    }

    private void setListener() {
        mBackBtn.setOnClickListener(this);
        mWebView.setLoadingListener( new GSWebView.LoadingListener() {

            @Override
            public void onFinishedLoading(boolean success) {
                // The spinner is hidden on both outcomes; success swaps the widget for the page,
                // failure turns the widget into a fail message and image.
                mLoadingWidget.hideLoadingImage();
                if(success){
                  mLoadingWidget.setVisibility(View.GONE);
                  mWebView.setVisibility(View.VISIBLE);
                }else{
                    mLoadingWidget.setText(getString(R.string.loading_fail));
                    mLoadingWidget.showStateImage();
                    mLoadingWidget.hideLoadingImage();
                    mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                    // A nonzero count is what lets onClick retry and what makes onBackPressed skip
                    // web history.
                    mLoadCount++;
                }
            }
        });
        mLoadingWidget.setOnClickListener(this);
    }

    /**
     * Hides the page and shows the widget first, so a reload starts from the loading state even
     * after an earlier success.
     */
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
            mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
            mLoadingWidget.showStateImage();
            mLoadingWidget.hideLoadingImage();
        }
    }
    
    @Override
    protected void onResume() {
        // Loads until the page has shown, so returning to a shown page keeps what was typed.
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
            // Taps before the first failure are ignored, so tapping during the initial load does
            // not restart it.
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
        // Once any load has failed, back leaves the activity even if the web view has history,
        // e.g. with mLoadCount 1.
        if (mWebView.getWebView().canGoBack() && mLoadCount < 1) {
            mWebView.getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }

}
