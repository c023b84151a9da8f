/*
 * Chat-like screen that shows a web page from the "url" extra and passes text typed or dictated by
 * the user to the page's askSpirit script function. Speech input uses the iFlytek speech SDK:
 * onCreate registers the app id, initListener builds the SDK callbacks and the mic touch handler,
 * and initData then creates the recognizer and its dialog with those callbacks before configuring
 * the WebView. Recognised text is appended to the input box, and the send button quotes it as a
 * JavaScript string and injects it with loadUrl. A failed page load swaps the WebView for a
 * failure state that reloads the page when touched.
 */
package com.netease.gameservice.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.ToastNormal;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.JsonParser;
import com.netease.gameservice.util.Tools;

import org.json.JSONObject;

public class SpriteActivity extends BaseActivity implements OnClickListener {
	
	private LinearLayout mBtnBack;
	private Button mBtnSend;
	private TextView mTitleTextView;
	private WebView mWebView;
	
	private LoadingWidget mLoadingWidget;
	
	private ImageView mSpeechImageView;
	
	private RelativeLayout mBottom;
	
	private String mUrlString;
	private String mGameName;

	private EditText mContentEditText;

	private SpeechRecognizer mSpeechRecognizer;
	private RecognizerDialog mRecognizerDialog;
	/**
	 * Created in initListener, which must run before initData hands it to the recognizer and the
	 * dialog.
	 */
	private InitListener mInitListener;
	private RecognizerListener mRecognizerListener;
	private RecognizerDialogListener mRecognizerDialogListener;
	/**
	 * Last code returned by startListening; anything other than ErrorCode.SUCCESS is shown to the
	 * user.
	 */
	private int mRecognizeReturnCode = 0;

	private AppDataHelper mAppDataHelper;

	/**
	 * While true, a press on the mic shows the SDK dialog; otherwise the recognizer listens
	 * without any UI.
	 */
	boolean mIsShowDialog = true;

	/**
	 * Set by onReceivedError and read and cleared in onPageFinished, so one failed load shows the
	 * failure state once.
	 */
	private boolean mError = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sprite_layout);
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The SDK utility must exist before initData creates the recognizer; the app id comes from
		// stored settings and is empty when none is stored.
		SpeechUtility.createUtility(this, "appid=" + mAppDataHelper.getString("xunfei_app_id", ""));
		Intent intent = getIntent();
		if (intent != null) {
			try {
				mUrlString = intent.getStringExtra("url");
				// Read before initView, which uses mGameName for the title and falls back to a
				// fixed title when the extra is absent.
				mGameName = intent.getStringExtra("name");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		initView();
		// initListener must come before initData: initData passes mInitListener to the recognizer
		// and dialog, and until initListener runs the field is still null.
		initListener();
		initData();
	}

	@Override
	protected void onResume() {
		try {
			// Exceptions from the service check are only printed, so the screen still resumes.
			SpeechUtility.getUtility().checkServiceInstalled();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			// Stops any session in progress before releasing the recognizer; a failure here is
			// printed and onDestroy carries on.
			mSpeechRecognizer.cancel();
			mSpeechRecognizer.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public void initView() {
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		mBtnBack = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mBottom = (RelativeLayout) findViewById(R.id.btn_bottom);
		mBtnBack.setOnClickListener(this);
		mSpeechImageView = (ImageView) findViewById(R.id.speech_imageview);
		mContentEditText = (EditText) findViewById(R.id.et_sendmessage);
		mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
		mWebView = (WebView) findViewById(R.id.webview);
		mLoadingWidget = (LoadingWidget) findViewById(R.id.loading_view);
		if (mGameName != null) {
			mTitleTextView.setText(mGameName);
		} else {
			mTitleTextView.setText("游戏精灵");
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initData() {
		mSpeechRecognizer = SpeechRecognizer.createRecognizer(this, mInitListener);
		mRecognizerDialog = new RecognizerDialog(this, mInitListener);

		// Applies the project's recognition parameters to the headless recognizer used when
		// mIsShowDialog is false.
		Tools.setSpeechParams(SpriteActivity.this, mSpeechRecognizer);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// 载入html文件
		if (mUrlString != null)
			mWebView.loadUrl(mUrlString);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link opens inside this WebView instead of leaving the app.
				view.loadUrl(url);
				return true;
			}

			// 捕捉webview版打开网页提示错误的问题,并显示一个页面让用户去判断,决定是否重新加载
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				super.onReceivedError(view, errorCode, description, failingUrl);
				// The failure is only flagged here; the error screen is built in onPageFinished,
				// which also runs for the failed load.
				mError = true;
				mWebView.stopLoading();

			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				super.onPageFinished(view, url);
				if (mError) {
					mError = false;
					mWebView.setVisibility(View.GONE);
					mLoadingWidget.setVisibility(View.VISIBLE);
					mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
					mLoadingWidget.hideLoadingImage();
					mLoadingWidget.showStateImage();
					mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
					// 添加监听事件，重新加载
					mLoadingWidget.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Only ACTION_DOWN reloads; returning false leaves the rest of the
							// touch unhandled.
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								mWebView.setVisibility(View.VISIBLE);
								mLoadingWidget.showLoadingImage();
								mLoadingWidget.hideStateImage();
								mLoadingWidget.setText(getResources().getString(R.string.loading_text));
								// 重新加载同一界面
								mWebView.loadUrl(url);
								break;
							}
							return false;
						}
					});

				} else {
					// A clean load shows the page and hides the loading widget.
					mWebView.setVisibility(View.VISIBLE);
					mLoadingWidget.setVisibility(View.GONE);
				}
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
	}

	public void initListener() {
		// 初始化监听器。
		mInitListener = new InitListener() {
			@Override
			public void onInit(int code) {
				if (code == ErrorCode.SUCCESS) {
					// The mic image is enabled only after the SDK reports a successful init.
					SpriteActivity.this.findViewById(R.id.speech_imageview).setEnabled(true);
				}
			}
		};

		// 初始化识别无UI识别对象
		mRecognizerListener = new RecognizerListener() {

			@Override
			public void onBeginOfSpeech() {
				// 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
				showTips("开始说话");
			}

			@Override
			public void onError(SpeechError error) {
			}

			@Override
			public void onEndOfSpeech() {
				// 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
				showTips("结束说话");
			}

			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
				// Each partial result is parsed from its JSON and appended, so the box builds the
				// full phrase across callbacks.
				String text = JsonParser.parseIatResult(results.getResultString());

				mContentEditText.append(text);
			}

			@Override
			public void onVolumeChanged(int volume) {
			}

			@Override
			public void onEvent(int eventType, int arg1, int arg2, String msg) {
			}

			
		};

		// 识别对话框对象
		mRecognizerDialogListener = new RecognizerDialogListener() {

			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
				String text = JsonParser.parseIatResult(results.getResultString());
				mContentEditText.append(text);
			}

			@Override
			public void onError(SpeechError error) {
				// Shows the SDK's readable error description as a toast.
				showTips(error.getPlainDescription(true));
			}
		};

		mSpeechImageView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mSpeechImageView.setBackgroundResource(R.drawable.voice_pressed);
					if (mIsShowDialog) {
						mRecognizerDialog.setListener(mRecognizerDialogListener);
						mRecognizerDialog.show();
					} else {
						mRecognizeReturnCode = mSpeechRecognizer.startListening(mRecognizerListener);
						if (mRecognizeReturnCode != ErrorCode.SUCCESS) {
							showTips("听写失败,错误码：" + mRecognizeReturnCode);
						}
					}
					break;

				case MotionEvent.ACTION_UP:
					mSpeechImageView.setBackgroundResource(R.drawable.voice);
					break;
				}
				// Consuming the press keeps ACTION_UP coming to this listener, which restores the
				// normal mic image.
				return true;
			}
		});
	}

	private void showTips(String tips) {
		new ToastNormal(this, tips, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.btn_send:
			sendMessage();
			break;
		default:
			break;
		}
	}

	private void sendMessage() {
		String contentString = mContentEditText.getText().toString();

		// Empty input sends nothing and shows a toast instead.
		if (contentString.length() > 0) {
			// JSONObject.quote wraps the text in double quotes and escapes quotes and backslashes:
			// input a"b becomes "a\"b", giving javascript:askSpirit("a\"b").
			try {
				// 用户输入作为转义后的字符串字面量传给页面脚本
				mWebView.loadUrl("javascript:askSpirit(" + JSONObject.quote(contentString) + ")");
			} catch (Exception e) {
				// If building or loading the call fails, the input is kept and the keyboard stays
				// open.
				return;
			}

			// The box is cleared only after the call was issued, then the soft keyboard is hidden.
			mContentEditText.setText(null);

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		else {
			new ToastNormal(SpriteActivity.this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
		}
	}
}
