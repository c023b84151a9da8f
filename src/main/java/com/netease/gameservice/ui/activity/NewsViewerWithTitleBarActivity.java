/*
 * Shows a news item or web page in a GSWebView under a title bar. The mode comes from the intent
 * each time the activity starts. MODE_NATIVE keeps the fixed "detail" title, and its back button
 * steps back through history first. MODE_WEB shows a close icon, updates the title from the page,
 * and its back button finishes at once. Loading, tap-to-retry after a failure, swipe-to-go-back
 * and the back order all follow the same pattern: full screen first, then history, then close.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.LogHelper;
import com.netease.share.sticker.util.ScreenUtil;

@SuppressLint("ClickableViewAccessibility")
public class NewsViewerWithTitleBarActivity extends BaseActivity implements
        View.OnClickListener, GSWebView.ImageClickListener {

    /**
     * Values for the KEY_FOR_MODE extra; a missing extra means MODE_NATIVE.
     */
    public static final int MODE_NATIVE = 1;
    public static final int MODE_WEB = 2;
    public static final String KEY_FOR_MODE = "key_for_mode";
    public static final String KEY_FOR_NEWS_ITEM = "news_item";

    private static final String TAG = "NewsViewerActivity";

    private GSWebView mWebView;

    private LoadingWidget mLoadingView;

    private NewsItem mNewsItem;

    private TextView mTitleTextView;

    private int mMode = MODE_NATIVE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_viewer_activity_layout);

        // The back button is always shown, and the title starts as the "detail" string; MODE_WEB
        // later clears it.
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.titlebar_back_btn).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.titlebar_title)).setText(getString(R.string.detail));
        mTitleTextView = (TextView) findViewById(R.id.titlebar_title);

        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mWebView = (GSWebView) findViewById(R.id.webview);

        mWebView.setImageClickListener(this);
        mWebView.setBackgroundColor(getResources().getColor(
                R.color.text_background_color));

        mWebView.getWebView().setOnTouchListener(new WebViewOnTouchListener());
    }

    @Override
    protected void onStart() {
        Intent intent = getIntent();
        NewsItem item = null;
        try {
            item = intent.getParcelableExtra(KEY_FOR_NEWS_ITEM);
            // The mode is read again on every start; if reading the extras throws, mMode keeps its
            // previous value.
            mMode = intent.getIntExtra(KEY_FOR_MODE, MODE_NATIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mMode == MODE_WEB) {
        	// Web mode swaps the titlebar_back_btn1 image for a close icon and resizes it to 15 by
        	// 15 dp, converted to pixels.
        	findViewById(R.id.titlebar_back_btn1).setBackgroundResource(R.drawable.btn_close);
        	ViewGroup.LayoutParams layoutParams = findViewById(R.id.titlebar_back_btn1).getLayoutParams();
        	layoutParams.height = ScreenUtil.dip2px(15);
        	layoutParams.width = ScreenUtil.dip2px(15);
        	findViewById(R.id.titlebar_back_btn1).setLayoutParams(layoutParams);
            // The title is cleared so it stays blank until the page sends its own title through
            // the listener below.
            mTitleTextView.setText(null);
            mWebView.setOnReceivedTitleListener(new GSWebView.OnReceivedTitleListener() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    mTitleTextView.setText(title);
                }
            });
        }

        // Identity check: the page is reloaded only when the extra gives a different object than
        // the one held.
        if (mNewsItem == null || item != mNewsItem) {
            mNewsItem = item;
            loadNewsUrl();
            super.onStart();
        } else {
            super.onStart();
        }
    }

    /**
     * Shows the loading layout and hides the web view until the listener reports success; on
     * failure, tapping the loading view calls this method again.
     */
    private void loadNewsUrl() {

        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.showLoadingLayout(getResources().getString(
                R.string.loading_text));
        mWebView.setVisibility(View.GONE);
        mWebView.setLoadingListener(new GSWebView.LoadingListener() {

            @Override
            public void onFinishedLoading(boolean success) {
                mLoadingView.hideLoadingImage();
                if (success) {
                    mLoadingView.setVisibility(View.INVISIBLE);
                    mWebView.setVisibility(View.VISIBLE);
                } else {
                    mLoadingView.setText(getResources().getString(
                            R.string.loading_fail));
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.showStateImage();

                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                loadNewsUrl();
                                break;
                            default:
                                break;
                            }
                            return true;
                        }
                    });
                }
            }
        });

        mWebView.loadUrl(mNewsItem.url);
    }

    /**
     * Unlike the activity-level tracker in the no-title-bar viewer, this tracker belongs to the
     * listener instance and is obtained on the first ACTION_DOWN only.
     */
    private class WebViewOnTouchListener implements View.OnTouchListener {
        private float x1;
        private float x2;
        private float y1;
        private float y2;

        private static final int VELOCITYX = 100;
        private VelocityTracker vTracker;

        @SuppressLint("Recycle")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (vTracker == null) {
                        vTracker = VelocityTracker.obtain();
                        vTracker.addMovement(event);
                    }

                    x1 = event.getRawX();
                    y1 = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (vTracker != null) {
                        vTracker.addMovement(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    int velocityX = 0;
                    // Without a tracker, x2 stays 0, so distX is -x1 and the swipe is rejected.
                    x2 = 0;
                    y2 = 0;
                    if (vTracker != null) {
                        vTracker.addMovement(event);
                        vTracker.computeCurrentVelocity(1000);// 1 seconds
                        velocityX = (int) vTracker.getXVelocity();
                        x2 = event.getRawX();
                        y2 = event.getRawY();
                    }

                    float distX = x2 - x1;
                    float distY = y2 - y1;
                    float xyDiff = distX - Math.abs(distY);
                    float screenWidth = ScreenUtil.screenWidth;
                    // Needs more than 100 px/s to the right, more horizontal than vertical
                    // movement, and a rightward distance over one sixth of ScreenUtil.screenWidth;
                    // for example, 1080 px needs more than 180 px.
                    if (velocityX > VELOCITYX && xyDiff > 0
                            && distX > screenWidth / 6) {
                        handleBackEvent();
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        handleBackEvent();
    }

    /**
     * Leaves a full-screen custom view first, then goes back in web history, and only then closes
     * the activity via super.onBackPressed, which avoids re-entering this override.
     */
    private void handleBackEvent() {
        if (mWebView.inCustomView()) {
            mWebView.exitFullScreen();
            LogHelper.i(TAG, "exitFullScreen");
        } else if (mWebView.getWebView().canGoBack()) {
            mWebView.getWebView().goBack();
            LogHelper.i(TAG, "goBack");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            // In web mode the close icon ends the activity at once; in native mode the click goes
            // through onBackPressed, so full screen and history are handled first.
            if (mMode == MODE_WEB) {
                finish();
            } else {
                onBackPressed();
            }
            break;
        }
    }

    @Override
    public void onImageClick(String imgUrl) {
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("url", imgUrl);
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.getWebView().onResume();
    }

    @Override
    protected void onPause() {
        // The embedded WebView is paused before the activity and resumed after it.
        mWebView.getWebView().onPause();
        super.onPause();
    }
}
