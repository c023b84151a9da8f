/*
 * Lets the user edit and save a nickname, prefilled from the intent extra "nickname". Save rejects
 * an empty field, shows a progress dialog and runs UpdateRunnable on a new thread. That thread
 * posts key, value, sid and account, all URL-encoded, to the url stored as "updateuser". It
 * reports back through UpdateHandler with what 0 for a missing url, an empty response or bad JSON,
 * 1 for success and 2 when status is false. On 1 the handler stores the nickname locally and
 * finishes the activity; any other code only shows a failure toast.
 */
package com.netease.gameservice.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 昵称
 * 
 */
public class NicknameActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "NicknameActivity";
	private LinearLayout mBackBtn;
	private ImageButton mClearBtn;
	private Button mSaveBtn;
	private EditText mNicknameEt;

	/**
	 * A new dialog is created on each save; onDestroy dismisses it so it does not outlive the
	 * window, and the handler cancels it when a result arrives.
	 */
	private Dialog mProgressDialog;

	private UpdateHandler mUpdateHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nickname_layout);
		initView();
		setListener();
		// Created in onCreate on the main thread, so its messages are handled on that thread.
		mUpdateHandler = new UpdateHandler(this);
		LogHelper.i(TAG, "=============>onCreate");
	}

	@Override
	protected void onDestroy() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroy();
	}

	private void initView() {
		TextView titleBarTitle = (TextView) findViewById(R.id.titlebar_title);
		titleBarTitle.setText(R.string.nickname);
		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mClearBtn = (ImageButton) findViewById(R.id.btn_nickname_clear);
		mSaveBtn = (Button) findViewById(R.id.btn_nickname_save);

		mNicknameEt = (EditText) findViewById(R.id.et_nickname_nickname);

		try {
			mNicknameEt.setText(this.getIntent().getStringExtra("nickname"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setListener() {
		mBackBtn.setOnClickListener(this);
		mClearBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.btn_nickname_clear:
			clearOnClick();
			break;
		case R.id.btn_nickname_save:
			saveOnClick();
			break;
		default:
			break;
		}
	}

	private void clearOnClick() {
		mNicknameEt.setText("");
	}

	private void saveOnClick() {
		// Only a fully empty string is rejected; whitespace-only text passes.
		if (mNicknameEt.getText().toString().isEmpty()) {
			Tools.toast(this, getString(R.string.nickname_empty_hint), Toast.LENGTH_SHORT);
		} else {
			mProgressDialog = DialogWithProgressbar.createLoadingDialog(this, getString(R.string.nickname_saving));
			mProgressDialog.show();
			// sid and account default to empty strings when they are not stored.
			Thread updateThread = new Thread(new UpdateRunnable("nickname", mNicknameEt.getText().toString(),
			        AppDataHelper.getInstance(this).getString("sid", ""), AppDataHelper.getInstance(this).getString(
			                "account", "")));
			updateThread.start();
		}
	}

	class UpdateRunnable implements Runnable {
		private String key;
		private String value;
		private String sid;
		private String account;

		public UpdateRunnable(String key, String value, String sid, String account) {
			// Each field is URL-encoded once, here, so run only has to concatenate them.
			this.key = Tools.getURLCode(key, "UTF-8");
			this.value = Tools.getURLCode(value, "UTF-8");
			this.sid = Tools.getURLCode(sid, "UTF-8");
			this.account = Tools.getURLCode(account, "UTF-8");
		}

		@Override
		public void run() {
			// The message comes from the handler, so sending it delivers the result to the main
			// thread.
			Message msg = mUpdateHandler.obtainMessage();

			// 获取url
			String url = AppDataHelper.getInstance(getApplicationContext()).getString("updateuser", null);
			if (url == null) {
				msg.what = 0;
				mUpdateHandler.sendMessage(msg);
				return;
			}

			// 拼装数据
			StringBuilder postData = new StringBuilder();
			// Body is form-encoded as key=nickname&value=...&sid=...&account=...
			postData.append("key=").append(key).append("&value=").append(value).append("&sid=").append(sid)
			        .append("&account=").append(account);
			String result = HttpHelper.doHttpPost2(url, postData.toString());
			// 处理结果
			if (result == null || result.isEmpty()) {
				msg.what = 0;
				mUpdateHandler.sendMessage(msg);
			} else {
				try {
					JSONObject jsonResult = new JSONObject(result);
					// getBoolean throws JSONException when status is missing, which is reported as
					// what 0.
					boolean status = jsonResult.getBoolean("status");

					if (status) {
						msg.what = 1;
					} else {
						msg.what = 2;
					}
					mUpdateHandler.sendMessage(msg);
				} catch (JSONException e) {
					msg.what = 0;
					mUpdateHandler.sendMessage(msg);
				}
			}
		}

	}

	/**
	 * Static, with a weak reference, so a pending message does not keep a finished activity alive;
	 * a message arriving after the activity is collected is dropped.
	 */
	static class UpdateHandler extends Handler {
		WeakReference<NicknameActivity> mWeakReference;

		public UpdateHandler(NicknameActivity activity) {
			mWeakReference = new WeakReference<NicknameActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NicknameActivity activity = mWeakReference.get();
			if (activity == null) {
				super.handleMessage(msg);
				return;
			}
			if (activity.mProgressDialog != null) {
				// The dialog is cancelled for every outcome before the result is shown.
				activity.mProgressDialog.cancel();
			}
			if (msg.what == 1) {
				Tools.toast(mWeakReference.get(), mWeakReference.get().getString(R.string.nickname_saved),
				        Toast.LENGTH_SHORT);
				// 保存到本地
				AppDataHelper.getInstance(mWeakReference.get()).putString("nickname",
				        mWeakReference.get().mNicknameEt.getText().toString());
				mWeakReference.get().finish();
			} else {
				Tools.toast(mWeakReference.get(), mWeakReference.get().getString(R.string.nickname_failed),
				        Toast.LENGTH_SHORT);
			}
			super.handleMessage(msg);
		}
	}
}
