/*
 * Plays a live video stream in a GSVideoPlayer below a title bar and a description area, switching
 * to landscape full screen when the player signals it. The stream address is fixed in initData,
 * and the player is released in onDestroy.
 */
package com.netease.gameservice.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.GSVideoPlayer;

public class VideoLiveDetailActivity extends BaseActivity implements OnClickListener {

    private final String TAG = VideoLiveDetailActivity.class.getSimpleName();
    private LinearLayout mTitleBarLayout;
    private TextView mTitleTextView;
    private GSVideoPlayer mGSVideoPlayer;
    private LinearLayout mDescribeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_live_detail_layout);
        initView();
        // initView must run first, because initData and initListener use the views it looks up.
        initData();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player when the screen is destroyed.
        mGSVideoPlayer.release();
    }

    private void initView() {
        mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
        mGSVideoPlayer = (GSVideoPlayer) findViewById(R.id.gsvp_video_player);
        mTitleBarLayout = (LinearLayout) findViewById(R.id.llayout_titlebar);
        mDescribeLayout = (LinearLayout) findViewById(R.id.llayout_describe);
    }

    private void initData() {
        mTitleTextView.setText("视频直播");
        String videoUrl = "http://183.131.119.33/wshdl.load.cdn.zhanqi.tv/zqlive/54381_wXxSU.flv?wshc_tag=0&wsiphost=ipdbm";
        mGSVideoPlayer.setVideoUrl(videoUrl);
    }

    private void initListener() {
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        // Entering full screen hides the surrounding layouts, forces sensor landscape and sets the
        // full-screen and no-limits window flags; exiting reverses each step and locks portrait.
        mGSVideoPlayer.setOnFullScreenListener(new GSVideoPlayer.OnFullScreenListener() {
            @Override
            public void onEnterFullScreen() {
                mTitleBarLayout.setVisibility(View.GONE);
                mDescribeLayout.setVisibility(View.GONE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // FLAG_FULLSCREEN hides the status bar, and FLAG_LAYOUT_NO_LIMITS lets the window
                // extend past the screen decorations.
                lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(lp);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }

            @Override
            public void onExitFullScreen() {
                mTitleBarLayout.setVisibility(View.VISIBLE);
                mDescribeLayout.setVisibility(View.VISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                WindowManager.LayoutParams params = getWindow().getAttributes();
                // Clears only the full-screen bit and leaves the other window flags as they were.
                params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setAttributes(params);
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
}
