/*
 * Plays one fixed video address in a VideoView as soon as the activity is created; no intent
 * extras are read. The title bar back button only defers to onBackPressed.
 */
package com.netease.gameservice.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;

public class VideoActivity extends BaseActivity implements OnClickListener{

	private static final String TAG = "VideoActivity";
	private VideoView mVideoView;
	private LinearLayout mBackBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity_layout);
		// initView must run before initData, which starts playback on mVideoView.
		initView();
		initData();
		initListener();
	}
	
	private void initView() {
		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mVideoView = (VideoView) findViewById(R.id.video_view);
	}
	
	private void initData() {
		// The address is hard-coded, so every launch plays the same item.
		String url = "http://v.youku.com/v_show/id_XOTYyMjQ3OTk2.html?f=23822859";
		Uri uri = Uri.parse(url);
		mVideoView.setVideoURI(uri);
		mVideoView.requestFocus();
		mVideoView.start();
	}
	
	private void initListener() {
		mBackBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;

		default:
			break;
		}
		
	}

}
