/*
 * Settings screen for push-notification switches, forum image mode, cache clearing, version check,
 * an about page and logout, with every choice stored through AppDataHelper keys. onCreate binds
 * views and listeners once; each onResume then reloads the three switches from storage, which
 * fires their change handlers, and shows the logout button only while "isLogin" is true. Logout
 * runs the server call on a worker thread, which posts a Message with what 1 for success or 0 for
 * failure to a LogoutHandler created on the UI thread. That handler cancels the progress dialog
 * and, on success, clears the stored login data and hides the button.
 */
package com.netease.gameservice.ui;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.DownloadService;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogMenu;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.FileUtil;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;
import com.netease.gameservice.util.UpdateUtil;

import java.lang.ref.WeakReference;

public class SettingActivity extends BaseActivity implements OnClickListener,
		OnCheckedChangeListener {

	private static final String TAG = "SettingActivity";

	private TextView mVersionTv;
	/**
	 * The notify switch drives the other two: changing it forces sound and vibrate to the same
	 * state.
	 */
	private ToggleButton mSendSwitchBtn, mSoundSwitchBtn, mShakeSwitchBtn;
	/**
	 * mLineLayout is hidden and shown together with mSendSettingLayout whenever notifications are
	 * toggled.
	 */
	private RelativeLayout mSendRemindLayout, mAboutLayout, mClearCacheLayout, mVersionCheckLayout, mImageTypeRelativeLayout, mLineLayout;
	private LinearLayout mSendSettingLayout;
	private ImageButton mAboutBtn;
	private LinearLayout mBackBtn;
	/**
	 * Static so the static LogoutHandler can hide it after a successful logout without a strong
	 * reference to the activity.
	 */
	private static Button mLogoutBtn;
	private Dialog mLogoutDialog;

	private TextView mCacheTv, mImageTypeTextView;

	/**
	 * Null until a version check starts DownloadService; onStop uses it to stop that service.
	 */
	private Intent mServiceIntent;
	/**
	 * Replaced on every onResume; logoutRunnable posts to whichever instance is current when it
	 * finishes.
	 */
	private LogoutHandler mLogoutHandler;

	// 数据持久化类
	private static AppDataHelper mAppDataHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to come first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_layout);
		mAppDataHelper = AppDataHelper.getInstance(this);
		initView();
		// initData writes into mImageTypeTextView, so it must follow initView; listeners are
		// attached last, once all views exist.
		initData();
		setOnClickListener();
		setOnCheckListener();
		
		LogHelper.i(TAG, "=============>onCreate");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		
		// The listeners are already attached, so each setChecked that changes a switch runs its
		// handler. A change of the notify switch here also sets and stores sound and vibrate,
		// so they are read before it.
		boolean isChecked = mAppDataHelper.getBoolean("notify", true);
		boolean isSoundChecked = mAppDataHelper.getBoolean("sound", true);
		boolean isShakeChecked = mAppDataHelper.getBoolean("vibrate", true);
		mSendSwitchBtn.setChecked(isChecked);
		mSoundSwitchBtn.setChecked(isSoundChecked);
		mShakeSwitchBtn.setChecked(isShakeChecked);
		
		// Defaults to false: with no stored flag the user counts as logged out and the button is
		// hidden.
		if (!mAppDataHelper.getBoolean("isLogin", false)) {
			mLogoutBtn.setVisibility(View.GONE);
		} else {
			mLogoutBtn.setVisibility(View.VISIBLE);
		}
		
		// Built here on the UI thread, so its handleMessage runs on the UI thread even though
		// logoutRunnable sends from a worker.
		mLogoutHandler = new LogoutHandler(SettingActivity.this);
	}
	
	private void initView() {
		((TextView) findViewById(R.id.titlebar_title)).setText(R.string.setting);
		mVersionTv = (TextView) findViewById(R.id.tv_setting_version);
		// The label is "V" followed by the installed version name.
		mVersionTv.setText("V" + Tools.getAppVersionName(this));
		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mAboutBtn = (ImageButton) findViewById(R.id.btn_setting_about);
		mSendSwitchBtn = (ToggleButton) findViewById(R.id.btn_setting_sendswitch);
		mSoundSwitchBtn = (ToggleButton) findViewById(R.id.btn_setting_soundswitch);
		mShakeSwitchBtn = (ToggleButton) findViewById(R.id.btn_setting_shakeswitch);
		mSendRemindLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_sendremind);
		mAboutLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_aboutlayout);
		mClearCacheLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_clearcachelayout);
		mVersionCheckLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_versionchecklayout);
		mSendSettingLayout = (LinearLayout) findViewById(R.id.llayout_setting_sendsetting);
		mLineLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_line_eight);
		mImageTypeRelativeLayout = (RelativeLayout) findViewById(R.id.rlayout_forum_image_type);
		mCacheTv = (TextView) findViewById(R.id.tv_setting_cache);
		// Fills the cache size label at once, so mCacheTv must be bound on the line above.
		setCacheTextView();
		mImageTypeTextView = (TextView) findViewById(R.id.tv_forum_image_type);
		mLogoutBtn = (Button) findViewById(R.id.btn_setting_logout);
	}
	
	private void initData() {
		// Stored mode 1 or 2 picks the tips for that type and any other value picks type 3; with
		// nothing stored the default 1 shows the type 1 tips.
		int type = mAppDataHelper.getInt("forum_image_types", 1);
		if (type == 1)
			mImageTypeTextView.setText(getString(R.string.image_type1_tips));
		else if (type == 2)
			mImageTypeTextView.setText(getString(R.string.image_type2_tips));
		else
			mImageTypeTextView.setText(getString(R.string.image_type3_tips));
	}
	
	private void setOnClickListener() {
		mBackBtn.setOnClickListener(this);
		mAboutBtn.setOnClickListener(this);
		mSendRemindLayout.setOnClickListener(this);
		mAboutLayout.setOnClickListener(this);
		mClearCacheLayout.setOnClickListener(this);
		mVersionCheckLayout.setOnClickListener(this);
		mImageTypeRelativeLayout.setOnClickListener(this);
		mLogoutBtn.setOnClickListener(this);
	}

	private void setOnCheckListener() {
		mSendSwitchBtn.setOnCheckedChangeListener(this);
		mSoundSwitchBtn.setOnCheckedChangeListener(this);
		mShakeSwitchBtn.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Each id here matches a view registered in setOnClickListener; the about row and the
		// about button share one action.
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.rlayout_forum_image_type:
			imageTypeClick();
			break;
		case R.id.rlayout_setting_clearcachelayout:
			clearCacheOnClick();
			break;
		case R.id.rlayout_setting_versionchecklayout:
			versionCheckOnClick();
			break;
		case R.id.rlayout_setting_aboutlayout:
		case R.id.btn_setting_about:
			aboutOnClick();
			break;
		case R.id.btn_setting_logout:
			logoutOnClick();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Asks for confirmation first; the left button only closes the dialog, the right one clears.
	 */
	private void clearCacheOnClick() {
		final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
		dialog.setData("清除缓存", "清除后，图片、视频等多媒体消息需要重新下载查看。确定清除？", "取消", "确定");
		dialog.mLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.mRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// Deletes the whole cache directory, then resets the stored ad image URL and
				// icon-cache flag so they are not treated as still cached, empties the news table
				// and refreshes the size label.
				FileUtil.delete(SettingActivity.this.getCacheDir());
				mAppDataHelper.putString("ad_image_url", "");
				mAppDataHelper.putBoolean("icon_cache_exist", false);
				deleteNewsCache();
				setCacheTextView();
			}
		});
		dialog.show();
	}
	private void deleteNewsCache() {
		SQLiteDatabase db = DBHelper.getDatabase(this);
		// A null where clause deletes every row of the table; ret is the number of rows removed.
		long ret = db.delete(" `news_list` ", null, null);
		LogHelper.d(TAG, "delete news: " + ret);
	}

	private void versionCheckOnClick() {
		// Kept in a field so onStop can stop the service later.
		mServiceIntent = new Intent(this, DownloadService.class);
		startService(mServiceIntent);
		
		UpdateUtil.checkVersion(this, true);
	}

	private void aboutOnClick() {
		startActivity(Tools.getIntent(this, AboutActivity.class));
	}
	
	private void setCacheTextView() {
		// Shows the cache directory size in megabytes wrapped in parentheses, such as "(2MB)".
		mCacheTv.setText("(" + String.valueOf(FileUtil.getFolderSizeMB(this.getCacheDir())) + "MB)");
	}

	private void logoutOnClick() {
		// Does nothing when no login is stored; onResume normally hides the button in that case.
		if (mAppDataHelper.getBoolean("isLogin", false)) {
			mLogoutDialog = DialogWithProgressbar.createLoadingDialog(this, getString(R.string.logout_running));
			mLogoutDialog.show();
			// The logout call runs off the UI thread; its result comes back through
			// mLogoutHandler.
			new Thread(logoutRunnable).start();
		}
	}
	
	private void imageTypeClick() {
		final DialogMenu dialog = new DialogMenu(this);
		dialog.setData(getString(R.string.image_type_title), getString(R.string.image_type1), getString(R.string.image_type2), getString(R.string.image_type3), new DialogMenu.OnItemClickListener() {
			@Override
			public void OnItemClick(int index) {
				// Menu indexes start at 0 while stored modes start at 1: picking the second item
				// stores 2 and shows the type 2 tips.
				int type = index + 1;
				mAppDataHelper.putInt("forum_image_types", type);
				if (type == 1)
					mImageTypeTextView.setText(getString(R.string.image_type1_tips));
				else if (type == 2)
					mImageTypeTextView.setText(getString(R.string.image_type2_tips));
				else
					mImageTypeTextView.setText(getString(R.string.image_type3_tips));
				
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.btn_setting_sendswitch:
			// Fires for user taps and also for the setChecked calls made in onResume and
			// onSendSwitchCheck.
			onSendSwitchCheck(isChecked);
			break;
		case R.id.btn_setting_soundswitch:
			onSoundSwitchCheck(isChecked);
			break;
		case R.id.btn_setting_shakeswitch:
			onShakeSwitchCheck(isChecked);
			break;
		default:
			break;
		}
	}

	// 推送通知开关处理
	private void onSendSwitchCheck(boolean isChecked) {
		// Setting the child switches here runs their own handlers too, which store the same values
		// again; the group holding the sound and vibrate rows is shown only while notifications
		// are on.
		if (isChecked) {
			mSoundSwitchBtn.setChecked(true);
			mShakeSwitchBtn.setChecked(true);
			mAppDataHelper.putBoolean("notify", true);
			mAppDataHelper.putBoolean("sound", true);
			mAppDataHelper.putBoolean("vibrate", true);
			mSendSettingLayout.setVisibility(View.VISIBLE);
			mLineLayout.setVisibility(View.VISIBLE);
		} else {
			mShakeSwitchBtn.setChecked(false);
			mSoundSwitchBtn.setChecked(false);
			mAppDataHelper.putBoolean("notify", false);
			mAppDataHelper.putBoolean("sound", false);
			mAppDataHelper.putBoolean("vibrate", false);
			mSendSettingLayout.setVisibility(View.GONE);
			mLineLayout.setVisibility(View.GONE);
		}
	}

	// 声音开关处理
	private void onSoundSwitchCheck(boolean isChecked) {
		if (isChecked) {
			mAppDataHelper.putBoolean("sound", true);
		} else {
			mAppDataHelper.putBoolean("sound", false);
		}
	}

	// 震动开关处理
	private void onShakeSwitchCheck(boolean isChecked) {
		if (isChecked) {
			mAppDataHelper.putBoolean("vibrate", true);
		} else {
			mAppDataHelper.putBoolean("vibrate", false);
		}
	}

	@Override
	protected void onStop() {
		// Only a service started by a version check is stopped, and only once DownloadService
		// reports it is done; otherwise it keeps running after the screen stops.
		if (mServiceIntent != null) {
			if (DownloadService.isDone()) {
				stopService(mServiceIntent);
			}
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Holds the activity weakly so a pending logout result does not keep a finished screen alive;
	 * stored values and the logout button are reached through static fields instead.
	 */
	static class LogoutHandler extends Handler {
		WeakReference<SettingActivity> mActivityReference;
		
		public LogoutHandler(SettingActivity mActivity) {
			mActivityReference = new WeakReference<SettingActivity>(mActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SettingActivity activity = mActivityReference.get();
			// If the activity is gone no dialog is cancelled and no toast is shown, but a
			// successful logout still clears the stored login state below.
			if (activity != null) {
				activity.mLogoutDialog.cancel();
			}
			// what 1 means the server logout succeeded; what 0 is reported as a network failure.
			if (msg.what == 1) {
				// Empties the token, account, forum uid and forum cookie values and marks the user
				// logged out, so the next onResume keeps the button hidden.
				mAppDataHelper.putString("loginToken", "");
				mAppDataHelper.putString("account", "");
				mAppDataHelper.putString("forum_cookie_ip", "");
				mAppDataHelper.putBoolean("isLogin", false);
				mAppDataHelper.putString("forum_logined_user_uid", "");
				mAppDataHelper.putString("forum_cookie_ip", ";");
				mAppDataHelper.putString("forum_cookie_auth_ip", ";;");
				if (activity != null) {
					Tools.toast(activity, activity.getString(R.string.logout_succeed), Toast.LENGTH_SHORT);
				}
				mLogoutBtn.setTextColor(Color.GRAY);
				mLogoutBtn.setVisibility(View.GONE);
			} else {
				if (activity != null) {
					Tools.toast(activity, activity.getString(R.string.network_failed), Toast.LENGTH_SHORT);
				}
			}
		}
	}
	
	Runnable logoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Tools.logoutServer runs on this worker thread; its boolean becomes what 1 for true
			// or 0 for false.
			Message message = new Message();
			boolean res = Tools.logoutServer(SettingActivity.this);
			if (res) {
				message.what = 1;
			} else {
				message.what = 0;
			}
			mLogoutHandler.sendMessage(message);
		}
	};
}
