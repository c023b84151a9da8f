/*
 * Hosts a web form inside an InputWebView, lets the page ask for an image upload, and passes the
 * uploaded image id back to the page. initData formats the page URL with a question token. The
 * token comes from TokenHelper's store while it is fresh; otherwise GetTokenTask fetches it with
 * an encrypted request and then loads the page. When the page navigates to a URL containing
 * upload_url, its query is parsed into mUrlHashMap and an image picker is opened. onActivityResult
 * turns the picked image into a file path and starts UploadFileTask, which posts it through
 * UploadUtils and calls a page JavaScript function with the result. mUrlHashMap must therefore be
 * filled before any picker result arrives.
 */
package com.netease.gameservice.ui.activity;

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
import android.widget.Toast;

import com.iflytek.cloud.SpeechUtility;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.InputWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImagePicker;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.TokenHelper;
import com.netease.gameservice.util.UpdateUtils;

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

@SuppressLint("NewApi")
public class SubmitEditActivity extends BaseActivity {

    private final String TAG = SubmitEditActivity.class.getSimpleName();

    private LinearLayout mBtnBack;
    private TextView mTitleTextView;
    private LoadingWidget mLoadingWidget;
    private InputWebView mWebView;
    private ImageButton mEditBtn;

    private AppDataHelper mAppDataHelper;
    /**
     * Path of the image being uploaded; set just before UploadFileTask starts and reset to null
     * when the invalid-image dialog is closed.
     */
    private String picPath = null;
    /**
     * Query parameters of the last intercepted upload URL, plus sid and cgi_ck taken from its
     * cookies JSON. It stays null until the page first navigates to an upload_url link, and
     * onActivityResult and UploadFileTask.onPostExecute both read it.
     */
    private HashMap<String, String> mUrlHashMap;
    /**
     * Set by onReceivedError and checked in onPageFinished to switch to the failure view; the
     * retry tap clears it before reloading.
     */
    private boolean mError = false;

    /**
     * Format templates: mTokenUrl takes the encrypted payload and the stored sid, and mUrlToFormat
     * takes the question token.
     */
    private String mTokenUrl = null;
    private String mTokenPid = null;
    private String mUrlToFormat = null;

    /**
     * initView must run before initData and initListener, because both use the views it looks up.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.submit_edit_layout);

        mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());

        initView();

        initData();

        initListener();

        final View activityRootView = findViewById(R.id.activityRoot);

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // Height of the window's root view minus this layout's height. For
                        // example, 1920 - 1100 = 820 is over 100, so the soft keyboard is taken to
                        // be open. The listener fires on every layout pass, so the button is shown
                        // and its click listener set again each time, and nothing hides it when
                        // the keyboard closes.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        if (heightDiff > 100) { // if more than 100 pixels, its
                            // probably a keyboard...
                            LogHelper.i("SubmitEditActivity", "键盘已经弹出");

                            mEditBtn = (ImageButton) findViewById(R.id.titlebar_btn_1);
                            mEditBtn.setBackgroundResource(R.drawable.voice_button_bg_selector);
                            mEditBtn.setVisibility(View.VISIBLE);
                            mEditBtn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {

                                    // Voice input is delegated entirely to the web view's
                                    // startRecognize.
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
            // Any exception from the speech service check is printed, and resume carries on
            // normally.
            SpeechUtility.getUtility().checkServiceInstalled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    private void initView() {
        mBtnBack = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
        mWebView = (InputWebView) findViewById(R.id.webview);
        mLoadingWidget = (LoadingWidget) findViewById(R.id.loading_view);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initData() {
        // JavaScript must stay enabled, because the upload result is handed back through a
        // javascript: URL in UploadFileTask.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        Intent intent = getIntent();
        if (intent != null) {
            try {
                mTokenUrl = intent.getStringExtra("token_url");
                mTokenPid = intent.getStringExtra("token_pid");
                mUrlToFormat = intent.getStringExtra("url");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The page is loaded only when a url extra is given; without it the web view stays
            // empty and no loading indicator is shown.
            if (mUrlToFormat != null) {
                mLoadingWidget.setVisibility(View.VISIBLE);
                mLoadingWidget.setText(getResources().getString(R.string.loading_text));
                mLoadingWidget.hideStateImage();

                // queryToken is called with type 1, the same type saveToken uses in GetTokenTask.
                // result[0] is the token and result[1] the stored time. A stale token triggers an
                // asynchronous fetch that loads the page itself; a fresh one is substituted
                // straight in, e.g. "...?token=%s" with "abc" gives "...?token=abc".
                int gameId = Commons.getSelectedGameItem(SubmitEditActivity.this).id;
                String urs = mAppDataHelper.getString("account", "");
                final String[] result = TokenHelper.queryToken(this, gameId, urs, 1);
                if (TokenHelper.isOutOfDate(result[1])) {
                    GetTokenTask getTokenTask = new GetTokenTask();
                    getTokenTask.execute();
                } else {
                    mWebView.loadUrl(String.format(mUrlToFormat, result[0]));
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

                // Any URL without upload_url is loaded in this same web view, so links never leave
                // the activity.
                if (url.indexOf("upload_url") < 0) {
                    view.loadUrl(url);
                } else {
                    // Parsing starts at upload_url, so the host, path and any earlier parameters
                    // are dropped. For example, "p?a=1&upload_url=u&cookies=c" yields only
                    // upload_url=u and cookies=c. Pieces without '=' are skipped, a repeated key
                    // keeps its last value, and values are stored undecoded.
                    String queryString = url.substring(url.indexOf("upload_url"));
                    mUrlHashMap = new HashMap<String, String>();
                    String[] keyValues = queryString.split("&");
                    for (String entry : keyValues) {
                        int pivot = entry.indexOf("=");
                        if (pivot >= 0) {
                            String key = entry.substring(0, pivot);
                            String value = entry.substring(pivot + 1);
                            mUrlHashMap.put(key, value);
                        }
                    }

                    try {
                        // Only the cookies value is URL-decoded and parsed as JSON. If it is
                        // missing or malformed, the exception is printed and sid and cgi_ck stay
                        // absent, so the upload's Cookie header then carries the text "null".
                        String cookieJSONString = URLDecoder.decode(mUrlHashMap.get("cookies"), "UTF-8");
                        JSONObject cookieJsonObject = new JSONObject(cookieJSONString);
                        mUrlHashMap.put("sid", cookieJsonObject.getString("sid"));
                        mUrlHashMap.put("cgi_ck", cookieJsonObject.getString("cgi_ck"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The picker's outcome comes back through onActivityResult, which handles
                    // request codes 1 and 2.
                    ImagePicker imagePicker = new ImagePicker(SubmitEditActivity.this);
                    imagePicker.pickImage();
                }
                // Returning true keeps the WebView from loading the URL on its own, since it was
                // either loaded above or intercepted for upload.
                return true;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Stopping the load still lets onPageFinished run, and that is where mError
                // switches the screen to the failure view.
                mError = true;
                mWebView.stopLoading();
            }

            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                if (mError) {
                    mWebView.setVisibility(View.GONE);
                    mLoadingWidget.setVisibility(View.VISIBLE);
                    mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                    mLoadingWidget.showStateImage();
                    mLoadingWidget.hideLoadingImage();
                    mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
                    // A touch on the failure view reloads the failed URL and shows the spinner
                    // again. Returning false leaves the event unconsumed. The widget stays visible
                    // until the next onPageFinished hides it.
                    mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // 刷新重新获取web
                                    mWebView.setVisibility(View.VISIBLE);
                                    mLoadingWidget.showLoadingImage();
                                    mLoadingWidget.hideStateImage();
                                    mLoadingWidget.setText(getResources().getString(R.string.loading_text));

                                    mError = false;
                                    view.loadUrl(url);
                                    break;
                            }
                            return false;
                        }
                    });

                } else {
                    // Successful load: reveal the page and hide the loading widget.
                    mWebView.setVisibility(View.VISIBLE);
                    mLoadingWidget.setVisibility(View.GONE);
                }
            }

        });

        // onJsAlert only defers to the default WebChromeClient handling.
        mWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

    }

    private void initListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 1 (gallery) is handled only when the result is RESULT_OK. The URI is
        // resolved to a file path through the MediaStore DATA column.
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 1:
                // 相册选择
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri uri = intent.getData();
                        String[] pojo = {
                                MediaStore.Images.Media.DATA
                        };
                        // managedQuery ties the cursor's lifecycle to this activity.
                        Cursor cursor = managedQuery(uri, pojo, null, null, null);
                        if (cursor != null) {
                            int colunm_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            String path = cursor.getString(colunm_index);
                            String lowerPath = path.toLowerCase();
                            // The extension check is case-insensitive and has no dot: "IMG.JPG"
                            // passes, "a.gif" opens the alert, and a name ending in "xjpg" would
                            // also pass.
                            if (!lowerPath.endsWith("jpg") && !lowerPath.endsWith("png") && !lowerPath.endsWith("jpeg")) {
                                alert();
                            } else {
                                try {
                                    // 获取返回的图片地址
                                    picPath = path;
                                    // 执行上传
                                    String upload_url = mUrlHashMap.get("upload_url");
                                    String firstCookie = mUrlHashMap.get("sid");
                                    String secondCookie = mUrlHashMap.get("cgi_ck");
                                    String fileField = mUrlHashMap.get("filefield");
                                    // size is only logged; an oversized upload is reported by the
                                    // server as code 411 in UploadFileTask.
                                    String size = mUrlHashMap.get("size");

                                    UploadFileTask uploadFileTask = new UploadFileTask(SubmitEditActivity.this);

                                    // The argument order must match the params indexes read in
                                    // UploadFileTask.doInBackground: path, URL, sid, cgi_ck, file
                                    // field.
                                    uploadFileTask.execute(picPath, upload_url, firstCookie, secondCookie, fileField);

                                    LogHelper.i(TAG, "size limit(bytes):" + size);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            alert();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Request code 2 (camera) does not check resultCode; a null intent does nothing.
            // Without a data URI, the "data" bitmap extra is inserted into MediaStore to obtain
            // one. The break statements leave the switch when neither a URI nor a bitmap exists.
            case 2:
                // 拍照选择
                if (intent != null) {
                    try {
                        Uri uri = intent.getData();
                        if (uri == null) {
                            /*进行了拍照操作,但没有调整图片大小*/
                            Bundle bundle = intent.getExtras();
                            if (bundle != null) {
                                Bitmap bitmap = (Bitmap) bundle.get("data");
                                if (bitmap != null) {
                                    uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap,
                                            null, null));
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        String[] pojo = {
                                MediaStore.Images.Media.DATA
                        };
                        Cursor cursor = managedQuery(uri, pojo, null, null, null);
                        if (cursor != null) {
                            int colunm_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            String path = cursor.getString(colunm_index);
                            String lowerPath = path.toLowerCase();
                            if (!lowerPath.endsWith("jpg") && !lowerPath.endsWith("png") && !lowerPath.endsWith("jpeg")) {
                                alert();
                            } else {
                                try {
                                    picPath = path;
                                    // 执行上传
                                    String upload_url = mUrlHashMap.get("upload_url");
                                    String firstCookie = mUrlHashMap.get("sid");
                                    String secondCookie = mUrlHashMap.get("cgi_ck");
                                    String fileField = mUrlHashMap.get("filefield");

                                    UploadFileTask uploadFileTask = new UploadFileTask(SubmitEditActivity.this);

                                    uploadFileTask.execute(picPath, upload_url, firstCookie, secondCookie, fileField);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            alert();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while resolving the camera image ends in this toast instead
                        // of the alert dialog.
                        new GSToast(SubmitEditActivity.this, "获取图片错误> <", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }

    }

    /**
     * Both buttons only dismiss and clear picPath; no new picker is opened, so the page has to
     * request the upload again.
     */
    private void alert() {
        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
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

    /**
     * Stateless helper that builds and sends one multipart POST per call on the calling thread, so
     * it must run off the UI thread.
     */
    public static class UploadUtils {
        /* 超时时间 */
        private static final int TIME_OUT = 30000;
        private static final String CHARSET = "utf-8";
        private static final String TAG = "uploadFile";

        /**
         * Returns the response body when the server answers HTTP 200. It returns null for a null
         * file, an image that cannot be decoded, a non-200 status, or a URL or I/O error. The form
         * part name is fixed as "upload!".
         */
        public static String uploadFile(File file, String requestURL, String firstCookie, String secondCookie,
                                        String fileField) {

            // A new random boundary per request keeps the delimiter from appearing inside the
            // image bytes.
            String BOUNDARY = UUID.randomUUID().toString(); //边界标识 随机生成
            String PREFIX = "--", LINE_END = "\r\n";
            String CONTENT_TYPE = "multipart/form-data"; //内容类型

            try {
                URL url = new URL(requestURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(TIME_OUT);
                conn.setReadTimeout(TIME_OUT);
                conn.setDoInput(true); //允许输入流
                conn.setDoOutput(true); //允许输出流
                conn.setUseCaches(false); //不允许使用缓存
                conn.setRequestMethod("POST"); //请求方式
                conn.setRequestProperty("Charset", CHARSET);//设置编码
                conn.setRequestProperty("connection", "keep-alive");
                // Produces "sid=<sid>;cgi_ck=<cgi_ck>" from the values parsed out of the page's
                // cookies JSON.
                conn.setRequestProperty("Cookie", new StringBuilder().append("sid=").append(firstCookie).append(";")
                        .append("cgi_ck=").append(secondCookie).toString());
                conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

                // With a null file no body is written and the method falls through to return null
                // without reading a response.
                if (file != null) {
                    /** * 当文件不为空，把文件包装并且上传 */
                    OutputStream outputSteam = conn.getOutputStream();

                    DataOutputStream dos = new DataOutputStream(outputSteam);
                    StringBuffer sb = new StringBuffer();
                    sb.append(PREFIX);
                    sb.append(BOUNDARY);
                    sb.append(LINE_END);
                    /**
                     * 这里重点注意： name里面的值为服务端需要key 只有这个key 才可以得到对应的文件
                     * filename是文件的名字，包含后缀名的 比如:abc.png
                     */

                    sb.append("Content-Disposition: form-data; name=\"upload!\"; filename=\"" + file.getName() + "\""
                            + LINE_END);

                    sb.append("Content-Type: application/" + "octet-stream; charset=utf-8" + LINE_END);

                    sb.append(LINE_END);
                    // Header bytes use the platform default charset.
                    dos.write(sb.toString().getBytes());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The file is decoded and re-encoded as JPEG at quality 50 whatever its source
                    // format. A PNG is therefore sent as JPEG bytes, while the filename keeps its
                    // .png name.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
                    if (bitmap == null) {
                        return null;
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);

                    // The compressed bytes are copied to the request in 1024-byte chunks.
                    InputStream is = new ByteArrayInputStream(baos.toByteArray());
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    while ((len = is.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);
                    }
                    is.close();

                    dos.write(LINE_END.getBytes());
                    // Closing delimiter "--<boundary>--\r\n" ends the multipart body.
                    byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
                    dos.write(end_data);
                    dos.flush();
                    /**
                     * 获取响应码 200=成功 当响应成功，获取响应的流
                     */

                    int res = conn.getResponseCode();

                    // Only a 200 response is read. Each line gets '\n' appended, so a non-empty
                    // result always ends with a newline.
                    if (res == 200) {
                        // 从返回的输入流读取响应信息
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null) {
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
     * Constructing the task shows a progress dialog at once, so it must be created on the UI
     * thread; if the dialog cannot be shown, that is only logged.
     */
    public class UploadFileTask extends AsyncTask<String, Void, String> {

        private Activity context = null;
        private Dialog pdialog;

        public UploadFileTask(Activity ctx) {
            this.context = ctx;
            try {
                pdialog = DialogWithProgressbar.createLoadingDialog(context, "上传中...");
                pdialog.show();
            } catch (Exception e) {
                LogHelper.i(TAG, "fail to show dialog");
            }

        }

        @Override
        protected String doInBackground(String... params) {
            // Parameter positions follow the execute call in onActivityResult.
            File file = new File(params[0]);
            String url = params[1];
            String firstCookie = params[2];
            String secondCookie = params[3];
            String filefield = params[4];
            return UploadUtils.uploadFile(file, url, firstCookie, secondCookie, filefield);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                pdialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null result (network error or non-200 status) just closes the dialog without any
            // message.
            if (result != null) {
                try {
                    JSONObject resultJsonObject = new JSONObject(result);
                    // The "code" field chooses the outcome. 200 calls the page function named by
                    // the callback parameter, e.g. callback=onUp and imageId=42 give
                    // "javascript:onUp(\"42\")". 411 shows the too-large toast, and any other code
                    // the generic error toast. A missing field or bad JSON is printed and ignored.
                    int code = resultJsonObject.getInt("code");
                    if (code == 200) {
                        String funcString = mUrlHashMap.get("callback");
                        String imageId = resultJsonObject.getString("imageId");
                        mWebView.loadUrl("javascript:" + funcString + "(\"" + imageId + "\")");
                    } else if (code == 411) {
                        new GSToast(SubmitEditActivity.this, "上传失败，图片太大了> <", Toast.LENGTH_SHORT).show();
                    } else {
                        new GSToast(SubmitEditActivity.this, "上传图片出错> <", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Fetches a question token and then loads the page with it, completing the stale-token path
     * started in initData.
     */
    public class GetTokenTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The stored account fills both account and game_uid, next to the pid extra and
            // logintype 2. The JSON is RC4-encrypted with the key from Commons, Base64-encoded and
            // URL-encoded, then placed as the first argument of mTokenUrl, with the stored sid as
            // the second.
            JSONObject jsonObject = new JSONObject();
            String requestString = null;
            try {
                jsonObject.put("account", mAppDataHelper.getString("account", null));
                jsonObject.put("game_uid", mAppDataHelper.getString("account", null));
                jsonObject.put("pid", mTokenPid);
                jsonObject.put("logintype", 2);
                LogHelper.i(TAG, "pid : " + mTokenPid);
                byte[] encryptedData = RC4Utils.encryptData(jsonObject.toString().getBytes(),
                        Commons.getRC4Key(SubmitEditActivity.this));
                String data = Commons.getURLCode(Base64Utils.encode(encryptedData), "UTF-8");

                // When token_url is absent, requestString stays null and is still passed to
                // HttpHelper.doHttpGet.
                if (mTokenUrl != null && data != null) {
                    requestString = String.format(mTokenUrl, data, mAppDataHelper.getString("sid", ""));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return HttpHelper.doHttpGet(requestString);
        }

        @Override
        protected void onPostExecute(String result) {
            // The response is decoded in reverse order: Base64 decode, RC4 decrypt with the same
            // key, then parse as UTF-8 JSON.
            if (result != null) {
                try {
                    byte[] encryptedData = Base64Utils.decode(result);
                    byte[] jsonByteArray = RC4Utils.decryptData(encryptedData,
                            Commons.getRC4Key(SubmitEditActivity.this));
                    if (jsonByteArray != null) {
                        String jsonString = new String(jsonByteArray, "UTF-8");
                        JSONObject resultJsonObject = new JSONObject(jsonString);
                        LogHelper.i(TAG, "Token Result status: " + resultJsonObject.optString("status"));
                        // 获取token
                        if ("true".equals(resultJsonObject.getString("status"))) {
                            mAppDataHelper.putString("questionToken", resultJsonObject.getString("que_token"));

                            // 保存token
                            GameItem selectedGameItem = Commons.getSelectedGameItem(SubmitEditActivity.this);
                            if (selectedGameItem != null) {
                                int gameId = selectedGameItem.id;
                                String urs = mAppDataHelper.getString("account", "");
                                String token = resultJsonObject.getString("que_token");
                                // Saved with type 1 and the current date string, so queryToken in
                                // initData can reuse this token on a later open until isOutOfDate
                                // reports it stale.
                                TokenHelper.saveToken(SubmitEditActivity.this, gameId, urs, token, 1,
                                        UpdateUtils.getStringDate());
                                mWebView.loadUrl(String.format(mUrlToFormat, token));
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
