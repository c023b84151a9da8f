/*
 * A WebView that lets the user dictate text into whichever page field has keyboard focus. The
 * constructor sets up the iFlytek speech utility with an app id read from AppDataHelper, builds a
 * recognizer and a recognizer dialog, and creates the listeners. onCreateInputConnection keeps the
 * input connection the input-method framework opens, and both result listeners commit recognized
 * text through it. startRecognize picks between the dialog and listening with no UI. Results reach
 * the page only once an input connection exists.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.JsonParser;
import com.netease.gameservice.util.LogHelper;

public class InputWebView extends WebView {
	private SpeechRecognizer mSpeechRecognizer;
	private RecognizerDialog mRecognizerDialog;
	private InitListener mInitListener;
	private RecognizerListener mRecognizerListener;
	private RecognizerDialogListener mRecognizerDialogListener;
	/**
	 * Set by onCreateInputConnection and null until then; while it is null, recognized text is
	 * dropped.
	 */
	private InputConnection mInputConnection;
	/**
	 * Holds the code returned by startListening, which startRecognize compares with zero.
	 */
	private int mRecognizeReturnCode = 0;
	boolean mIsShowDialog = true;
	private AppDataHelper mAppDataHelper = AppDataHelper.getInstance(getContext());

	public InputWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs before the recognizer and dialog are created so the SDK has its app id when they
		// are built.
		SpeechUtility.createUtility(getContext(), "appid=" + mAppDataHelper.getString("xunfei_app_id", ""));
		mSpeechRecognizer = SpeechRecognizer.createRecognizer(getContext(), mInitListener);
		mRecognizerDialog = new RecognizerDialog(getContext(), mInitListener);
		Commons.setSpeechParams(getContext(), mSpeechRecognizer);
		mInitListener = new InitListener() {
			@Override
			public void onInit(int code) {

			}
		};
		mRecognizerListener = new RecognizerListener() {

			@Override
			public void onVolumeChanged(int arg0, byte[] arg1) {

			}

			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
				// Each partial or final result is parsed and committed at once, so successive
				// chunks append at the cursor; the position argument of 1 leaves the cursor after
				// the inserted text.
				String text = JsonParser.parseIatResult(results.getResultString());
				if (mInputConnection != null) {
					mInputConnection.commitText(text, 1);
				}
			}

			@Override
			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

			}

			@Override
			public void onError(SpeechError error) {
				// Failures in no-dialog mode are shown to the user as a toast as well as logged.
				new GSToast(getContext(), error.getPlainDescription(true), 0).show();
				LogHelper.i("InputWebView", error.getPlainDescription(true));
			}

			@Override
			public void onEndOfSpeech() {
				new GSToast(getContext(), "识别结束", 0).show();
				LogHelper.i("InputWebView", "识别结束");
			}

			@Override
			public void onBeginOfSpeech() {
				new GSToast(getContext(), "识别开始", 0).show();
				LogHelper.i("InputWebView", "识别开始");
			}
		};
		mRecognizerDialogListener = new RecognizerDialogListener() {

			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
				// The dialog path commits text the same way as the no-dialog listener, so both
				// modes fill the focused field alike.
				String text = JsonParser.parseIatResult(results.getResultString());
				if (mInputConnection != null) {
					mInputConnection.commitText(text, 1);
				}
			}

			@Override
			public void onError(SpeechError error) {
				LogHelper.i("InputWebView", error.getPlainDescription(true));
			}
		};
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		LogHelper.i("InputWebView", "建立输入法连接");
		// Keeping the connection returned by the superclass is what lets recognition results write
		// into the focused web input.
		mInputConnection = super.onCreateInputConnection(outAttrs);
		return mInputConnection;
	}

	public void startRecognize() {
		// Dialog mode shows the SDK's own UI and reports through the dialog listener; otherwise
		// listening starts with no UI, and mRecognizerListener toasts the start, end and errors.
		if (mIsShowDialog) {
			mRecognizerDialog.setListener(mRecognizerDialogListener);
			mRecognizerDialog.show();
		} else {
			mRecognizeReturnCode = mSpeechRecognizer.startListening(mRecognizerListener);
			if (mRecognizeReturnCode != 0) {

			}
		}
	}
}
