/*
 * Shows the signed-in user's avatar, nickname and account, and lets the user change the avatar,
 * edit the nickname or log out. An avatar change goes from camera capture or gallery pick, to a
 * crop request, to a Base64 PNG upload on a worker thread whose outcome is posted to
 * UpdateHandler. Logout likewise runs Tools.logoutServer on a thread and reports to LogoutHandler.
 * Both handlers hold the activity weakly and cancel the shared mProgressDialog before touching the
 * UI. Request codes tie each onActivityResult branch back to the intent that started it.
 */
package com.netease.gameservice.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.ExternalStorageUtil;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements
		OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "UserInfoActivity";
	private LinearLayout mBackBtn;
	private RelativeLayout mHeadLayout;
	private RelativeLayout mNicknameLayout;
	private RelativeLayout mAccountLayout;
	private RoundedImageView mAvatarImage;
	private TextView mNicknameTv;
	private TextView mAccountTv;
	/**
	 * Last cropped bitmap; UpdateHandler treats an upload as a changed avatar only while this is
	 * non-null.
	 */
	private Bitmap mAvatarBitmap;
	/**
	 * Shared by the logout and upload flows; whichever handler receives the result cancels it.
	 */
	private Dialog mProgressDialog;
	private LogoutHandler mLogoutHandler;
	private UpdateHandler mUpdateHandler;
	/**
	 * Static so that LogoutHandler, a static nested class, can write preferences without going
	 * through the activity reference; assigned in initData.
	 */
	private static AppDataHelper mAppDataHelper;
	/**
	 * File the camera writes into; saved in onSaveInstanceState and restored in onCreate so the
	 * capture result can still find it if the activity is recreated while the camera is open.
	 */
	private Uri mImageUri;
	/**
	 * Records the Uri of the picked gallery image.
	 */
	private Uri mAvatarUri;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct.
	 */
	private static final int RESULT_SELECT_IMAGE = 2;
	private static final int RESULT_CAPTURE_IMAGE = 1;
	private static final int RESULT_CHANGE_NICKNAME = 3;
	private static final int RESULT_TAILOR_IMAGE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mImageUri = savedInstanceState.getParcelable("image_uri");
		}
		setContentView(R.layout.user_info_layout);
		// initData must run before initView, because initView reads the account through
		// mAppDataHelper.
		initData();
		initView();
		setListener();
		LogHelper.i(TAG, "=============>onCreate");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("image_uri", mImageUri);
	}

	@Override
	protected void onResume() {
		// Runs on every return to the foreground, which is how a nickname changed in
		// NicknameActivity appears, since that activity is started without a result.
		Tools.setAvatar(this, mAvatarImage);
		String nickname = Tools.getNickname(this);
		mNicknameTv.setText(nickname);
		super.onResume();
	}

	private void initData() {
		mAppDataHelper = AppDataHelper.getInstance(this);
		mLogoutHandler = new LogoutHandler(this);
		mUpdateHandler = new UpdateHandler(this);
	}

	private void initView() {

		TextView text = (TextView) findViewById(R.id.titlebar_title);
		text.setText(R.string.personal_info);
		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mHeadLayout = (RelativeLayout) findViewById(R.id.rlayout_userinfo_avatar);
		mNicknameLayout = (RelativeLayout) findViewById(R.id.rlayout_userinfo_nickname);
		mAccountLayout = (RelativeLayout) findViewById(R.id.rlayout_userinfo_account);
		mAvatarImage = (RoundedImageView) findViewById(R.id.iv_userinfo_avatar);
		mAccountTv = (TextView) findViewById(R.id.tv_userinfo_account);
		// Read once at creation; shows an empty string when no account is stored.
		mAccountTv.setText(mAppDataHelper.getString("account",
				""));
		mNicknameTv = (TextView) findViewById(R.id.tv_userinfo_nickname);
	}

	private void setListener() {
		mBackBtn.setOnClickListener(this);
		mHeadLayout.setOnClickListener(this);
		mNicknameLayout.setOnClickListener(this);
		mAccountLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.rlayout_userinfo_avatar:
			avatarChangeOnClick();
			break;
		case R.id.rlayout_userinfo_account:
			accountsOnClick();
			break;
		case R.id.rlayout_userinfo_nickname:
			nicknameOnClick();
			break;
		default:
			break;
		}
	}

	private void nicknameOnClick() {
		// Passes the nickname currently on screen so the editor can start from it.
		Intent intent = Tools.getIntent(this, NicknameActivity.class);
		intent.putExtra("nickname", mNicknameTv.getText().toString());
		startActivity(intent);
	}

	/**
	 * Asks for confirmation; only the right button starts logout, showing the progress dialog
	 * first and then running logoutRunnable off the UI thread.
	 */
	private void accountsOnClick() {
		final DialogNormal dialog = new DialogNormal(UserInfoActivity.this,
				R.style.NoTitleDialog);
		dialog.setData("切换帐号", "是否退出当前帐号？", "取消", "确定");
		dialog.mLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.mRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// 直接退出
				mProgressDialog = DialogWithProgressbar.createLoadingDialog(
						UserInfoActivity.this,
						getString(R.string.logout_running));
				mProgressDialog.show();
				new Thread(logoutRunnable).start();
			}
		});
		dialog.show();
	}

	/**
	 * Offers the two avatar sources; each button dismisses the dialog before launching its intent.
	 */
	private void avatarChangeOnClick() {
		final DialogNormal dialog = new DialogNormal(UserInfoActivity.this,
				R.style.NoTitleDialog);
		dialog.setData("更换头像", "选择拍照或是从相册中选择", "拍照", "相册选取");
		dialog.mLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss(); // 拍照更换
				callCamera();
			}
		});
		dialog.mRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				selectPicture();
			}
		});
		dialog.show();
	}

	// 调用摄像机拍照
	private void callCamera() {
		// Without external storage the camera has nowhere to write the photo, so only a toast is
		// shown.
		if (ExternalStorageUtil.IsSDCardExist()) {
			Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intentCamera.addCategory(Intent.CATEGORY_DEFAULT);
			// A timestamp-based .jpg name under DCIM on external storage; passing it as
			// EXTRA_OUTPUT makes the camera write the full image there instead of returning it in
			// the intent.
			String FileName = DateFormat.format("yyyyMMDD_hhmmss",
					Calendar.getInstance(Locale.CHINA))
					+ ".jpg";
			String sdcardPath = Environment.getExternalStorageDirectory()
					+ File.separator + "DCIM" + File.separator + FileName;
			// Stored before launching so the capture result can pass the same Uri to the crop
			// step.
			mImageUri = Uri.fromFile(new File(sdcardPath));
			intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(intentCamera, RESULT_CAPTURE_IMAGE);
		} else {
			Tools.toast(this, getString(R.string.userinfo_no_storage_card),
					Toast.LENGTH_SHORT);
		}
	}

	// 调用系统相册库
	private void selectPicture() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, RESULT_SELECT_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 拍照
		case RESULT_CAPTURE_IMAGE:
			if (resultCode == RESULT_OK) {

				// Storage is checked again because it may have gone away while the camera was
				// open.
				if (ExternalStorageUtil.IsSDCardExist()) {
					tailorAvatar(mImageUri);
				} else {
					Tools.toast(this,
							getString(R.string.userinfo_no_storage_card),
							Toast.LENGTH_SHORT);
				}
			}
			break;
		// 选择图片
		case RESULT_SELECT_IMAGE:
			if (resultCode == RESULT_OK) {
				mAvatarUri = data.getData();
				tailorAvatar(data.getData());
			}
			break;
		// 修改昵称
		case RESULT_CHANGE_NICKNAME:
			if (resultCode == RESULT_OK && data != null) {
				String newNickname;
				try {
					newNickname = data.getStringExtra("nickname");
					mNicknameTv.setText(newNickname);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// 不中断，继续处理返回的头像数据
		case RESULT_TAILOR_IMAGE:
			if (resultCode == RESULT_OK && data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");
					// Cleared first so that a crop returning no bitmap leaves no stale one that
					// UpdateHandler would count as success.
					mAvatarBitmap = null;
					if (photo != null) {
						mAvatarBitmap = photo;
						UploadAvatar(mAvatarBitmap);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 上传图片
	 * 
	 * @param bm
	 */
	private void UploadAvatar(Bitmap bm) {
		String Base64Avatar = null;

		if (bm != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// PNG is lossless, so the quality value 60 has no effect.
			bm.compress(Bitmap.CompressFormat.PNG, 60, baos);
			byte bImgae[] = baos.toByteArray();

			Base64Avatar = Base64Utils.encode(bImgae);
		}
		if (Base64Avatar == null) {
			Tools.toast(this, getString(R.string.userinfo_get_image_failed),
					Toast.LENGTH_SHORT);
		} else {
			// If the dialog cannot be shown the failure is only logged and the upload still
			// starts.
			try {
				mProgressDialog = DialogWithProgressbar.createLoadingDialog(
						UserInfoActivity.this,
						getString(R.string.userinfo_avatar_uploading));
				mProgressDialog.show();
			} catch (Exception e) {
				LogHelper.i(TAG, "fail to show dialog");
			}
			// The session id and account come from stored preferences, with empty strings when
			// absent.
			UpdateRunnable updateRunnable = new UpdateRunnable("avatar",
                    Base64Avatar, AppDataHelper.getInstance(UserInfoActivity.this)
							.getString("sid", ""),
					AppDataHelper.getInstance(this).getString(
							"account", ""));
			Thread thread = new Thread(updateRunnable);
			thread.start();
		}
	}

	// 裁剪头像
	private void tailorAvatar(Uri mUri) {
		// Requests a square 1:1 crop scaled to 128x128 and returned inline (return-data), so the
		// bitmap arrives in the result extras rather than in a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(mUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", false);
		startActivityForResult(intent, RESULT_TAILOR_IMAGE);
	}

	private void removeOldAvatar() {
		// Removes the image cache entry keyed by "#W0#H0" plus the stored avatar_url, so the next
		// Tools.setAvatar call cannot reuse that cached bitmap; the result is only logged.
		String avatarUrl = AppDataHelper.getInstance(this).getString(
				"avatar_url", "");
		boolean isRemove = ((GameServiceApplication) getApplication())
				.getImageCache().removeBitmap(
						"#W0#H0" + avatarUrl);
		LogHelper.i(TAG, "delete avatar cache: " + isRemove);
	}

	// 头像上传线程
	class UpdateRunnable implements Runnable {
		private String key;
		private String value;
		private String sid;
		private String account;

		public UpdateRunnable(String key, String value, String sid,
				String account) {
			super();
			// All four values are URL-encoded here because they are joined into a key=value&...
			// body, and Base64 text contains characters such as + / = that would otherwise corrupt
			// it.
			this.key = Tools.getURLCode(key, "UTF-8");
			this.value = Tools.getURLCode(value, "UTF-8");
			this.sid = Tools.getURLCode(sid, "UTF-8");
			this.account = Tools.getURLCode(account, "UTF-8");
		}

		@Override
		public void run() {
			// Message codes: 1 when the server returns status true, 2 when it returns status
			// false, 0 for a missing or invalid address, an empty reply or bad JSON.
			Message msg = mUpdateHandler.obtainMessage();
			String url = AppDataHelper.getInstance(getApplicationContext())
					.getString("updateuser", null);
			if (url != null && Tools.verifyURL(url)) {
				String result = null;
				StringBuilder postData = new StringBuilder();
				postData.append("key=").append(key).append("&value=")
						.append(value).append("&sid=").append(sid)
						.append("&account=").append(account);

				result = HttpHelper.doHttpPost2(url, postData.toString());

				if ((result != null) && !(result.isEmpty())) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						boolean status = jsonObject.getBoolean("status");
						if (status) {
							msg.what = 1;
							// On success "msg" holds the new avatar address; it is saved before
							// the message is sent so the handler's setAvatar already sees it.
							String avatarUrl = jsonObject.getString("msg");
							AppDataHelper
									.getInstance(getApplicationContext())
									.putString("avatar_url",
											avatarUrl);
							Log.i(TAG, "new avatar url : " + avatarUrl);
						} else {
							msg.what = 2;
						}
						mUpdateHandler.sendMessage(msg);
					} catch (JSONException e) {
						msg.what = 0;
						mUpdateHandler.sendMessage(msg);
					}

				} else {
					msg.what = 0;
					mUpdateHandler.sendMessage(msg);
				}

			} else {
				msg.what = 0;
				mUpdateHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * Static with a weak reference so queued messages do not keep a finished activity in memory.
	 */
	static class UpdateHandler extends Handler {
		WeakReference<UserInfoActivity> mWeakReference;

		public UpdateHandler(UserInfoActivity activity) {
			mWeakReference = new WeakReference<UserInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Exceptions are swallowed, for example when the dialog was never created.
			try {
				mWeakReference.get().mProgressDialog.cancel();
			} catch (Exception e) {
			}

			// Only code 1 with a bitmap present counts as success; codes 2 and 0 both show the
			// failure toast.
			if (msg.what == 1 && mWeakReference.get().mAvatarBitmap != null) {
				Tools.toast(mWeakReference.get(),
						mWeakReference.get().getString(
								R.string.userinfo_avatar_changed),
						Toast.LENGTH_SHORT);
				// The cache entry is dropped before setAvatar so the avatar is loaded fresh.
				mWeakReference.get().removeOldAvatar();
				Tools.setAvatar(mWeakReference.get(),
						mWeakReference.get().mAvatarImage);
			} else {
				Tools.toast(
						mWeakReference.get(),
						mWeakReference.get().getString(
								R.string.userinfo_avatar_change_failed),
						Toast.LENGTH_SHORT);
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Runs on a worker thread; the boolean from logoutServer becomes message code 1 or 0 for
	 * LogoutHandler.
	 */
	Runnable logoutRunnable = new Runnable() {
		@Override
		public void run() {
			Message message = new Message();
			boolean res = Tools.logoutServer(UserInfoActivity.this);

			if (res) {
				message.what = 1;
			} else {
				message.what = 0;
			}
			mLogoutHandler.sendMessage(message);
		}
	};

	static class LogoutHandler extends Handler {
		WeakReference<UserInfoActivity> mActivityReference;

		public LogoutHandler(UserInfoActivity mActivity) {
			mActivityReference = new WeakReference<UserInfoActivity>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mActivityReference.get().mProgressDialog.cancel();
			if (msg.what == 1) {
				mAppDataHelper.putString("loginToken", "");
				mAppDataHelper.putString("account", "");
				mAppDataHelper.putString("forum_cookie_ip", "");
				mAppDataHelper.putBoolean("isLogin", false);
				// 在退出帐号的时候清空当前登陆用户uid
				mAppDataHelper.putString("forum_logined_user_uid","");
				// 在退出帐号的时候清空当前登陆用户的cookie
				mAppDataHelper.putString("forum_cookie_ip", ";");
				mAppDataHelper.putString("forum_cookie_auth_ip", ";;");
				mActivityReference.get().startActivity(
						Tools.getIntent(mActivityReference.get(),
								LoginActivity.class));
				Tools.toast(mActivityReference.get(), mActivityReference.get()
						.getString(R.string.logout_succeed), Toast.LENGTH_SHORT);
				mActivityReference.get().finish();
			} else {
				Tools.toast(mActivityReference.get(), mActivityReference.get()
						.getString(R.string.network_failed), Toast.LENGTH_SHORT);
			}
		}
	}

}
