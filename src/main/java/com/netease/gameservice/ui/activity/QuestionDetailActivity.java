/*
 * Shows one question's detail page in a GSWebView. The page URL is the "question_detail_host"
 * template filled with a question token and the "qid" extra. initData first asks TokenHelper for a
 * cached token; if that token is out of date, GetTokenTask fetches a new one using the "token_url"
 * and "token_pid" extras, caches it and then loads the page. The web view's loading listener
 * switches between the page and LoadingWidget, and after a failed load a touch on the widget
 * retries. Token requests and responses are Base64 of RC4-encrypted JSON, using the key from
 * Commons.getRC4Key.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.TokenHelper;
import com.netease.gameservice.util.UpdateUtils;

import org.json.JSONObject;

public class QuestionDetailActivity extends BaseActivity {

	public static final String TAG = QuestionDetailActivity.class.getSimpleName();
	// For Token
	String mTokenUrl;
	String mTokenPid;

	LinearLayout mBackImageButton;
	TextView mTitleTextView;
	GSWebView mWebView;

	String mQuestionIDString;
	AppDataHelper mAppDataHelper;
	/**
	 * String.format template that takes the token first, then the question id.
	 */
	String mUrlToFormat;

	LoadingWidget mLoadingWidget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_detail_layout);

		// Set before initData, which reads the account, the sid and the URL template from it.
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		initView();
		initData();
		initListener();

	}

	private void initView() {
		mBackImageButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
		mWebView = (GSWebView) findViewById(R.id.quesiton_detail_webview);
		mLoadingWidget = (LoadingWidget) findViewById(R.id.loading_view);
		mTitleTextView.setText("问题详情");

	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			try {
				mQuestionIDString = intent.getStringExtra("qid");
				mTokenUrl = intent.getStringExtra("token_url");
				mTokenPid = intent.getStringExtra("token_pid");

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		mUrlToFormat = mAppDataHelper.getString("question_detail_host", "");
		mLoadingWidget.setVisibility(View.VISIBLE);
		mLoadingWidget.hideStateImage();
		mLoadingWidget.setText(getResources().getString(R.string.loading_text));
		int gameId = Commons.getSelectedGameItem(this).id;
		String urs = mAppDataHelper.getString("account", "");
		// Index 0 is used as the token and index 1 is passed to isOutOfDate; the trailing 1
		// matches the one given to saveToken after a fetch.
		String[] result = TokenHelper.queryToken(this, gameId, urs, 1);
		if (TokenHelper.isOutOfDate(result[1])) {
			GetTokenTask getTokenTask = new GetTokenTask();
			getTokenTask.execute();
		} else {
			// A token that is still in date loads the page without any token request.
			mWebView.loadUrl(String.format(mUrlToFormat, result[0], mQuestionIDString));
		}

	}

	private void initListener() {
		mBackImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		mWebView.setLoadingListener(new GSWebView.LoadingListener() {

			@Override
			public void onFinishedLoading(boolean success) {
				if (success) {
					mLoadingWidget.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
				} else {
					mWebView.setVisibility(View.GONE);
					mLoadingWidget.setVisibility(View.VISIBLE);
					mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
					mLoadingWidget.showStateImage();
					mLoadingWidget.hideLoadingImage();
					mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
					// Installed only after a failed load, and each later failure installs a new
					// one.
					mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								mWebView.setVisibility(View.VISIBLE);
								mLoadingWidget.showLoadingImage();
								mLoadingWidget.hideStateImage();
								mLoadingWidget.setText(getResources().getString(R.string.loading_text));
								String[] saved = TokenHelper.queryToken(QuestionDetailActivity.this,
										Commons.getSelectedGameItem(QuestionDetailActivity.this).id,
										mAppDataHelper.getString("account", ""), 1);
								mWebView.loadUrl(String.format(mUrlToFormat, saved[0], mQuestionIDString));
								break;
							default:
								break;
							}

							return false;
						}
					});
				}
			}
		});
	}

	/**
	 * Shows the same failure state as a failed page load, but sets no touch listener of its own.
	 */
	private void showTokenFail() {
		mWebView.setVisibility(View.GONE);
		mLoadingWidget.setVisibility(View.VISIBLE);
		mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
		mLoadingWidget.showStateImage();
		mLoadingWidget.hideLoadingImage();
		mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
	}

	public class GetTokenTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			JSONObject jsonObject = new JSONObject();
			String requestString = null;
			try {
				jsonObject.put("account", mAppDataHelper.getString("account", null));
				jsonObject.put("game_uid", mAppDataHelper.getString("account", null));
				jsonObject.put("pid", mTokenPid);
				jsonObject.put("logintype", 2);
				byte[] encryptedData = RC4Utils.encryptData(jsonObject.toString().getBytes(),
						Commons.getRC4Key(QuestionDetailActivity.this));
				String data = Commons.getURLCode(Base64Utils.encode(encryptedData), "UTF-8");

				if (QuestionDetailActivity.this.mTokenUrl != null) {
					if (data != null) {
						requestString = String.format(mTokenUrl, data,
								QuestionDetailActivity.this.mAppDataHelper.getString("sid", ""));
						LogHelper.i("ServiceFragment", "Token Url built");
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return HttpHelper.doHttpGet(requestString);
		}

		@Override
		protected void onPostExecute(String result) {
			boolean loaded = false;
			if (result != null) {
				try {
					byte[] encryptedData = Base64Utils.decode(result);

					byte[] jsonByteArray = RC4Utils.decryptData(encryptedData,
							Commons.getRC4Key(QuestionDetailActivity.this));
					if (jsonByteArray != null) {
						String jsonString = new String(jsonByteArray, "UTF-8");
						
						JSONObject resultJsonObject = new JSONObject(jsonString);
						LogHelper.i("ServiceFragment", "Token Result received");
						if ("true".equals(resultJsonObject.getString("status"))) {
							// The new token is kept under "questionToken" and also saved through
							// TokenHelper together with the current date from UpdateUtils.
							mAppDataHelper.putString("questionToken", resultJsonObject.getString("que_token"));
							GameItem selectedGameItem = Commons
									.getSelectedGameItem(QuestionDetailActivity.this);
							if (selectedGameItem != null) {
								int gameId = selectedGameItem.id;
								String urs = mAppDataHelper.getString("account", "");
								String token = resultJsonObject.getString("que_token");
								TokenHelper.saveToken(QuestionDetailActivity.this, gameId, urs, token, 1,
										UpdateUtils.getStringDate());
								mWebView.loadUrl(String.format(mUrlToFormat, token, mQuestionIDString));
								loaded = true;

							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!loaded) {
				showTokenFail();
			}

		}

	}
}
