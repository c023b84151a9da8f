/*
 * Shows a feedback web page in an InputWebView and lets that page attach images by uploading them
 * from the device. The page URL is a format string from the intent, and a question token is put
 * into it: a stored token from TokenHelper is used if it is still current, otherwise GetTokenTask
 * fetches a new one and loads the page when it finishes. The WebViewClient watches navigations. A
 * URL containing "upload_url" is not loaded; its parameters are saved in mUrlHashMap and an image
 * picker opens. onActivityResult turns the chosen image into a file path and starts
 * UploadFileTask, which posts the file through UploadUtils.uploadFile and passes the returned
 * image id to a JavaScript callback named by the page. mUrlHashMap is filled only by that URL
 * interception, so the picker result must come after it.
 */
package com.netease.gameservice.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.cloud.SpeechUtility;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.InputWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.ToastNormal;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImagePicker;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.TokenHelper;
import com.netease.gameservice.util.Tools;
import com.netease.gameservice.util.UpdateUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题反馈界面<br>
 * 加载问题反馈界面
 * 
 */
@SuppressLint("NewApi")
public class SubmitEditActivity extends BaseActivity {

	private final String TAG = SubmitEditActivity.class.getSimpleName();

	// get
	private AppDataHelper mAppDataHelper;

	// show
	private LinearLayout mBtnBack;
	private TextView mTitleTextView;
	private InputWebView mWebView;
	private LoadingWidget mLoadingWidget;

	/**
	 * Query parameters of the last intercepted upload URL, plus sid and cgi_ck taken from its
	 * cookies JSON; stays null until the page first navigates to such a URL.
	 */
	private HashMap<String, String> mUrlHashMap;

	private ImageButton mEditBtn;

	/**
	 * Set when a picked file passes the extension check, and reset to null when either button of
	 * the invalid-image dialog is pressed.
	 */
	private String picPath = null; // 所选图片的绝对路径

	/**
	 * Set by onReceivedError and read by onPageFinished to choose between showing the page and
	 * showing the retry state; a retry tap clears it.
	 */
	private boolean mError = false;

	// 动态获取token的附加信息
	private String mTokenUrl = null;
	private String mTokenPid = null;
	/**
	 * Format string with one %s that receives the token, e.g. "...?token=%s" with token "abc"
	 * loads "...?token=abc"; the page loads only when this extra is present.
	 */
	private String mUrlToFormat = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_edit_layout);

		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());

		initView();
		initData();
		initListener();

		// 在这里获取到view的抽象表示
		final View activityRootView = findViewById(R.id.activityRoot);
		// 需要对这个view进行一个全局的布局监听
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// 在这个方法中得到一个整个布局的高度，与屏幕的高度只差就是我们判断是否隐藏了软键盘的依据
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
						// 大于100一般就是可以了
						if (heightDiff > 100) {
							// 如果软键盘是弹出的状态，要做的事情（比如界面的滑动）
							LogHelper.i(SubmitEditActivity.class.getSimpleName(),
									"键盘已经弹出");
							// Runs on every layout pass while the height difference exceeds 100
							// pixels, so the button is looked up and its listener reassigned each
							// time; nothing in this listener hides the button again.
							mEditBtn = ((ImageButton) findViewById(R.id.titlebar_btn_1));
							mEditBtn.setBackgroundResource(R.drawable.voice_button_bg_selector);
							mEditBtn.setVisibility(View.VISIBLE);
							mEditBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// Hands the tap to the web view's own startRecognize.
									mWebView.startRecognize();
								}
							});
						}
					}
				});
	}

	@Override
	protected void onResume() {
		try {
			// Any exception here is only printed, so resuming the activity continues.
			SpeechUtility.getUtility().checkServiceInstalled();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		super.onResume();
	}

	private void initView() {
		mBtnBack = ((LinearLayout) findViewById(R.id.titlebar_back_btn));
		mTitleTextView = ((TextView) findViewById(R.id.titlebar_title));
		mWebView = ((InputWebView) findViewById(R.id.webview));
		mLoadingWidget = ((LoadingWidget) findViewById(R.id.loading_view));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initData() {
		// JavaScript must be on because UploadFileTask reports the upload result by loading a
		// javascript: URL into this view.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		Intent intent = getIntent();
		if (intent != null) {
			try {
				// 需要动态获取token的话
				mTokenUrl = intent.getStringExtra("token_url");
				mTokenPid = intent.getStringExtra("token_pid");
				mUrlToFormat = intent.getStringExtra("url");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (mUrlToFormat != null) {
				mLoadingWidget.setVisibility(View.VISIBLE);
				mLoadingWidget
						.setText(getResources().getString(R.string.loading_text));
				mLoadingWidget.hideStateImage();
				// result[0] is the stored token and result[1] is the value passed to isOutOfDate;
				// the type argument 1 matches the one GetTokenTask uses with saveToken.
				int gameId = Tools.getSelectedGameItem(this).id;
				String urs = mAppDataHelper.getString("account", "");
				String [] result = TokenHelper.queryToken(this, gameId, urs,1);
				String token;
				
				// A stale token makes the page load wait for GetTokenTask.onPostExecute; meanwhile
				// the loading widget stays visible.
				if (TokenHelper.isOutOfDate(result[1])) {
					GetTokenTask getTokenTask = new GetTokenTask();
					getTokenTask.execute();// 需要动态刷新token
				} else {
					token = result[0];
					mWebView.loadUrl(String.format(mUrlToFormat, token));
				}

			}

			String questionType = null;
			try {
				questionType = intent.getStringExtra("question_type");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (questionType != null) {
				mTitleTextView.setText(questionType);
			}
		}

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is handled here, and the method returns true, so the WebView
				// never loads a URL on its own; ordinary URLs are reloaded into the same view.
				if (url.indexOf("upload_url") < 0) {
					view.loadUrl(url);
				} else {
					// Only the text from "upload_url" onward is parsed, e.g.
					// "x?a=1&upload_url=U&cookies=C&callback=cb" yields the keys upload_url,
					// cookies and callback; values stay URL-encoded except cookies, which is
					// decoded below.
					String queryString = url.substring(url
							.indexOf("upload_url"));
					// 存储上传图片时需要的相关信息
					mUrlHashMap = new HashMap<String, String>();
					String[] keyValues = queryString.split("&");
					for (String entry : keyValues) {
						// Make sure the entry contains '='
						// e.g. a=2&b&c=1
						int valueIndex = entry.indexOf("=");
						if (valueIndex < 0) {
							continue;
						}

						String key = entry.substring(0, valueIndex);
						String value = entry.substring(valueIndex + 1);
						mUrlHashMap.put(key, value);
					}
					try {
						// If cookies is missing or is not JSON with sid and cgi_ck, the exception
						// is only printed and the picker still opens; the upload cookie header
						// then carries the text null.
						String cookieJSONString = URLDecoder.decode(
								mUrlHashMap.get("cookies"),
								"UTF-8");
						JSONObject cookieJsonObject = new JSONObject(
								cookieJSONString);
						mUrlHashMap.put("sid",
								cookieJsonObject.getString("sid"));
						mUrlHashMap.put("cgi_ck",
								cookieJsonObject.getString("cgi_ck"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					ImagePicker imagePicker = new ImagePicker(
							SubmitEditActivity.this);
					// The chosen image comes back through onActivityResult.
					imagePicker.pickImage();
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Stopping the load still leads to onPageFinished, which reads mError and shows
				// the retry state.
				mError = true;
				mWebView.stopLoading();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// 添加点击重新刷新代码
				if (mError) {
					mWebView.setVisibility(View.GONE);
					mLoadingWidget.setVisibility(View.VISIBLE);
					mLoadingWidget
							.setStateImageResource(R.drawable.loading_fail);
					mLoadingWidget.showStateImage();
					mLoadingWidget.hideLoadingImage();
					mLoadingWidget
							.setText(getResources().getString(R.string.loading_fail));

					mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
									mWebView.setVisibility(View.VISIBLE);
									mLoadingWidget.showLoadingImage();
									mLoadingWidget.hideStateImage();
									mLoadingWidget.setText(getResources().getString(
											R.string.loading_text));
									mError = false;
									view.loadUrl(url);
									break;
	
								default:
									break;
							}
							return false;
						}
					});
					
				} else {
					mWebView.setVisibility(View.VISIBLE);
					mLoadingWidget.setVisibility(View.GONE);
				}
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
	}

	private void initListener() {

		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();// 结束当前activity
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// Request code 1 needs a content Uri in the result, and the MediaStore DATA column turns
		// it into a file path.
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = intent.getData();
				try {
					String[] pojo = { MediaStore.Images.Media.DATA };
					// managedQuery ties the cursor's lifetime to the activity, so it is not closed
					// here.
					Cursor cursor = managedQuery(uri, pojo, null, null, null);
					if (cursor != null) {
						int colunm_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String path = cursor.getString(colunm_index);
						String lowerPath = path.toLowerCase();
						// The check is on the lowercased ending only, without the dot, so
						// "/sdcard/A.PNG" passes; any other ending, or a null cursor, shows the
						// invalid-image dialog.
						if (lowerPath.endsWith("jpg") || lowerPath.endsWith("png")
								|| lowerPath.endsWith("jpeg")) {
							try {
								picPath = path;
								String upload_url = mUrlHashMap
										.get("upload_url");
								String firstCookie = mUrlHashMap
										.get("sid");
								String secondCookie = mUrlHashMap
										.get("cgi_ck");
								String fileField = mUrlHashMap
										.get("filefield");
								// The size limit is only logged; a too-large upload is reported by
								// the server's 411 code in UploadFileTask.
								String size = mUrlHashMap.get("size"); // byte为单位
								// The constructor shows the progress dialog at once; the five
								// execute arguments must keep this order because doInBackground
								// reads them by index 0 to 4.
								UploadFileTask uploadFileTask = new UploadFileTask(
										this);
								// 开一个后台的 AsyncTask 上传文件
								uploadFileTask.execute(picPath, upload_url,
										firstCookie, secondCookie, fileField);
								LogHelper.i(TAG, "size limit(bytes):" + size);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							alert();
						}
					} else {
						alert();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 2:
			// Request code 2 also accepts a result with no data Uri by saving the Bitmap in the
			// "data" extra to MediaStore and using the Uri that insert returns.
			if (resultCode != Activity.RESULT_OK || intent == null) {
				break;
			}
			Uri uri = intent.getData();

			try {
				if (uri == null) {
					Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
					uri = Uri.parse(MediaStore.Images.Media.insertImage(
							getContentResolver(), bitmap, null, null));
				}

				String[] pojo = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(uri, pojo, null, null, null);
				if (cursor != null) {
					int colunm_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String path = cursor.getString(colunm_index);
					String lowerPath = path.toLowerCase();
					if (lowerPath.endsWith("jpg") || lowerPath.endsWith("png")
							|| lowerPath.endsWith("jpeg")) {
						try {
							picPath = path;
							String upload_url = mUrlHashMap
									.get("upload_url");
							String firstCookie = mUrlHashMap
									.get("sid");
							String secondCookie = mUrlHashMap
									.get("cgi_ck");
							String fileField = mUrlHashMap
									.get("filefield");
							UploadFileTask uploadFileTask = new UploadFileTask(
									this);
							// 开一个后台的 AsyncTask 上传文件
							uploadFileTask.execute(picPath, upload_url,
									firstCookie, secondCookie, fileField);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						alert();
					}
				} else {
					alert();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Only this request code shows a toast when getting the image fails; code 1 just
				// prints the exception.
				new ToastNormal(this, "获取图片错误> <", 1).show();
			}

			break;
		}
	}

	/*
	 * 照片错误时弹窗
	 */
	private void alert() {
		// Both buttons do the same thing: close the dialog and forget the chosen path.
		DialogNormal dialog = new DialogNormal(SubmitEditActivity.this,
				R.style.NoTitleDialog);
		dialog.setData("提示", "您选择的不是有效的图片", "取消", "确定");
		dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				picPath = null;
			}
		});
		dialog.mRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				picPath = null;
			}
		});
		dialog.show();
	}

	public static class UploadUtils {
		private static final String TAG = "uploadFile";
		private static final int TIME_OUT = 30 * 1000; // 超时时间
		private static final String CHARSET = "utf-8"; // 设置编码



		/**
		 * Android上传文件到服务端
		 * 
		 * @param file
		 *            需要上传的文件
		 * @param requestURL
		 *            请求的rul
		 * @param firstCookie
		 *            sid
		 * @param secondCookie
		 *            cgi_ck
		 * @return 返回响应的内容
		 */
		@SuppressWarnings("unused")
		public static String uploadFile(File file, String requestURL, String firstCookie, String secondCookie, String fileField) {
			// A random UUID boundary is very unlikely to occur inside the JPEG bytes of the body.
			String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
			String PREFIX = "--", LINE_END = "\r\n";
			String CONTENT_TYPE = "multipart/form-data"; // 内容类型

			try {
				URL url = new URL(requestURL); 
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(TIME_OUT);
				conn.setReadTimeout(TIME_OUT);
				conn.setDoInput(true); // 允许输入流
				conn.setDoOutput(true); // 允许输出流
				conn.setUseCaches(false); // 不允许使用缓存
				conn.setRequestMethod("POST"); // 请求方式
				conn.setRequestProperty("Charset", CHARSET); // 设置编码
				conn.setRequestProperty("connection", "keep-alive");
				// Both cookies go into one header, e.g. "sid=s1;cgi_ck=c2".
				conn.setRequestProperty("Cookie", "sid" + "=" + firstCookie + ";" + "cgi_ck"
								+ "=" + secondCookie);
				conn.setRequestProperty("Content-Type", CONTENT_TYPE
						+ ";boundary=" + BOUNDARY);
				// With a null file no body is written and the method falls through to return null.
				if (file != null) {
					/**
					 * 当文件不为空，把文件包装并且上传
					 */
					OutputStream outputSteam = conn.getOutputStream();

					DataOutputStream dos = new DataOutputStream(outputSteam);
					StringBuffer sb = new StringBuffer();
					sb.append(PREFIX);
					sb.append(BOUNDARY);
					sb.append(LINE_END);
					/**
					 * 这里重点注意： name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件
					 * filename是文件的名字，包含后缀名的 比如:abc.png
					 */

					sb.append("Content-Disposition: form-data; name=\"upload!\"; filename=\""
							+ file.getName() + "\"" + LINE_END);
					sb.append("Content-Type: application/octet-stream; charset="
							+ CHARSET + LINE_END);
					sb.append(LINE_END);
					dos.write(sb.toString().getBytes());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The file is decoded and re-encoded as JPEG at quality 50 whatever its
					// format, so a .png file is sent as JPEG bytes under its .png name; a file
					// that cannot be decoded returns null before any request is completed.
					Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
					if (bitmap == null) {
						return null;
					}
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
					InputStream is = new ByteArrayInputStream(baos.toByteArray());
					
					// Copies the compressed image from memory into the request in 1024-byte
					// chunks.
					byte[] bytes = new byte[1024];
					int len = 0;
					while ((len = is.read(bytes)) != -1) {
						dos.write(bytes, 0, len);
					}
					is.close();
					dos.write(LINE_END.getBytes());
					// The closing delimiter is "--" + boundary + "--" followed by CRLF, which ends
					// the multipart body.
					byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
							.getBytes();

					dos.write(end_data);
					dos.flush();
					// Only status 200 returns the body, with each line ending in "\n"; any other
					// status returns null, and UploadFileTask then shows no message.
					int res = conn.getResponseCode();
					if (res == 200) {
						BufferedReader input = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						StringBuilder result = new StringBuilder();
						
						/**
						 * 读取服务器返回结果
						 */
						String line;
						while ((line = input.readLine()) != null) {
							result.append(line).append("\n");
						}
						LogHelper.i(TAG, result.toString());
						return result.toString();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Fetches a new question token, saves it and loads the page with it. doInBackground builds
	 * JSON with account, game_uid (also the account), pid and logintype 2, encrypts it with RC4
	 * using the key from Tools.getRC4Key, Base64-encodes and URL-encodes it, and puts it into
	 * mTokenUrl with the stored sid as the second argument. The reply is decoded in the reverse
	 * order with the same key.
	 */
	public class GetTokenTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {
			// 请求token
			JSONObject jsonObject = new JSONObject();
			String requestString = null;
			try {
				jsonObject.put("account", mAppDataHelper.getString(
						"account", null));
				jsonObject.put("game_uid", mAppDataHelper.getString(
						"account", null));
				jsonObject.put("pid", mTokenPid);
				jsonObject.put("logintype", 2);
				LogHelper.i(TAG, "pid : " + mTokenPid);
				byte[] encryptedData = RC4Utils.encryptData(jsonObject
						.toString().getBytes(), Tools.getRC4Key(SubmitEditActivity.this));
				String data = Tools.getURLCode(Base64Utils.encode(encryptedData), "UTF-8");
				// request
				if (mTokenUrl != null && data != null) {
					requestString = String.format(mTokenUrl, data,
							mAppDataHelper.getString("sid", ""));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return HttpHelper.doGetRequest(requestString);
		}

		@Override
		protected void onPostExecute(String data) {
			String status = null;
			if (data != null) {
				// 最后直接传递base64解码后的数据
				try {
					byte[] encryptedData = Base64Utils.decode(data);
					byte[] jsonByteArray = RC4Utils.decryptData(
							encryptedData, Tools.getRC4Key(SubmitEditActivity.this));
					if (jsonByteArray != null) {
						String jsonString = new String(jsonByteArray, "UTF-8");
						JSONObject resultJsonObject = new JSONObject(jsonString);
						LogHelper.i(TAG, "Token Result"
								+ resultJsonObject.toString());
						status = resultJsonObject.getString("status");

						// Only a status of the string "true" stores the token: it goes to
						// AppDataHelper under questionToken and to TokenHelper with the current
						// date string, so a later initData can reuse it until isOutOfDate says it
						// is stale.
						if ("true".equals(status)) {
							mAppDataHelper.putString(
									"questionToken",
									resultJsonObject.getString("que_token"));
							GameItem item = Tools
									.getSelectedGameItem(SubmitEditActivity.this);
							if (item != null) {
								int gameId = item.id;
								String urs = mAppDataHelper.getString(
										"account", "");
								String token = resultJsonObject
										.getString("que_token");
								TokenHelper.saveToken(SubmitEditActivity.this,
										gameId, urs, token, 1,UpdateUtil.getStringDate());
								mWebView.loadUrl(String.format(mUrlToFormat,
										token));
							}
						}
					}
				} catch (Exception e) {
					// Any failure in decoding or parsing leaves the page unloaded and the loading
					// widget showing.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Uploads one picked image and reports the result to the page. The progress dialog opens in
	 * the constructor and closes in onPostExecute, so the task must be created on the UI thread
	 * and then executed with the five parameters doInBackground expects.
	 */
	public class UploadFileTask extends AsyncTask<String, Void, String> {
		private Activity context = null;
		private Dialog pdialog;

		public UploadFileTask(Activity ctx) {
			context = ctx;
			try {
				pdialog = DialogWithProgressbar.createLoadingDialog(context,
						"上传中...");
				pdialog.show();
			} catch (Exception e) {
				LogHelper.i(TAG, "fail to show dialog");
			}
		}

		protected String doInBackground(String... params) {
			// 提交文件到服务器
			File file = new File(params[0]);
			String url = params[1];
			String firstCookie = params[2];
			String secondCookie = params[3];
			String filefield = params[4]; 
			return UploadUtils.uploadFile(file, url, firstCookie, secondCookie, filefield);
		}

		@Override
		protected void onPostExecute(String data) {
			try {
				pdialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null result (network error, non-200 status or undecodable image) only closes the
			// dialog. For code 200, callback "cb" and imageId "7" load "javascript:cb(\"7\")";
			// code 411 shows the too-large toast, and other codes show a general error toast.
			if (data != null) {
				try {
					JSONObject resultJsonObject = new JSONObject(data);
					int code = resultJsonObject.getInt("code");
					if (code == 200) {
						String callBackFuntionString = mUrlHashMap
								.get("callback");
						String imageId = resultJsonObject.getString("imageId");
						mWebView.loadUrl("javascript:" + callBackFuntionString
								+ "(\"" + imageId + "\")");
					} else if (code == 411){
						new ToastNormal(SubmitEditActivity.this, "上传失败，图片太大了> <", 0)
						.show();
					}else {
						new ToastNormal(SubmitEditActivity.this, "上传图片出错> <", 0)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
