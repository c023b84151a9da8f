/*
 * Shows one question's detail page in a web view, keyed by a question id and token settings passed
 * in the launching intent. onCreate binds the views, then initData reads the URL template from app
 * data and looks up the cached question token for the selected game and account. It then either
 * loads the page at once or starts GetTokenTask. GetTokenTask sends an encrypted, Base64- and
 * URL-encoded request, stores the returned token through TokenHelper and loads the page; on any
 * failure the loading widget shows its failure state. A failed page load lets a touch on the
 * widget rerun initData.
 */
package com.netease.gameservice.ui;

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
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.TokenHelper;
import com.netease.gameservice.util.Tools;
import com.netease.gameservice.util.UpdateUtil;

import org.json.JSONObject;

/**
 * that shows the detail information of every question that mWebView need to
 * show the html page,so this activity just use a mWebView to show the resource
 * from the server.
 * 
 */
public class QuestionDetailActivity extends BaseActivity {
	public static final String TAG = QuestionDetailActivity.class
			.getSimpleName();
	LinearLayout mBackImageButton;
	GSWebView mWebView;
	TextView mTitleTextView;
	/**
	 * URL template with two %s slots, filled in order with the question token and the question id.
	 */
	String mUrlToFormat;
	String mQuestionIDString;
	/**
	 * Template for the token request: the first slot takes the encoded payload and the second the
	 * stored "sid" value.
	 */
	String mTokenUrl;
	String mTokenPid;
	AppDataHelper mAppDataHelper;
	LoadingWidget mLoadingWidget;

	/**
	 * init and some listener about the elements
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_detail_layout);
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		// initView must run before initData, which uses mLoadingWidget and mWebView.
		initView();
		initData();
		initListener();
	}

	/**
	 * init the view of the xml
	 * 
	 */
	private void initView() {
		mBackImageButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
		mWebView = (GSWebView) findViewById(R.id.quesiton_detail_webview);
		mLoadingWidget = (LoadingWidget) findViewById(R.id.loading_view);
		mTitleTextView.setText("问题详情");
	}

	/**
	 * init the resource data and possible the data between intent
	 * 
	 */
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
		// With the empty default, a missing stored template formats to an empty URL.
		mUrlToFormat = mAppDataHelper.getString("question_detail_host", "");
		mLoadingWidget.setVisibility(View.VISIBLE);
		mLoadingWidget.hideStateImage();
		mLoadingWidget.setText(getResources().getString(R.string.loading_text));
		int game = Tools.getSelectedGameItem(this).id;
		String urs = mAppDataHelper.getString("account", "");
		// result[0] holds the token and result[1] the date it was saved, as the branch below uses
		// them; the final 1 is the same value GetTokenTask passes to saveToken.
		String result[] = TokenHelper.queryToken(this, game, urs, 1);
		// a cached token that is still valid is used directly, otherwise a new one is requested
		if (TokenHelper.isOutOfDate(result[1])) {
			GetTokenTask getTokenTask = new GetTokenTask();
			getTokenTask.execute();
		} else {
			mWebView.loadUrl(String
					.format(mUrlToFormat, result[0], mQuestionIDString));
		}
	}

	/**
	 * init some listener that like click, touch and so on about the views
	 * 
	 */
	private void initListener() {
		mBackImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		// Success hides the loader and reveals the page; failure hides the page, shows the failure
		// state and arms a retry.
		mWebView.setLoadingListener(new GSWebView.LoadingListener() {

			@Override
			public void onFinishedLoading(boolean success) {
				if (success) {
					mLoadingWidget.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
				} else {
					mWebView.setVisibility(View.GONE);
					mLoadingWidget.setVisibility(View.VISIBLE);
					mLoadingWidget
							.setStateImageResource(R.drawable.loading_fail);
					mLoadingWidget.showStateImage();
					mLoadingWidget.hideLoadingImage();
					mLoadingWidget.setText(getResources().getString(
							R.string.loading_fail));
					// A new touch listener is set on every failed load and replaces the earlier
					// one. Touch-down restores the loading look and reruns initData, which may
					// reuse a cached token or request a new one.
					mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								mWebView.setVisibility(View.VISIBLE);
								mLoadingWidget.showLoadingImage();
								mLoadingWidget.hideStateImage();
								mLoadingWidget
										.setText(getResources().getString(
												R.string.loading_text));
								initData();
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
	 * Same failure display as a failed page load, but it sets no touch listener of its own.
	 */
	private void showTokenFail() {
		mWebView.setVisibility(View.GONE);
		mLoadingWidget.setVisibility(View.VISIBLE);
		mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
		mLoadingWidget.showStateImage();
		mLoadingWidget.hideLoadingImage();
		mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
	}

	/**
	 * to get the question token by AsyncTask
	 * 
	 * 
	 */
	public class GetTokenTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg0) {
			// The payload sends the stored account as both "account" and "game_uid", together with
			// the pid from the intent.
			JSONObject jobj = new JSONObject();
			String getTokenUrl = null;
			try {
				jobj.put("account",
						mAppDataHelper.getString("account", null));
				jobj.put("game_uid",
						mAppDataHelper.getString("account", null));
				jobj.put("pid", mTokenPid);
				jobj.put("logintype", 2);
				byte[] rc4Data = null;
				// The payload is RC4-encrypted with the app key, Base64-encoded, then URL-encoded
				// so it can sit in a query string.
				rc4Data = RC4Utils.encryptData(jobj.toString().getBytes(),
						Tools.getRC4Key(QuestionDetailActivity.this));
				String rc4EncodedString = Base64Utils.encode(rc4Data);
				String urlEncodedString = Tools.getURLCode(rc4EncodedString,
						"UTF-8");
				// If the template or the encoding is missing, getTokenUrl stays null and is passed
				// to doGetRequest as it is.
				if (mTokenUrl != null && urlEncodedString != null) {
					getTokenUrl = String.format(mTokenUrl, urlEncodedString,
							mAppDataHelper.getString("sid", ""));
					LogHelper.i("ServiceFragment", "Token Url built");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return HttpHelper.doGetRequest(getTokenUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			// loaded turns true only after the page load starts. A null response, a "status" other
			// than "true", no selected game or any exception all end in showTokenFail.
			boolean loaded = false;
			if (result != null) {
				try {
					// The response undoes the request encoding: Base64 decode, RC4 decrypt with
					// the same key, then UTF-8 JSON.
					byte[] base64DecodedByteArray = Base64Utils.decode(result);
					byte[] jsonByteArray = RC4Utils
							.decryptData(base64DecodedByteArray, Tools
									.getRC4Key(QuestionDetailActivity.this));
					if (jsonByteArray != null) {
						String jsonString = new String(jsonByteArray, "UTF-8");
						JSONObject outerJsonObject = new JSONObject(jsonString);
						LogHelper.i("ServiceFragment", "Token Result received");
						if ("true".equals(outerJsonObject.getString("status"))) {
							mAppDataHelper.putString("questionToken",
									outerJsonObject.getString("que_token"));
							GameItem item = Tools.getSelectedGameItem(QuestionDetailActivity.this);
							if (item != null) {
								int game = item.id;
								String urs = mAppDataHelper.getString(
										"account", "");
								String token = outerJsonObject
										.getString("que_token");
								// Saving the token with the current date lets the next queryToken
								// and isOutOfDate check in initData reuse it.
								TokenHelper.saveToken(QuestionDetailActivity.this,
										game, urs, token, 1,
										UpdateUtil.getStringDate());
								mWebView.loadUrl(String.format(mUrlToFormat,
										token, mQuestionIDString));
								loaded = true;
							}
							LogHelper.i("Token", "que_token received");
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
