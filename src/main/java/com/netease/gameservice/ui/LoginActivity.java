/*
 * Runs the account and password login screen. Typing an account fills an e-mail suffix dropdown,
 * and pressing login checks the network and that both fields are filled before showing a captcha
 * view. Finishing the captcha starts a background LoginRunnable. It calls loginServer, which
 * RSA-encrypts a JSON request carrying an MD5 of the password and an RC4 key, sends it with GET,
 * then Base64-decodes and RC4-decrypts the reply with that same key. The outcome reaches the main
 * thread as a code on LoginHandler, which saves login data on success and finishes. Third-party
 * platform authorization reports its progress through handleMessage via UIHandler.
 */
package com.netease.gameservice.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.SecurityCodeView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.MD5Utils;
import com.netease.gameservice.util.NetWorkType;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.RSAUtils;
import com.netease.gameservice.util.Tools;
import com.netease.gameservice.util.VerifyUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录Activity
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
        Handler.Callback, PlatformActionListener {
    private static final String TAG = "LoginActivity";

    /**
     * Default login endpoint. loginServer prefers a "login_url" value stored in AppDataHelper and
     * falls back to this one.
     */
    private static final String LOGIN_URL = "http://xm.gameyw.netease.com/negs/i/login";

    /**
     * Static so that LoginHandler, a static nested class, can reach it directly when it saves
     * login results; it is assigned in initData.
     */
    private static AppDataHelper mAppDataHelper;

    private Button mLoginBtn, mRegisterBtn;

    private LinearLayout mBackBtn;

    private ImageButton mClearBtn;

    private AutoCompleteTextView mAccountsAct;
    private EditText mPwdEt;

    private RelativeLayout mMainLayout;

    private SecurityCodeView mSecurityCodeView;

    /**
     * Captcha text from the last SecurityCodeView completion, read by loginServer on the worker
     * thread as the "captcha" field.
     */
    private String mSecurityCode;

    /**
     * True while the captcha view is on screen. onBackPressed checks it to close that view instead
     * of leaving the activity.
     */
    private boolean mShowing;

    /**
     * Progress dialog shown when a captcha is submitted. LoginHandler tries to cancel it on every
     * result.
     */
    private Dialog mLoginDialog;

    private LoginHandler mLoginHandler;

    /**
     * Codes 1 to 5 here go to handleMessage through UIHandler, while the MSG_LOGIN_* codes below
     * go to LoginHandler. Values overlap between the two sets (1 is both MSG_USERID_FOUND and
     * MSG_LOGIN_ERROR), so each must be sent only to its own handler.
     */
    private static final int MSG_USERID_FOUND = 1;

    private static final int MSG_LOGIN = 2;

    private static final int MSG_AUTH_CANCEL = 3;

    private static final int MSG_AUTH_ERROR = 4;

    private static final int MSG_AUTH_COMPLETE = 5;

    /**
     * Result codes posted by LoginRunnable and dispatched in LoginHandler.handleMessage; any other
     * value falls to its network-error default.
     */
    private static final int MSG_LOGIN_SUCC = 0;

    private static final int MSG_LOGIN_ERROR = 1;

    private static final int MSG_LOGIN_FAIL = 2;

    private static final int MSG_LOGIN_CODE_ERROR = 3;

    private static final int MSG_LOGIN_TIMEOUT = 4;

    /**
     * Sent as "logintype" in the request JSON.
     */
    private static final int LOGIN_TYPE = 1;

    /**
     * Sent as "platform" in the request JSON.
     */
    private static final String PLATFORM = "android";

    // 邮箱下拉列表
    final String mails[] = {"@163.com", "@126.com", "@qq.com"};

    final String mails2[] = {"163.com", "126.com", "qq.com"};

    /**
     * Its list is rewritten directly by the account TextWatcher, not by filtering.
     */
    private AutoCompleteTextViewAdatper mAutoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_layout);
        // initData must come first, because initView attaches mAutoAdapter and setListener uses
        // the views initView looks up.
        initData();
        initView();
        setListener();
        LogHelper.i(TAG, "=============>onCreate");
    }

    private void initData() {
        mAppDataHelper = AppDataHelper.getInstance(this);
        // Created on the main thread, so messages from LoginRunnable are handled on the UI thread.
        mLoginHandler = new LoginHandler(this);
        mAutoAdapter = new AutoCompleteTextViewAdatper(LoginActivity.this);
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // 资源初始化
        mMainLayout = (RelativeLayout) findViewById(R.id.llayout_login_main);
        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.login);
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);

        mLoginBtn = (Button) findViewById(R.id.btn_login_login);
        mRegisterBtn = (Button) findViewById(R.id.btn_login_register);// 注册
        // Underlines the first four characters of the register label.
        mRegisterBtn.setText(Tools.setUnderline(
                getString(R.string.register), 0, 4));

        mAccountsAct = (AutoCompleteTextView) findViewById(R.id.et_login_account);
        mAccountsAct.setAdapter(mAutoAdapter);
        mPwdEt = (EditText) findViewById(R.id.et_login_pwd);
        mClearBtn = (ImageButton) findViewById(R.id.btn_login_clear);// 清空
    }

    private void setListener() {
        mLoginBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);

        // Keeps the clear button and the suffix dropdown in step with the account text.
        mAccountsAct.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the account field has text.
                if (!mAccountsAct.getText().toString().isEmpty()) {
                    mClearBtn.setVisibility(View.VISIBLE);
                } else {
                    mClearBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                if (!temp.contains("@")) {
                    mAutoAdapter.mList.clear();
                    if (temp.length() > 0) {
                        for (int i = 0; i < mails.length; i++) {
                            mAutoAdapter.mList.add(temp + mails[i]);
                        }
                    }
                    mAutoAdapter.notifyDataSetChanged();
                    mAccountsAct.showDropDown();
                } else {
                    // String.split drops trailing empty parts, so "tom@" gives one element and
                    // gets the mails2 suffixes, while "tom@1" or "@tom" gives two and the dropdown
                    // closes.
                    String[] beans = temp.split("@");
                    if (beans.length == 1) {
                        mAutoAdapter.mList.clear();
                        if (temp.length() > 0) {
                            for (int i = 0; i < mails2.length; i++) {
                                mAutoAdapter.mList.add(temp + mails2[i]);
                            }
                        }
                        mAutoAdapter.notifyDataSetChanged();
                        mAccountsAct.showDropDown();
                    } else {
                        mAccountsAct.dismissDropDown();
                    }
                }
            }
        });
    }

    /**
     * 返回事件
     */
    @Override
    public void onBackPressed() {
        // While the captcha view is up, Back only hides it.
        if (mShowing) {
            hideVerifyView();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * view click 事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back_btn: // 返回事件，返回主页面
                // The title bar back button follows the same path as the system Back key, captcha
                // handling included.
                onBackPressed();
                break;
            case R.id.btn_login_clear: // 清空
                clearOnClick();
                break;
            case R.id.btn_login_login: // 登录
                loginOnClick();
                break;
            case R.id.btn_login_register: // 注册
                registerOnClick();
                break;
            default:
                break;
        }
    }

    private void loginOnClick() {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard before any dialog or captcha view appears.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // Network type 0 is treated as no connection.
        if (NetWorkType.getNetworkType(getApplicationContext()) == 0) {
            showTips();
        } else {
            String account = mAccountsAct.getText().toString();
            String pwd = mPwdEt.getText().toString();

            // Either field empty shows a hint and stops here.
            if (account.isEmpty() || pwd.isEmpty()) {
                Tools.toast(this,
                        getResources().getString(
                                R.string.login_empty_hint),
                        Toast.LENGTH_SHORT);
                return;
            }
            // No request is sent yet. Login starts only from the captcha view's finish callback in
            // showVerifyView.
            showVerifyView();
        }
    }

    private void showTips() {
        // The left button closes the dialog and the login screen; the right one opens system
        // settings and keeps this screen.
        final DialogNormal dialog = new DialogNormal(this,
                R.style.NoTitleDialog);
        dialog.setData("无网络连接", "当前网络不可用，是否去设置网络？", "取消", "确定");

        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                LoginActivity.this.finish();
            }
        });
        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
        dialog.show();
    }

    /**
     * 登录Runnable
     */
    class LoginRunnable implements Runnable {
        /**
         * Runs on a worker thread. One Message is obtained up front, and each return path sets its
         * what and sends it exactly once.
         */
        @Override
        public void run() {
            Message msg = mLoginHandler.obtainMessage();

            // 账号
            String account = mAccountsAct.getText().toString();
            // rc4key
            String rc4key = Tools.getRC4Key(getApplicationContext());

            // 去登录
            String content = loginServer(account, LOGIN_TYPE, PLATFORM, rc4key);
            // loginServer returns null when the URL check, the JSON build or the encryption fails,
            // so all of these show the login-failed toast.
            if (content == null || content.isEmpty()) {
                msg.what = MSG_LOGIN_FAIL;
                mLoginHandler.sendMessage(msg);
                return;
            }

            // The reply is Base64 text of RC4 ciphertext made with the rc4key this request
            // carried, so both uses must share the one key generated above.
            byte[] baseData = Base64Utils.decode(content);
            String json = null;
            try {
                json = new String(RC4Utils.decryptData(baseData, rc4key),
                        "UTF-8");
            } catch (UnsupportedEncodingException e) {
                msg.what = MSG_LOGIN_FAIL;
                mLoginHandler.sendMessage(msg);
                return;
            } catch (Exception e) {
                msg.what = MSG_LOGIN_FAIL;
                mLoginHandler.sendMessage(msg);
                return;
            }

            // Fields stay empty unless the reply says the user is logged in.
            boolean logined = false;
            String token = "", sessionid = "", avatar = "", nickname = "";
            String msgStr = "";
            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject(json);
                // getBoolean and getString throw when a key is missing, which ends in
                // MSG_LOGIN_FAIL. "token", "sid", "avatar" and "msg" are therefore required, while
                // "nickname" comes through optString and falls back to an empty string.
                logined = jsonObject.getBoolean("logined");
                if (logined) {
                    token = jsonObject.getString("token");
                    sessionid = jsonObject.getString("sid");
                    // 获取头像
                    avatar = jsonObject.getString("avatar");
                    // 昵称
                    nickname = jsonObject.optString("nickname");
                }
                msgStr = jsonObject.getString("msg");
            } catch (JSONException e) {
                msg.what = MSG_LOGIN_FAIL;
                mLoginHandler.sendMessage(msg);
                return;
            }

            // These bundle keys are the ones LoginHandler reads on success.
            Bundle bundle = new Bundle();
            if (logined) {
                msg.what = MSG_LOGIN_SUCC;

                bundle.putString("token", token);
                bundle.putString("sid", sessionid);
                bundle.putString("account", account);

                // 保存头像图片地址和昵称
                bundle.putString("avatar", avatar);
                bundle.putString("nickname", nickname);

                msg.setData(bundle);

                mLoginHandler.sendMessage(msg);
            } else {

                // 验证码错误
                if (msgStr.equals("验证码错误")) {
                    // Server message equal to the captcha-error text maps to CODE_ERROR. One
                    // containing "timeout" maps to TIMEOUT, and anything else maps to ERROR.
                    msg.what = MSG_LOGIN_CODE_ERROR;
                } else if (msgStr.contains("timeout")) {
                    msg.what = MSG_LOGIN_TIMEOUT;
                } else {
                    msg.what = MSG_LOGIN_ERROR;
                }

                mLoginHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep it alive by
     * this field. Each message first cancels the loading dialog; a failure there, for instance
     * when no dialog was created, is only logged.
     */
    static class LoginHandler extends Handler {
        WeakReference<LoginActivity> mReference;

        public LoginHandler(LoginActivity activity) {
            super();
            mReference = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                mReference.get().mLoginDialog.cancel();
            } catch (Exception e) {
                LogHelper.i(TAG, "fail to cancel dialog");
            }
            // Only MSG_LOGIN_SUCC stores data and finishes. The failure codes just toast and leave
            // the screen open for another try.
            switch (msg.what) {
                case MSG_LOGIN_SUCC: // 登陆成功
                    Tools.toast(
                            mReference.get(),
                            mReference.get().getResources()
                                    .getString(R.string.login_succeed),
                            Toast.LENGTH_SHORT);
                    // Saves the login flag, then token, sid and account through put, then avatar
                    // URL and nickname.
                    Bundle bundle = msg.getData();

                    // 保存登录状态
                    mAppDataHelper.putBoolean("isLogin", true);

                    // 保存用户数据
                    mAppDataHelper.put(bundle.getString("token"),
                            bundle.getString("sid"),
                            bundle.getString("account"));

                    // 保存头像图片地址和昵称
                    mAppDataHelper.putString("avatar_url",
                            bundle.getString("avatar"));
                    mAppDataHelper.putString("nickname",
                            bundle.getString("nickname"));

                    // A "from" extra of 1 to 4 is returned as the result code. Any other value,
                    // including the default 0, sets no result.
                    int from = mReference.get().getIntent().getIntExtra("from", 0);
                    if (1 == from) {
                        mReference.get().setResult(1);
                    } else if (2 == from) {
                        mReference.get().setResult(2);
                    } else if (3 == from) {
                        mReference.get().setResult(3);
                    } else if (4 == from) {
                        mReference.get().setResult(4);
                    }

                    mReference.get().finish();
                    break;
                case MSG_LOGIN_ERROR: // 登陆失败
                    Tools.toast(
                            mReference.get(),
                            mReference.get().getResources()
                                    .getString(R.string.login_error),
                            Toast.LENGTH_SHORT);
                    break;
                case MSG_LOGIN_FAIL: // 登陆失败
                    Tools.toast(
                            mReference.get(),
                            mReference.get().getResources()
                                    .getString(R.string.login_failed),
                            Toast.LENGTH_SHORT);
                    break;
                case MSG_LOGIN_CODE_ERROR: // 验证码错误
                    Tools.toast(
                            mReference.get(),
                            "验证码错误",
                            Toast.LENGTH_SHORT);
                    break;
                case MSG_LOGIN_TIMEOUT: // 访问超时
                    Tools.toast(
                            mReference.get(),
                            "访问超时",
                            Toast.LENGTH_SHORT);
                    break;
                default:
                    Tools.toast(mReference.get(), mReference.get()
                            .getResources().getString(R.string.login_network_error), Toast.LENGTH_SHORT);
                    break;
            }

            // Runs after every result, success or failure, with the application context.
            try {
                Tools.BindPomeloTask bindPomeloTask = new Tools.BindPomeloTask();
                bindPomeloTask.execute(mReference.get()
                        .getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 清空输入信息
    private void clearOnClick() {
        // 账号清空
        mAccountsAct.setText("");
        // 密码框清空
        mPwdEt.setText("");
        // 隐藏清空按钮
        mClearBtn.setVisibility(View.GONE);
    }

    // 去注册
    private void registerOnClick() {
        // Opens registration on top of this screen, which stays in the back stack.
        Intent intent = Tools.getIntent(LoginActivity.this, RegisterActivity.class);
        startActivity(intent);
    }

    private void showVerifyView() {
        // Builds a fresh view on each call and adds it to the main layout; hideVerifyView removes
        // it again.
        mSecurityCodeView = VerifyUtil.getVerifyView(this);

        mSecurityCodeView.setFinish(new SecurityCodeView.IFinish() {
            @Override
            public void onFinish(String code, boolean justHide) {
                // The code is stored before the view is hidden. justHide true means dismissed
                // without submitting, so no request starts.
                mSecurityCode = code;
                hideVerifyView();
                if (!justHide) {
                    try {
                        // If the dialog cannot be shown, this is only logged and the login thread
                        // still starts; LoginHandler's cancel then fails and is logged too.
                        mLoginDialog = DialogWithProgressbar.createLoadingDialog(LoginActivity.this, getResources().getString(R.string.login_logining));
                        mLoginDialog.show();
                    } catch (Exception e) {
                        LogHelper.i(TAG, "fail to show dialog");
                    }

                    // 开启线程去登录，并更新界面
                    Thread loginThread = new Thread(new LoginRunnable());
                    loginThread.start();
                }
            }
        });

        mMainLayout.addView(mSecurityCodeView);
        // VerifyUtil receives mShowing while it still holds the state from before this call, since
        // the flag is set just after.
        VerifyUtil.showVerifyView(mSecurityCodeView, mShowing, this);

        mShowing = true;
    }

    /**
     * Removes the captcha view and clears mShowing, so Back leaves the screen again.
     */
    private void hideVerifyView() {
        VerifyUtil.hideVerifyView(mSecurityCodeView, this);
        mMainLayout.removeView(mSecurityCodeView);

        mShowing = false;
    }

    /**
     * 登录请求服务器
     *
     * @param account 账号
     * @param type    登录方式
     * @return 请求结果
     */
    private String loginServer(String account, int type, String platform,
                               String rc4key) {
        // Builds, encrypts and sends the login request. It returns the raw reply body, or null
        // when a step before sending fails.
        String json = null;
        String camptcha = mSecurityCode;

        // A stored "login_url" overrides the default; verifyURL then has to accept it or nothing
        // is sent.
        String lon = mAppDataHelper.getString("login_url", LOGIN_URL);
        String eqid = Tools.getUDID(LoginActivity.this);
        String key = getString(R.string.public_key);

        if (!Tools.verifyURL(lon)) { // 非法登录地址
            return json;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("account", mAccountsAct.getText().toString());
        // The password is sent only as its MD5 hash, inside RSA-encrypted JSON.
        map.put("pwd", MD5Utils.generateMD5(mPwdEt.getText().toString()));
        map.put("logintype", type);
        map.put("platform", platform);
        map.put("eqid", eqid);
        // The RC4 key travels inside the encrypted request so that the reply can be encrypted with
        // it.
        map.put("rc4key", rc4key);
        map.put("captcha", camptcha);

        // 组装json数据
        json = Tools.getJsonStr(map);
        // A null JSON string stops the request before encryption.
        if (json == null) {
            return json;
        }

        byte[] data;
        String enStr = null;

        // rsa加密
        data = RSAUtils.encryptByPublicKey(json.getBytes(), key);
        // base编码
        enStr = Base64Utils.encode(data);
        // The JSON bytes are RSA-encrypted with the public key from resources and then
        // Base64-encoded; an empty result ends the request.
        if (enStr == null || enStr.isEmpty()) {
            return null;
        }
        // urlencode
        enStr = Tools.getURLCode(enStr, "UTF-8");

        StringBuilder url = new StringBuilder();
        // Query is data=<URL-encoded Base64 ciphertext>&sid=<stored sid, or empty when none is
        // saved>.
        url.append(lon).append("?data=").append(enStr).append("&sid=").append(mAppDataHelper.getString("sid", ""));

        // 去登录
        json = HttpHelper.doGetRequest(url.toString());

        return json;
    }

    /**
     * 第三方平台授权
     */
    private void authorize(Platform plat) {
        // If the platform is already valid and has a user id, the found and logging-in toasts are
        // queued directly. Otherwise this activity becomes the listener, user info is requested,
        // and the login area stays hidden until handleMessage shows it again.
        if (plat == null) {
            return;
        }

        // 判断指定平台是否已经完成授权
        if (plat.isValid()) {
            String userId = plat.getDb().getUserId();
            String usreName = plat.getDb().getUserName();
            LogHelper.i(TAG, "third platform login userName" + usreName);
            if (userId != null) {
                UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
                authLogin(plat.getName(), userId, null);
                return;
            }
        }

        // Callbacks from this request arrive in onComplete, onCancel and onError.
        plat.setPlatformActionListener(this);
        // 关闭SSO授权
        plat.SSOSetting(true);
        plat.showUser(null);

        // 授权期间隐藏登录区域
        findViewById(R.id.llayout_login_userlogin).setVisibility(View.INVISIBLE);
    }

    /**
     * 通知界面正在使用第三方平台登录
     */
    private void authLogin(String platform, String userId,
                           HashMap<String, Object> userInfo) {
        // Posts MSG_LOGIN with the platform name, which handleMessage puts into the logging-in
        // toast.
        Message msg = new Message();
        msg.what = MSG_LOGIN;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onComplete(Platform platform, int action,
                           HashMap<String, Object> res) {
        // Only user-info results are acted on; other actions are ignored.
        if (action == Platform.ACTION_USER_INFOR) {
            UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
            authLogin(platform.getName(), platform.getDb().getUserId(), res);
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
        if (action == Platform.ACTION_USER_INFOR) {
            // Only the user-info action posts MSG_AUTH_CANCEL.
            UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        if (action == Platform.ACTION_USER_INFOR) {
            UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
        }
        // The stack trace is printed for every action, not only user-info.
        t.printStackTrace();
    }

    /**
     * For every message the hidden login area is made visible before the toast. Returning false
     * lets other handling continue.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // 恢复显示登录区域
        findViewById(R.id.llayout_login_userlogin).setVisibility(View.VISIBLE);
        switch (msg.what) {
            case MSG_USERID_FOUND: {
                Toast.makeText(this, R.string.userid_found, Toast.LENGTH_SHORT).show();
            }
            break;

            case MSG_LOGIN: {
                String text = getString(R.string.logining, msg.obj);
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            }
            break;

            case MSG_AUTH_COMPLETE: {
                Toast.makeText(this, R.string.auth_complete, Toast.LENGTH_SHORT).show();
            }
            break;

            case MSG_AUTH_ERROR: {
                Toast.makeText(this, R.string.auth_error, Toast.LENGTH_SHORT).show();
            }
            break;

            case MSG_AUTH_CANCEL: {
                Toast.makeText(this, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
            }
            break;
        }
        return false;
    }

    /**
     * Dropdown adapter whose list is owned and filled by the account TextWatcher. Its filter
     * returns that list unchanged, so the dropdown shows exactly what the watcher built.
     */
    class AutoCompleteTextViewAdatper extends BaseAdapter implements
            Filterable {
        private Context mContext;
        List<String> mList;

        private MailFilter mFilter;

        public AutoCompleteTextViewAdatper(Context context) {
            mContext = context;
            mList = new ArrayList<String>();
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList == null ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is reused as is. A new TextView is styled only when none is given.
            if (convertView == null) {
                TextView tv = new TextView(mContext);
                tv.setTextColor(Color.BLACK);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                int paddingLeft = getResources().getDimensionPixelSize(
                        R.dimen.login_auto_textview_padding_left);
                tv.setPadding(paddingLeft, 0, 0, 0);

                int height = getResources()
                        .getDimensionPixelSize(R.dimen.login_auto_textview_height);
                tv.setHeight(height);

                // setTextSize with a plain number uses scaled pixels.
                tv.setTextSize(18);
                convertView = tv;
            }

            TextView txt = (TextView) convertView;
            txt.setText(mList.get(position));

            return txt;
        }

        @Override
        public Filter getFilter() {
            // Created once, on the first request, and reused afterwards.
            if (mFilter == null) {
                mFilter = new MailFilter();
            }

            return mFilter;
        }

        /**
         * 不做过滤，始终返回当前候选列表
         */
        private class MailFilter extends Filter {

            /**
             * Returns the adapter's own list object as the result, with no copying and no use of
             * the prefix.
             */
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                if (mList == null) {
                    mList = new ArrayList<String>();
                }

                results.values = mList;
                results.count = mList.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // A count of 0 invalidates the data set, which hides the dropdown; otherwise the
                // list is redrawn.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

}
