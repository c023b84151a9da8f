/*
 * Lets the user edit a nickname and save it to a server. The field is prefilled from the launching
 * intent's "nickname" extra. Save posts the value to a URL stored in AppDataHelper under
 * "updateuser". The post runs on a plain background thread (UpdateRunnable), which reports a
 * result code through UpdateHandler on the main thread. The handler closes the progress dialog and
 * toasts the outcome; on success it also stores the new nickname locally and finishes the
 * activity.
 */
package com.netease.gameservice.ui.activity;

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
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class NicknameActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "NicknameActivity";
	private LinearLayout mBackBtn;
	private ImageButton mClearBtn;
	private Button mSaveBtn;
	private EditText mNicknameEt;
	/**
	 * Created and shown on each save; the handler cancels it when a result arrives.
	 */
	private Dialog mProgressDialog;
	private UpdateHandler mUpdateHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nickname_layout);
		initView();
		setListener();
		// Built on the main thread, so handleMessage runs there even though the messages are sent
		// from the worker thread; it must exist before any save starts.
		mUpdateHandler = new UpdateHandler(this);
		LogHelper.i(TAG, "=============>onCreate");
	}

	private void initView() {
		((TextView) findViewById(R.id.titlebar_title)).setText(R.string.nickname);
		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mClearBtn = (ImageButton) findViewById(R.id.btn_nickname_clear);
		mSaveBtn = (Button) findViewById(R.id.btn_nickname_save);
		mNicknameEt = (EditText) findViewById(R.id.et_nickname_nickname);
		try {
			mNicknameEt.setText(getIntent().getStringExtra("nickname"));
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
		}
	}

	private void clearOnClick() {
		mNicknameEt.setText("");
	}

	/**
	 * Only a completely empty field is rejected; text made only of spaces is still sent. sid and
	 * account come from AppDataHelper, defaulting to empty strings.
	 */
	private void saveOnClick() {
		if (mNicknameEt.getText().toString().isEmpty()) {
			Commons.toast(this, getString(R.string.nickname_empty_hint), Toast.LENGTH_SHORT);
		} else {
			mProgressDialog = DialogWithProgressbar.createLoadingDialog(this, getString(R.string.nickname_saving));
			mProgressDialog.show();
			Thread updateThread = new Thread(new UpdateRunnable("nickname", mNicknameEt.getText().toString(),
					AppDataHelper.getInstance(this).getString("sid", ""),
					AppDataHelper.getInstance(this).getString("account", "")));
			updateThread.start();
		}
	}

	/**
	 * Holds URL-encoded copies of the four values so run() can join them into a form body
	 * directly.
	 */
	class UpdateRunnable implements Runnable {
		private String key;
		private String value;
		private String sid;
		private String account;

		public UpdateRunnable(String key, String value, String sid, String account) {
			this.key = Commons.getURLCode(key, "UTF-8");
			this.value = Commons.getURLCode(value, "UTF-8");
			this.sid = Commons.getURLCode(sid, "UTF-8");
			this.account = Commons.getURLCode(account, "UTF-8");
		}

		@Override
		public void run() {
			// Result codes: 0 for no stored URL, a null or empty response, or JSON that fails to
			// parse; 1 when the server's status is true; 2 when it is false. Each branch below
			// sends one message.
			Message msg = mUpdateHandler.obtainMessage();
			String url = AppDataHelper.getInstance(getApplicationContext()).getString("updateuser", null);
			if (url == null) {
				msg.what =0;
				mUpdateHandler.sendMessage(msg);
			} else {
				StringBuilder postData = new StringBuilder();
				postData.append("key=").append(key).append("&value=").append(value).append("&sid=").append(sid).append("&account=")
						.append(account);
				String result = HttpHelper.doHttpPostWithHttpClient(url, postData.toString());
				if (result == null || result.isEmpty()) {
					msg.what = 0;
					mUpdateHandler.sendMessage(msg);
				} else {
					try {
						JSONObject json = new JSONObject(result);
						boolean status = json.getBoolean("status");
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
	}

	/**
	 * Keeps only a weak reference, so a pending message does not hold the activity; if the
	 * activity has been collected, the result is dropped.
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
				return;
			}
			// A failure while cancelling the dialog is only printed, so the result is still
			// reported below.
			try {
				activity.mProgressDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (msg.what == 1) {
				Commons.toast(mWeakReference.get(), mWeakReference.get().getString(R.string.nickname_saved), Toast.LENGTH_SHORT);
				// The stored nickname is read from the field when the result arrives, not taken
				// from the value that was sent.
				AppDataHelper.getInstance(mWeakReference.get()).putString("nickname",
						mWeakReference.get().mNicknameEt.getText().toString());
				mWeakReference.get().finish();
			} else {
				Commons.toast(mWeakReference.get(), mWeakReference.get().getString(R.string.nickname_failed), Toast.LENGTH_SHORT);
			}
			super.handleMessage(msg);
		}
	}
}
