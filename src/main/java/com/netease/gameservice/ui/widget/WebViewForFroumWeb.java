/*
 * Wraps a WebView from an inflated layout and adds a 30-second load timeout, failure tracking, a
 * finished-loading callback and a full-screen custom view swap. When a page starts, a Timer is
 * armed. Its task runs on the Timer's own thread and posts MSG_PAGE_TIMEOUT to MyHandler, which
 * calls showErrorPage to mark the load failed and stop it. onReceivedError sets the same
 * mLoadingFailed flag, and onPageFinished cancels the timer and reports the flag to the
 * LoadingListener. Custom views from the chrome client replace the WebView inside
 * mCustomViewContainer until onHideCustomView or exitFullScreen puts the WebView back.
 */
package com.netease.gameservice.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.netease.gameservice.R;
import com.netease.gameservice.ui.activity.NewsViewerNoTitleBarActivity;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.LogHelper;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class wraps up completing some arbitrary steps useful
 * for WebViews used in the application.
 *
 */
public class WebViewForFroumWeb extends LinearLayout {
    // 网页载入超时时间
    private static final int mTimeOutValue = 1000 * 30;
    /**
     * The only message code MyHandler acts on; the timer task posts it when a page has run past
     * mTimeOutValue.
     */
    private static final int MSG_PAGE_TIMEOUT = 1;

    private static final String TAG = "WebViewForFroumWeb";

    private boolean mIsPortrait;
    private WebView mWebView;
    private FrameLayout mCustomViewContainer;

    /**
     * Non-null exactly while a custom view is on screen; inCustomView, onShowCustomView and
     * onHideCustomView all decide by this field.
     */
    private View mCustomView;
    /**
     * Saved when a custom view is shown and invoked when it is removed, so the WebView learns the
     * view is gone.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private FrameLayout mBodyLayout;
    /**
     * Timer for the page currently loading, or null once onPageFinished has run.
     */
    private Timer mTimer;
    private MyHandler mHandler;
    /**
     * Kept for exitFullScreen, which casts it to NewsViewerNoTitleBarActivity.
     */
    private Context mContext;

    // 载入失败flag
    private boolean mLoadingFailed;
    // 载入页面监听器
    private LoadingListener mLoadingListener;
    /**
     * Told about a custom view before it is attached and before it is removed.
     */
    private OnCustomViewChangeListener mOnCustomViewChangeListener;

    public interface OnCustomViewChangeListener {
        public void onCustomViewShow(View view,WebChromeClient.CustomViewCallback viewCallback);
        public void onCustomViewHide();
    }

    public static interface LoadingListener {
        /**
         * @param isSuceess
         *            页面载入是否成功
         */
        public void onFinishedLoading(boolean isSuceess);
    }

    /**
     * Both constructors end in init, so the children and clients are set up however the view is
     * created.
     */
    public WebViewForFroumWeb(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WebViewForFroumWeb(Context context) {
        super(context);
        init(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        mContext = context;
        LayoutInflater.from(getContext()).inflate(
                R.layout.widget_forum_webview_layout, this);
        mWebView = (WebView) findViewById(R.id.gameservice_webview);
        mBodyLayout = (FrameLayout) findViewById(R.id.webview_body_layout);
        mCustomViewContainer = (FrameLayout) findViewById(R.id.flayou_gswebview_customViewContainer);

        mIsPortrait = false;
        // A no-argument Handler binds to the Looper of the constructing thread, so timeout
        // messages run on the thread that built the view.
        mHandler = new MyHandler(this);
        mWebView.setWebChromeClient(new MyWebChormeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        // loadUrl passes strings containing "javascript:" straight to the WebView, and they run
        // only with JavaScript enabled.
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Three cases: a URL accepted by Commons.verifyURL loads directly, any other string containing
     * "javascript:" loads as script, and anything else shows a small inline error page.
     */
    public void loadUrl(String url){
        if (Commons.verifyURL(url)){// 链接合法 直接载入
            LogHelper.i(TAG, url);
            mWebView.loadUrl(url);
        } else if (url.contains("javascript:")){
            mWebView.loadUrl(url);
        }
        else{
            // 否则直接显示错误页面
            String data = "<html><head><title>error</title></head><body>页面出错</body></html>";
            // With a null base URL and null history URL, the HTML string is loaded as UTF-8 text.
            mWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        }
        // Clears the failure flag for the new load, so the next onPageFinished reports success
        // unless an error or the timeout sets it again.
        mLoadingFailed = false;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // The color goes on both this layout and the inner WebView.
        mWebView.setBackgroundColor(color);
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * 显示错误页面
     */
    private void showErrorPage() {
        // 页面还在loading状态中
        if (mWebView != null && mWebView.getProgress() < 100) {
            // Runs only while progress is below 100. A page that has reached 100 but has not yet
            // called onPageFinished is left alone. Setting the flag makes the next onPageFinished
            // report failure.
            mLoadingFailed = true;
            mWebView.stopLoading();
        }
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * 设定页面载入监听器
     *
     * @param loadingListener
     */
    public void setLoadingListener(LoadingListener loadingListener) {
        mLoadingListener = loadingListener;
    }

    public void setOnCustomViewChangeListener(OnCustomViewChangeListener onCustomViewChangeListener){
        mOnCustomViewChangeListener = onCustomViewChangeListener;
    }

    /**
     * Static with a weak reference, so a queued timeout message does not keep the widget alive. If
     * the widget has been collected, the message is dropped.
     */
    static class MyHandler extends Handler {
        private WeakReference<WebViewForFroumWeb> mWeakRef;

        public MyHandler(WebViewForFroumWeb webviewTBfroum) {
            mWeakRef = new WeakReference<WebViewForFroumWeb>(webviewTBfroum);
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAGE_TIMEOUT:
                    if (mWeakRef.get() != null) {
                        mWeakRef.get().showErrorPage();
                    }
                    break;
            }
        }
    }

    class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view,int errorCode, String description,String failingUrl) {
            LogHelper.d(TAG, "receive error");
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Read later by onPageFinished, which then reports failure to the LoadingListener.
            mLoadingFailed = true;
            // stopload
            mWebView.stopLoading();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // Cancelling aborts the load on any certificate error instead of proceeding.
            handler.cancel();// 证书无效时不继续载入
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogHelper.d(TAG, "should override url: " + url);
            // The base implementation returns false, so the WebView itself loads every link
            // instead of handing it to another app.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogHelper.d(TAG, "page started:" + url);
            if (url.contains("ori=")) {
                url.split("=");
            }

            // Each page start creates a new timer; one still pending from an earlier start is
            // cancelled first, and after 30 s the new one posts MSG_PAGE_TIMEOUT to the main thread.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Runs on the Timer's thread, so it touches no views and only hands the
                    // message to mHandler for the handler's thread.
                    Message msg = new Message();
                    msg.what = MSG_PAGE_TIMEOUT;
                    mHandler.sendMessage(msg);
                }
            }, mTimeOutValue);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogHelper.d(TAG, "page finished:" + url);
            super.onPageFinished(view, url);

            // Cancelling stops a finished page from being stopped later by the timeout; null marks
            // that no timer is pending.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            // Reports the inverse of mLoadingFailed: a page with an error or timeout gives false,
            // any other gives true.
            if (mLoadingFailed) {
                if (mLoadingListener != null) {
                    mLoadingListener.onFinishedLoading(false);
                }
            } else {
                if (mLoadingListener != null) {
                    mLoadingListener.onFinishedLoading(true);
                }
            }
            // Asks the body layout to redraw once loading ends.
            mBodyLayout.invalidate();

        }

        // 页面加载的每个资源都会执行这个回调函数！！！
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

    }

    class MyWebChormeClient extends WebChromeClient{
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // While a custom view is already shown, a second request is refused at once by calling
            // its own callback, and the first view stays.
            if (mCustomView != null) {
                LogHelper.i(TAG, "onShowCustomView view already exist");
                callback.onCustomViewHidden();
                return;
            }
            if (mOnCustomViewChangeListener!=null){
                mOnCustomViewChangeListener.onCustomViewShow(view,callback);
            }

            // Hides the WebView, then attaches the view to the container and shows it on top, so
            // the custom view fills the space the WebView used.
            mCustomView = view;
            mWebView.setVisibility(View.GONE);
            mCustomViewContainer.addView(view);
            mCustomViewContainer.setVisibility(View.VISIBLE);
            mCustomView.setVisibility(View.VISIBLE);
            mCustomView.bringToFront();
            mCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no custom view is shown. Otherwise it reverses onShowCustomView,
            // notifies the saved callback and clears mCustomView, so a later show is accepted.
            super.onHideCustomView();
            if (mCustomView == null) {
                LogHelper.i(TAG, "onHideCustomView view is null");
                return;
            } else {
                if (mOnCustomViewChangeListener!=null){
                    mOnCustomViewChangeListener.onCustomViewHide();
                }
                mWebView.setVisibility(View.VISIBLE);
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomViewCallback.onCustomViewHidden();
                mCustomView = null;
            }
        }

    }

    /**
     * Needs mContext to be a NewsViewerNoTitleBarActivity and a custom view on screen; otherwise
     * the cast or the null mCustomView throws. Beyond the teardown in onHideCustomView, it forces
     * portrait and calls showBottom, but it does not notify mOnCustomViewChangeListener.
     */
    public void exitFullScreen(){
        ((NewsViewerNoTitleBarActivity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((NewsViewerNoTitleBarActivity)mContext).showBottom();
        mWebView.setVisibility(View.VISIBLE);
        mCustomViewContainer.setVisibility(View.GONE);
        mCustomView.setVisibility(View.GONE);
        mCustomViewContainer.removeView(mCustomView);
        mCustomViewCallback.onCustomViewHidden();
        mCustomView = null;
    }

}
