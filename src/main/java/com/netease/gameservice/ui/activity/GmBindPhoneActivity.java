/*
 * Screen for binding a phone number: the phone field is checked against a mobile-number pattern
 * before a 60-second resend countdown starts, and the bind button checks that both fields are
 * filled. The countdown runs on a java.util.Timer thread that lowers the shared mCount each second
 * and posts a Message to TimeHandler, which updates the button label on the main thread.
 * startCount sets mIsCounting and the handler clears it when the timer signals the end, and while
 * it is set a second countdown cannot start.
 */
package com.netease.gameservice.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.util.Commons;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GmBindPhoneActivity extends BaseActivity implements View.OnClickListener {
	private static final int LIFE_TIME = 60;

	private EditText mPhoneEt;
	private EditText mCodeEt;

	private Button mGetCodeBtn;
	private Button mBindBtn;

	private Message mMsg;
	private TimerTask mTimerTask;
	private Timer mTimer;
	private TimeHandler mTimeHandler;
	/**
	 * Seconds left: written by the timer thread and read by TimeHandler when it builds the label.
	 */
	private int mCount;

	private boolean mIsCounting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bind_phone_layout);

		((TextView) findViewById(R.id.titlebar_title))
				.setText(getString(R.string.gm_bind_phone));
		((LinearLayout) findViewById(R.id.titlebar_back_btn))
				.setOnClickListener(this);

		mPhoneEt = (EditText) findViewById(R.id.et_bind_phone);
		mCodeEt = (EditText) findViewById(R.id.et_bind_code);

		mGetCodeBtn = (Button) findViewById(R.id.btn_bind_get_code);
		mGetCodeBtn.setOnClickListener(this);
		mBindBtn = (Button) findViewById(R.id.btn_bind_bind);
		mBindBtn.setOnClickListener(this);
		// Created here on the main thread, so its messages are handled there and it may touch
		// views.
		mTimeHandler = new TimeHandler();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bind_get_code:
			onGetCode();
			break;
		case R.id.btn_bind_bind:
			onBind();
			break;
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private void onGetCode() {
		// Taps during a running countdown are ignored; the empty check comes first, so the format
		// toast is shown only for non-empty input.
		if (!mIsCounting) {
			if (mPhoneEt.getText().toString().isEmpty()) {
				Commons.toast(GmBindPhoneActivity.this,
						getString(R.string.gm_bind_phone_null_hint),
						Toast.LENGTH_SHORT);
			} else if (isMobileNum(mPhoneEt.getText().toString())) {
				// // TODO 发送获取验证码请求
				startCount();
			} else {
				Commons.toast(GmBindPhoneActivity.this, "请输入正确号码",
						Toast.LENGTH_SHORT);
			}
		}
	}

	private void onBind() {
		// The phone field is checked before the code field, so one tap shows at most one toast.
		if (mPhoneEt.getText().toString().isEmpty()) {
			Commons.toast(GmBindPhoneActivity.this,
					getString(R.string.gm_bind_phone_null_hint),
					Toast.LENGTH_SHORT);
		} else if (mCodeEt.getText().toString().isEmpty()) {
			Commons.toast(GmBindPhoneActivity.this,
					getString(R.string.gm_bind_code_null_hint),
					Toast.LENGTH_SHORT);
		}
	}

	private void startCount() {
		mTimer = new Timer();
		mCount = LIFE_TIME;
		mIsCounting = true;

		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Tick trace: mCount 60 sends what 60 and leaves 59; ticks continue down to mCount
				// 1, which sends 1, then mCount 0 sends -1, so the end arrives on the 61st tick,
				// about 60 seconds after the first one.
				mMsg = mTimeHandler.obtainMessage();
				if (mCount > 0) {
					mMsg.what = mCount;
				} else {
					mMsg.what = -1;
				}
				mCount--;
				mTimeHandler.sendMessage(mMsg);
			}
		};
		// A delay of 0 runs the first tick at once, then one tick every 1000 ms.
		mTimer.schedule(mTimerTask, 0, 1000);
	}

	/**
	 * 判断是否是电话号码
	 * 
	 * @param mobiles
	 * @return boolean
	 */
	private boolean isMobileNum(String mobiles) {
		// Accepts 11 digits: 13x, 15x other than 154, 176 to 178, or 18x, each followed by eight
		// digits, or 1700, 1705 or 1709 followed by seven; matches() requires the whole string to
		// match.
		String regExp = "^(((13[0-9])|(15[^4,\\D])|(17[6-8])|(18[0-9]))\\d{8})|(170[059]\\d{7})$";
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	class TimeHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Non-negative values are ticks, and the label shows mCount as it is when the message
			// is handled; -1 clears mIsCounting so onGetCode can start again, and cancels the task
			// so no more ticks are posted.
			if (msg.what >= 0) {
				mGetCodeBtn.setText("(" + mCount + "秒后)重新获取");
			} else {
				mIsCounting = false;
				mTimerTask.cancel();
				mGetCodeBtn.setText(getString(R.string.gm_bind_phone_get_again));
			}
			mMsg.what = mCount;
		}

	}
}
