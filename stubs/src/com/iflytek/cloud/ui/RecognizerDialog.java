/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): the microphone and the recognition
 * service are a device and a server that are not to be had, not rebuilt. What is "heard" comes
 * from the Java system property "iflytek.heard" (see SpeechRecognizer).
 * The listening dialog: show opens it, and right after (on the main thread) it closes and
 * hands the listener the heard text (isLast true), or an error when the property is empty.
 */
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.StandInHearing;

public class RecognizerDialog extends Dialog {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private RecognizerDialogListener mListener;

	public RecognizerDialog(Context context, final InitListener listener) {
		super(context);
		setTitle("Listening");
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setPadding(40, 40, 40, 40);
		label.setText("Listening...");
		setContentView(label);
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(ErrorCode.SUCCESS);
				}
			});
		}
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}

	@Override
	public void show() {
		super.show();
		final String text = StandInHearing.heard();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isShowing()) {
					dismiss();
				}
				RecognizerDialogListener listener = mListener;
				if (listener == null) {
					return;
				}
				if (text != null) {
					listener.onResult(StandInHearing.result(text), true);
				} else {
					listener.onError(StandInHearing.noSpeech());
				}
			}
		});
	}
}
