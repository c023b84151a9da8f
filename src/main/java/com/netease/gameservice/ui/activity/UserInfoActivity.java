/*
 * Shows the signed-in user's avatar, nickname and account, and lets the user change the avatar,
 * open nickname editing, or log out. An avatar change is a chain of startActivityForResult calls:
 * a camera capture or gallery pick returns to onActivityResult, which sends the image to a crop
 * activity. The cropped bitmap is PNG-compressed, Base64-encoded and posted on a worker thread by
 * UpdateRunnable. Logout and upload both run off the main thread and report back through a Handler
 * holding a weak reference to the activity, which cancels the shared mProgressDialog and toasts
 * the outcome. AppDataHelper preferences carry the account, session id, update URL, avatar URL and
 * camera output path between these steps.
 */
package com.netease.gameservice.ui.activity;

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
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ExternalStorageUtils;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements
		OnClickListener {
	private final static String TAG = "UserInfoActivity";
	/* 用户头像 */
	private RoundedImageView mAvatarImage = null;
	/* 玩家昵称 */
	private TextView mNicknameTv = null;
	/* 玩家账号 */
	private TextView mAccountTv = null;
	/* 更换头像键 */
	private RelativeLayout mHeadLayout = null;
	/* 更换昵称键 */
	private RelativeLayout mNicknameLayout = null;
	/* 切换账号键 */
	private RelativeLayout mAccountLayout = null;
	private LinearLayout mBackBtn = null;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; only their
	 * distinctness matters, e.g. capture is 1 and crop is 4.
	 */
	private final static int RESULT_BASE = 0;
	private final static int RESULT_CAPTURE_IMAGE = RESULT_BASE + 1;
	private final static int RESULT_SELECT_IMAGE = RESULT_BASE + 2;
	private final static int RESULT_CHANGE_NICKNAME = RESULT_BASE + 3;
	private final static int RESULT_TAILOR_IMAGE = RESULT_BASE + 4;
	/**
	 * Static so the static LogoutHandler can clear login preferences directly; assigned in
	 * initData on each onCreate.
	 */
	private static AppDataHelper mAppDataHelper;

	/**
	 * Last bitmap returned by the crop step; UpdateHandler reports success only while this is
	 * non-null.
	 */
	private Bitmap mAvatarBitmap;

	/**
	 * Shared by the logout and upload flows; whichever Handler receives the result cancels it.
	 */
	private Dialog mProgressDialog;
	private LogoutHandler mLogoutHandler;
	private UpdateHandler mUpdateHandler;
	/**
	 * File URI handed to the camera as its output target, read back when the capture result
	 * arrives.
	 */
	private Uri mImageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_layout);
		initData();
		initView();
		setListener();
		LogHelper.i(TAG, "=============>onCreate");
	}

	@Override
	protected void onResume() {
		// Avatar and nickname are reloaded on every resume, so a name changed in NicknameActivity
		// shows when the user comes back.
		String nickName = "";
		Commons.setAvatar(this,mAvatarImage);
		nickName = Commons.getNickname(this);
		mNicknameTv.setText(nickName);
		super.onResume();
	}

	private void initData() {
		// Must run before initView, which reads the account name through this helper.
		mAppDataHelper = AppDataHelper.getInstance(this);
		mLogoutHandler = new LogoutHandler(this);
		mUpdateHandler = new UpdateHandler(this);
	}

	private void initView() {
		((TextView) findViewById(R.id.titlebar_title))
				.setText(R.string.personal_info);
		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mHeadLayout = (RelativeLayout) findViewById(R.id.rlayout_userinfo_avatar);
		mNicknameLayout = (RelativeLayout) findViewById(R.id.rlayout_userinfo_nickname);
		mAccountLayout = (RelativeLayout) findViewById(R.id.rlayout_userinfo_account);

		mAvatarImage = (RoundedImageView) findViewById(R.id.iv_userinfo_avatar);
		mAccountTv = (TextView) findViewById(R.id.tv_userinfo_account);
		// Shows an empty string when no account is stored.
		mAccountTv.setText(mAppDataHelper.getString("account", ""));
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
		case R.id.titlebar_back_btn:// 点击返回后退出当前界面
			onBackPressed();
			break;
		case R.id.rlayout_userinfo_avatar:// 点击更换头像按钮
			avatarChangeOnClick();
			break;
		case R.id.rlayout_userinfo_account:// 点击更换账号按钮
			accountsOnClick();
			break;
		case R.id.rlayout_userinfo_nickname:// 点击更换昵称按钮
			nicknameOnClick();
			break;
		default:
			break;
		}
	}

	/**
	 * 更换玩家昵称
	 */
	private void nicknameOnClick() {
		// The current nickname is passed so the editor can prefill it; it is started without a
		// result, so the new name reaches this screen through onResume.
		Intent intent = Commons.getIntent(this, NicknameActivity.class);
		intent.putExtra("nickname", mNicknameTv.getText().toString());
		startActivity(intent);

	}

	/**
	 * 切换账号
	 */
	private void accountsOnClick() {
		final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
		dialog.setData("切换帐号", "是否退出当前帐号？", "取消", "确定");
		dialog.mLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.mRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The progress dialog is assigned and shown before the thread starts, so
				// LogoutHandler finds it set when it cancels it.
				dialog.dismiss();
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
	 * 更换头像
	 */
	private void avatarChangeOnClick() {
		final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
		dialog.setData("更换头像", "选择拍照或是从相册中选择", "拍照", "相册选取");
		dialog.mLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				callCamera();
			}
		});
		dialog.mRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				selectPicture();
			}
		});
		dialog.show();
	}

	/**
	 * 调用相机,拍摄照片
	 */
	private void callCamera() {
		// The camera writes to a file on external storage, so without a card the user only gets a
		// toast.
		if (ExternalStorageUtils.IsSDCardExist()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Timestamped file name so each capture gets its own file under the Camera folder.
			String sb = DateFormat.format("yyyyMMDD_hhmmss",Calendar.getInstance(Locale.CHINA)) + ".jpg";
			String fileName = Environment.getExternalStorageDirectory()
					+ "/Camera/";
			File file = new File(fileName);
			if (!file.exists()) {
				file.mkdir();
			}
			String pathName = fileName + sb;
			// The path is also stored because tailorAvatar falls back to this saved path when it
			// receives a null URI.
			mAppDataHelper.putString("avatar_path_saved", pathName);
			File newFile = new File(fileName, sb);
			mImageUri = Uri.fromFile(newFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(intent, RESULT_CAPTURE_IMAGE);
		} else {
			Commons.toast(this,
					getString(R.string.userinfo_no_storage_card),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 选择从相册中选择图片
	 */
	private void selectPicture() {
		Intent intent = new Intent();
		intent.setType("image/*");
		// Picks from items of image type; the chosen item's URI comes back through data.getData().
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, RESULT_SELECT_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The card is checked again because the captured file lives on it and the crop step reads
		// it from there.
		case RESULT_CAPTURE_IMAGE:
			if (resultCode == RESULT_OK) {
				if (ExternalStorageUtils.IsSDCardExist()) {
					tailorAvatar(mImageUri);
				} else {
					Commons.toast(this,
							getString(R.string.userinfo_no_storage_card),
							Toast.LENGTH_SHORT);
				}
			}
			break;
		case RESULT_SELECT_IMAGE:
			if (resultCode == RESULT_OK) {
				tailorAvatar(data.getData());
			}
			break;
		// No break here: after the nickname is set, control falls through to the crop case, so an
		// avatar bitmap in the same result is also applied.
		case RESULT_CHANGE_NICKNAME:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					try {
						String newNickname = data
								.getStringExtra("nickname");
						mNicknameTv.setText(newNickname);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// 继续检查返回数据中是否带有头像图片
		case RESULT_TAILOR_IMAGE:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// With return-data set, the crop activity puts the bitmap in the "data"
						// extra; mAvatarBitmap is cleared first, so nothing stale is uploaded when
						// no bitmap came back.
						Bitmap photo = (Bitmap) extras.getParcelable("data");
						mAvatarBitmap = null;
						if (photo != null) {
							mAvatarBitmap = photo;
							UploadAvatar(photo);
						}

					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Encodes the bitmap and starts the upload; for PNG, which is lossless, the quality value 60
	 * is ignored by Bitmap.compress.
	 */
	private void UploadAvatar(Bitmap bm) {
		String avatarString = null;
		if (bm != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 60, baos);
			byte[] data = baos.toByteArray();
			avatarString = Base64Utils.encode(data);
		}
		if (avatarString == null) {
			Commons.toast(this,
					getString(R.string.userinfo_get_image_failed),
					Toast.LENGTH_SHORT);
		} else {
			// A failure to show the dialog is only logged; the upload still starts.
			try {
				mProgressDialog = DialogWithProgressbar.createLoadingDialog(
						this, getString(R.string.userinfo_avatar_uploading));
				mProgressDialog.show();
			} catch (Exception e) {
				LogHelper.i(TAG, "fail to show dialog");
			}
			// Sends key "avatar" with the Base64 image as its value, plus the stored session id
			// and account, each an empty string when absent.
			UpdateRunnable updateRunnable = new UpdateRunnable(
					"avatar",
					avatarString,
					AppDataHelper.getInstance(this).getString("sid",
							""),
					AppDataHelper.getInstance(this).getString("account",
							""));
			Thread thread = new Thread(updateRunnable);
			thread.start();
		}
	}

	/**
	 * 选择图片后，裁剪头像
	 */
	private void tailorAvatar(Uri uri) {
		// A null URI falls back to the camera path saved in callCamera; if none was ever saved,
		// the user gets an error toast and no crop starts.
		if (uri == null) {
			//uri为空时，获取之前存储过的路径。
			String oldPathname = mAppDataHelper.getString("avatar_path_saved", null);
			if(oldPathname != null) {
				uri = Uri.fromFile(new File(oldPathname));
			}
			if(uri == null){
				Commons.toast(this, "获取图片出错", Toast.LENGTH_SHORT);
				return;
			}
		}
		// Crop request: 1:1 aspect and 128x128 output, returned inline as a bitmap, so the result
		// arrives in the RESULT_TAILOR_IMAGE extras.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", false);
		this.startActivityForResult(intent, RESULT_TAILOR_IMAGE);
	}

	private void removeOldAvatar() {
		// Evicts the cache entry keyed by "#W0#H0" plus the stored avatar URL; whether anything
		// was removed is only logged.
		String url = AppDataHelper.getInstance(this).getString("avatar_url", "");
		boolean b = ((GameServiceApplication) getApplication()).getImageCache()
				.removeBitmap("#W0#H0" + url);
		LogHelper.i(TAG, "delete avatar cache: " + b);
	}

	Runnable logoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on a worker thread: what 1 means the server logout succeeded, 0 that it failed;
			// the Handler moves the outcome back to the main thread.
			Message message = new Message();
			boolean res = Commons.logoutServer(UserInfoActivity.this);
			if(res){
				message.what = 1;
			}else{
				message.what = 0;
			}
			mLogoutHandler.sendMessage(message);
		}
	};
	
	/**
	 * Static, with a weak reference, so pending messages don't keep the activity itself reachable.
	 */
	static class LogoutHandler extends Handler {

		WeakReference<UserInfoActivity> mActivityReference;

		public LogoutHandler(UserInfoActivity activity) {
			mActivityReference = new WeakReference<UserInfoActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mActivityReference.get().mProgressDialog.cancel();
			if (msg.what == 1) {
				// On success, stored login and forum cookie state is reset, the login screen opens
				// and this screen finishes.
				mAppDataHelper.putString("loginToken", "");
				mAppDataHelper.putString("account", "");
				mAppDataHelper.putString("forum_cookie_ip", "");
				mAppDataHelper.putBoolean("isLogin", false);
				mAppDataHelper.putString("forum_logined_user_uid", "");
				mAppDataHelper.putString("forum_cookie_ip", ";");
				mAppDataHelper.putString("forum_cookie_auth_ip", ";;");
				
				mActivityReference.get().startActivity(Commons.getIntent(mActivityReference.get(), LoginActivity.class));
				Commons.toast(mActivityReference.get(),
						mActivityReference.get().getString(R.string.logout_succeed), Toast.LENGTH_SHORT);
				mActivityReference.get().finish();
			}else {
				Commons.toast(mActivityReference.get(),
						mActivityReference.get().getString(R.string.network_failed), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Inner class so it can reach mUpdateHandler and the application context; the constructor
	 * URL-encodes each field because they are joined into a form-encoded body.
	 */
	class UpdateRunnable implements Runnable {

		private String key;
		private String value;
		private String sid;
		private String account;

		public UpdateRunnable(String key, String value, String sid, String accout) {
			this.key = Commons.getURLCode(key, "UTF-8");
			this.value = Commons.getURLCode(value, "UTF-8");
			this.sid = Commons.getURLCode(sid, "UTF-8");
			this.account = Commons.getURLCode(accout, "UTF-8");
		}

		@Override
		public void run() {
			// Codes sent back: 0 for missing URL, empty response or bad JSON; 1 when the server
			// accepted the change; 2 when it refused.
			Message msg = mUpdateHandler.obtainMessage();
			String url = AppDataHelper.getInstance(getApplicationContext())
					.getString("updateuser", null);
			// The endpoint comes from the stored "updateuser" preference; if it is missing or
			// fails verifyURL, the request is never sent.
			if (url == null || !Commons.verifyURL(url)) {
				msg.what = 0;
				mUpdateHandler.sendMessage(msg);
				return;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("key=").append(key);
				sb.append("&value=").append(value);
				sb.append("&sid=").append(sid);
				sb.append("&account=").append(account);
				// 反馈信息
				String result = HttpHelper.doHttpPostWithHttpClient(url,
						sb.toString());
				if (result == null ||result.isEmpty()) {
					msg.what = 0;
					mUpdateHandler.sendMessage(msg);
					return;
				} else {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						// The reply must be JSON with a boolean "status"; getBoolean throws
						// JSONException when it is absent, which becomes code 0.
						boolean status = jsonObject.getBoolean("status");
						if (status) {
							//服务器更新成功时才删除本地上一个头像
							msg.what = 1;
							// On success, "msg" holds the new avatar URL, stored before the
							// message is sent so the main thread sees it.
							String newImageURL = jsonObject.getString("msg");
							AppDataHelper.getInstance(getApplicationContext())
									.putString("avatar_url", newImageURL);
							Log.i(TAG, "new avatar url : " + newImageURL);
						} else {
							msg.what = 2;
						}
						mUpdateHandler.sendMessage(msg);
						return;
					} catch (JSONException e) {
						msg.what = 0;
						mUpdateHandler.sendMessage(msg);
						return;
					}
				}
			}
		}
	}

	/**
	 * Codes 0 and 2 both produce the same failure toast; success also requires mAvatarBitmap to be
	 * non-null.
	 */
	static class UpdateHandler extends Handler {

		WeakReference<UserInfoActivity> mWeakReference;

		public UpdateHandler(UserInfoActivity activity) {
			mWeakReference = new WeakReference<UserInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Wrapped so that a failure to cancel the dialog, for example one that was never
			// created, still lets the result toast show.
			try {
				mWeakReference.get().mProgressDialog.cancel();
			} catch (Exception e) {
			}
			if (msg.what == 1 && mWeakReference.get().mAvatarBitmap != null) {
				Commons.toast(mWeakReference.get(),
						mWeakReference.get().getString(R.string.userinfo_avatar_changed), Toast.LENGTH_SHORT);
				// 移除本地原头像缓存
				mWeakReference.get().removeOldAvatar();
				Commons.setAvatar(mWeakReference.get(), mWeakReference.get().mAvatarImage);
			} else {
				Commons.toast(mWeakReference.get(),
						mWeakReference.get().getString(R.string.userinfo_avatar_change_failed), Toast.LENGTH_SHORT);
			}
			super.handleMessage(msg);
		}
	}
}
