/*
 * Shows a game's customer-service hotline and an optional entry to online service, using the
 * number, url and name passed as intent extras. onCreate reads the extras first and then runs
 * initView, initData and initListener in that order, because the last two use both the views found
 * by initView and the values from the intent. Tapping the online entry opens ServiceOnlineActivity
 * when the isLogin flag is set, and otherwise offers LoginActivity in a dialog. Tapping the
 * hotline entry places a call to the number.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;

public class ServiceHotlineActivity extends BaseActivity{
	
	public static final String TAG = ServiceHotlineActivity.class.getSimpleName();

	LinearLayout mBackButton;
	RoundedImageView mGameLogoImageView;
	RelativeLayout mGoToServiceOnlineLayout;
	RelativeLayout mCallHotlineLayout;
	TextView mTiltleTextView;
	TextView mUserAccountTextView;
	TextView mTipsTextView;
	TextView mNumberTextView;
	View mBottomDiviver;
	
	AppDataHelper mAppDataHelper;
	String mServiceNumber = null;
	String mServiceUrl = null;
	String mGameName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_hotline_layout);
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		Intent intent = getIntent();
		// getStringExtra returns null for an extra that is absent, so each field stays null
		// instead of failing.
		if(intent != null){
		   try{
		      mServiceNumber = intent.getStringExtra("number");
		      mServiceUrl = intent.getStringExtra("url");
		      mGameName = intent.getStringExtra("name");
		   }catch(Exception e){
			   e.printStackTrace();
		   }
		}
		initView();
		initData();
		initListener();
	}
	
	private void initView(){
		mBackButton = (LinearLayout)findViewById(R.id.titlebar_back_btn);
		mGameLogoImageView = (RoundedImageView)findViewById(R.id.game_logo_image);
		mGoToServiceOnlineLayout = (RelativeLayout)findViewById(R.id.goto_customer_service_layout);
		mCallHotlineLayout = (RelativeLayout)findViewById(R.id.call_hotline_layout);
		mTiltleTextView = (TextView)findViewById(R.id.titlebar_title);
		mUserAccountTextView  = (TextView)findViewById(R.id.user_account_textview);
		mTipsTextView = (TextView)findViewById(R.id.tips_textview);
		mNumberTextView = (TextView)findViewById(R.id.number_textview);
		mBottomDiviver = findViewById(R.id.bottom_diviver);
	}
	
	private void initData(){
		mTiltleTextView.setText("客服热线");
		
		mNumberTextView.setText(mServiceNumber);
		
		// An empty string counts the same as a missing URL. In either case there is nothing to
		// open online, so that entry and the divider below it are hidden.
		if(mServiceUrl == null || mServiceUrl.isEmpty()){
			mGoToServiceOnlineLayout.setVisibility(View.GONE);
			mBottomDiviver.setVisibility(View.GONE);
		}
		
		// isLogin chooses between the stored nickname and avatar and the default placeholders. The
		// same flag gates the online-service entry below.
		if(mAppDataHelper.getBoolean("isLogin", false)){
			mUserAccountTextView.setText(Commons.getNickname(this));
			Commons.setAvatar(this, mGameLogoImageView);
		}else{
			mUserAccountTextView.setText("未登录");
			mGameLogoImageView.setImageResource(R.drawable.avatar_default);
		}
	}
	
	private void initListener(){
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
		mGoToServiceOnlineLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Login is checked at tap time, not cached from onCreate, so a change to the flag
				// after the screen opened is seen here.
				if(mAppDataHelper.getBoolean("isLogin", false)){
					Intent intent = new Intent(ServiceHotlineActivity.this, ServiceOnlineActivity.class);
					if(mServiceUrl != null){
						intent.putExtra("url", mServiceUrl);
					}
					startActivity(intent);
				}else{
					final DialogNormal dialog = new DialogNormal(ServiceHotlineActivity.this, R.style.NoTitleDialog);
					dialog.setData("提醒", "未登录不能使用该功能，请先登录再进入使用。", "取消", "登录");
					dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
					
					dialog.mRightButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							Intent intent = new Intent(ServiceHotlineActivity.this, LoginActivity.class);
							startActivityForResult(intent, 0);
						}
					});
					dialog.show();
				}
				
			}
		});
		
		mCallHotlineLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// ACTION_CALL dials directly instead of opening the dialer, which requires the
				// CALL_PHONE permission. The number goes into the tel: URI as given, so 12345
				// becomes tel:12345.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mServiceNumber));
				startActivity(intent);
			}
		});
	}

}
