/*
 * Runs the account-and-password login screen: it offers mail-domain completions while the account
 * is typed, requires a security-code view before each attempt, and runs the request on a worker
 * thread. The payload is built as JSON, RSA-encrypted, Base64- and URL-encoded, and sent by HTTP
 * GET. The reply is decrypted with the same RC4 key that went out in the request, parsed as JSON,
 * and turned into one result code for LoginHandler on the main thread. LoginHandler stores the
 * session and finishes the activity, or reports the error. Third-party platform callbacks go
 * through UIHandler to handleMessage, which only shows toasts. mSecurityCode, mShowing and the
 * static mAppDataHelper are shared across these paths.
 */
package com.netease.gameservice.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.MD5Utils;
import com.netease.gameservice.util.NetWorkHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.RSAUtils;
import com.netease.gameservice.util.VerifyUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every button, as the Handler.Callback for UIHandler messages,
 * and as the listener for third-party platform actions.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, Handler.Callback, PlatformActionListener {

    private static final String TAG = "LoginActivity";
    private static final String PLATFORM = "android";
    /**
     * Fallback endpoint, used only when no "login_url" value is stored in mAppDataHelper.
     */
    private static final String LOGIN_URL = "http://xm.gameyw.netease.com/negs/i/login";


    private AutoCompleteTextView mAccountsAct;
    private EditText mPwdEt;
    private TextView mRegisterTv;
    private LinearLayout mBackBtn;
    private ImageButton mClearBtn;
    private Button mLoginBtn;
    private Button mForgotPwdBtn;

    private AutoCompleteTextViewAdatper mAutoAdapter;

    private Dialog mLoginDialog;
    private RelativeLayout mMainLayout;



    /**
     * Static so the static LoginHandler can write session data without going through its weak
     * reference; it is reassigned on every onCreate.
     */
    private static AppDataHelper mAppDataHelper;

    /**
     * These codes are posted through UIHandler and read by handleMessage.
     */
    private static final int MSG_USERID_FOUND      = 1;
    private static final int MSG_LOGIN             = 2;
    private static final int MSG_AUTH_CANCEL       = 3;
    private static final int MSG_AUTH_ERROR        = 4;
    private static final int MSG_AUTH_COMPLETE     = 5;

    /**
     * These codes go to LoginHandler; their values overlap the set above, but the two sets are
     * read by different handlers, so they never mix.
     */
    private static final int MSG_LOGIN_SUCC        = 0;
    private static final int MSG_LOGIN_ERROR       = 1;
    private static final int MSG_LOGIN_FAIL        = 2;
    private static final int MSG_LOGIN_CODE_ERROR  = 3;
    private static final int MSG_LOGIN_TIMEOUT     = 4;

    /**
     * Sent to the server as "logintype".
     */
    private static final int LOGIN_TYPE = 1;

    /**
     * Set by the security-code view's finish callback before LoginRunnable starts, then sent as
     * "captcha".
     */
    private String mSecurityCode;

    /**
     * True while the security-code view is attached to mMainLayout; back presses and
     * showVerifyView both read it.
     */
    private boolean mShowing;
    private SecurityCodeView mSecurityCodeView;

    final String[] mails = new String[]{ "@163.com", "@126.com", "@qq.com" };

    final String[] mails2 = new String[]{ "163.com", "126.com", "qq.com" };

    /**
     * Created in initData; carries results from the worker thread back to the main thread.
     */
    private LoginHandler mLoginHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_layout);
        // initData must come first, because initView attaches mAutoAdapter to the account field
        // and would otherwise pass null.
        initData();
        initView();
        setListener();

        LogHelper.i(TAG, "=============>onCreate");
    }

    /**
     * Only builds helpers and holds no view references, so it is safe to call before
     * setContentView's views are looked up.
     */
    private void initData() {
        mAppDataHelper = AppDataHelper.getInstance(this);
        mLoginHandler = new LoginHandler(this);
        mAutoAdapter = new AutoCompleteTextViewAdatper(this);
    }

    private void initView() {
        mMainLayout = (RelativeLayout)findViewById(R.id.llayout_login_main);
        ((TextView)findViewById(R.id.titlebar_title)).setText(R.string.login);
        mBackBtn = (LinearLayout)findViewById(R.id.titlebar_back_btn);
        mLoginBtn = (Button)findViewById(R.id.btn_login_login);
        mForgotPwdBtn = (Button)findViewById(R.id.btn_forgot_pwd);
        mRegisterTv = (TextView)findViewById(R.id.titlebar_right_text);
        mRegisterTv.setVisibility(View.VISIBLE);
        mAccountsAct = (AutoCompleteTextView)findViewById(R.id.et_login_account);
        mAccountsAct.setAdapter(mAutoAdapter);
        mPwdEt = (EditText)findViewById(R.id.et_login_pwd);
        mClearBtn = (ImageButton)findViewById(R.id.btn_login_clear);
    }

    private void setListener() {
        mLoginBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
        mForgotPwdBtn.setOnClickListener(this);
        mRegisterTv.setOnClickListener(this);

        mAccountsAct.addTextChangedListener(new TextWatcher(){

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the account field holds text.
                if (!mAccountsAct.getText().toString().isEmpty()) {
                    mClearBtn.setVisibility(View.VISIBLE);
                } else {
                    mClearBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Rebuilds the suggestion list after each edit, because the adapter's filter never
                // builds one itself.
                String input = s.toString();
                if (!input.contains("@"))
                {
                    // The list is cleared first so suggestions don't pile up; empty input leaves
                    // the list empty.
                    mAutoAdapter.mList.clear();
                    if (input.length() > 0)
                    {
                        for (int i = 0; i < mails.length; i++)
                        {
                            mAutoAdapter.mList.add(input + mails[i]);
                        }
                    }
                    // The adapter is notified before the dropdown is shown, so the popup draws the
                    // new list.
                    mAutoAdapter.notifyDataSetChanged();
                    mAccountsAct.showDropDown();
                }
                else
                {
                    // split drops trailing empty parts, so "tom@" gives one part and gets
                    // suggestions, while "tom@q" or "@q" give two parts and close the dropdown.
                    String[] splitStr = input.split("@");
                    if (splitStr.length == 1)
                    {
                        mAutoAdapter.mList.clear();
                        if (input.length() > 0)
                        {
                            for (int i = 0; i < mails2.length; i++)
                            {
                                mAutoAdapter.mList.add(input + mails2[i]);
                            }
                        }
                        mAutoAdapter.notifyDataSetChanged();
                        mAccountsAct.showDropDown();
                    }
                    else
                    {
                        mAccountsAct.dismissDropDown();
                    }
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back first closes the security-code view; only when it is hidden does the activity
        // handle back as usual.
        if (mShowing) {
            hideVerifyView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        case R.id.btn_login_clear:
            clearOnClick();
            break;
        case R.id.btn_login_login:
            loginOnClick();
            break;
        case R.id.btn_forgot_pwd:
            forgotPwd();
            break;
        case R.id.titlebar_right_text:
            registerOnClick();
            break;
        default:
            break;
        }
    }

    private void loginOnClick() {
        // The keyboard is hidden before any check so the dialog or verify view is not covered.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // A network type of 0 leads to the no-network dialog instead of a login attempt.
        if (NetWorkHelper.getNetworkType(getApplicationContext()) == 0)
        {
            showTips();
        }
        else
        {
            String name = mAccountsAct.getText().toString();
            String pwd = mPwdEt.getText().toString();
            if (name.isEmpty() || pwd.isEmpty()) {
                Commons.toast(LoginActivity.this,
                        getResources()
                        .getString(R.string.login_empty_hint),
                        Toast.LENGTH_SHORT);
            } else {
                // The request is not sent here; it starts only from the security-code view's
                // finish callback.
                showVerifyView();
            }
        }
    }

    /**
     * The left button closes the dialog and finishes the activity; the right button closes it and
     * opens the system settings screen.
     */
    private void showTips()
    {
        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
        dialog.setData("无网络连接", "当前网络不可用，是否去设置网络？","取消", "确定");
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                finish();
            }
        });
        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            }
        });
        dialog.show();
    }

    /**
     * Runs on the worker thread and blocks on the HTTP call. The account and password are read
     * from the input fields; null means the URL, encoding or request failed.
     */
    private String loginServer(String account, int loginType, String platform, String rc4Key) {

        String url = mAppDataHelper.getString("login_url", LOGIN_URL);
        String eqid = Commons.getUDID(this);
        String public_key = getString(R.string.public_key);

        String result = null;
        // A URL that fails Commons.verifyURL ends the attempt with null, which LoginRunnable
        // reports as MSG_LOGIN_FAIL.
        if (!Commons.verifyURL(url)) return null;
        Map<String, Object> loginMap = new HashMap<String, Object>();
        loginMap.put("account", mAccountsAct.getText().toString());
        // Only the MD5 digest of the password goes into the payload.
        loginMap.put("pwd", MD5Utils.generateMD5(mPwdEt
                    .getText().toString()));
        loginMap.put("logintype", loginType);
        loginMap.put("platform", platform);
        loginMap.put("eqid", eqid);
        // The same rc4Key string is used later in LoginRunnable to decrypt the reply.
        loginMap.put("rc4key", rc4Key);
        loginMap.put("captcha", mSecurityCode);

        String data = Commons.getJsonStr(loginMap);
        if (data == null) return null;
        // The whole JSON payload is encrypted with the RSA public key from resources, then
        // Base64-encoded into text.
        byte[] encryptResult = RSAUtils.encryptByPublicKey(data.getBytes(), public_key);
        data = Base64Utils.encode(encryptResult);

        if (data == null || data.isEmpty()) return null;

        // The Base64 text can hold '+', '/' and '=', so it is URL-encoded before it goes into the
        // query string.
        data = Commons.getURLCode(data, "UTF-8");
        // The stored "sid" is appended, or an empty value when none is stored.
        url = new StringBuilder().append(url).append("?data=").append(data).append("&sid=").append(mAppDataHelper.getString("sid", "")).toString();

        StringBuilder sb = new StringBuilder();
        sb.append(url);
        result = HttpHelper.doHttpGet(sb.toString());

        return result;
    }

    /**
     * When the platform already holds a valid session with a user id, the SDK call is skipped and
     * authLogin runs at once. Otherwise this registers for callbacks, turns on SSO, requests the
     * user's details, and hides the login area until handleMessage shows it again.
     */
    private void authorize(Platform plat) {
        if (plat == null) return;
        if(plat.isValid()) {
            String userId = plat.getDb().getUserId();
            String userName = plat.getDb().getUserName();
            LogHelper.i(TAG, "third platform login userName" + userName);
            if(userId != null) {
                // UIHandler delivers this to handleMessage, because this activity is passed as the
                // callback.
                UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
                authLogin(plat.getName(), userId, null);
                return;
            }
        }
        plat.setPlatformActionListener(this);
        plat.SSOSetting(true);
        plat.showUser(null);

        findViewById(R.id.llayout_login_userlogin).setVisibility(View.INVISIBLE);
    }

    /**
     * Only posts MSG_LOGIN with the platform name in msg.obj, which handleMessage formats into a
     * toast.
     */
    private void authLogin(String plat, String userId, HashMap<String, Object> userInfo) {
        Message msg = new Message();
        msg.what = MSG_LOGIN;
        msg.obj = plat;
        UIHandler.sendMessage(msg, this);
    }


    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        // Only action 8 is handled; other actions are ignored, in this callback and in onCancel
        // and onError.
        if (action == 8) {
            UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);

            authLogin(platform.getName(), platform.getDb().getUserId(), res);
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
        if (action == 8) {
            UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        if (action == 8) {
            UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
        }
        // The stack trace is printed for every action, not only for action 8.
        t.printStackTrace();
    }

    /**
     * Every UIHandler message first makes the login area visible again, since authorize hides it
     * while the SDK call runs.
     */
    @Override
    public boolean handleMessage(Message msg) {

        findViewById(R.id.llayout_login_userlogin).setVisibility(View.VISIBLE);
        String text = "";
        switch (msg.what) {
        case MSG_USERID_FOUND: {
            Toast.makeText(this, R.string.userid_found, Toast.LENGTH_SHORT).show();
        }
        break;
        case MSG_LOGIN: {
            // msg.obj is the platform name from authLogin, put into the "logining" string.
            text = getString(R.string.logining, msg.obj);
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
        break;
        case MSG_AUTH_CANCEL: {
            Toast.makeText(this, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
        }
        break;
        case MSG_AUTH_ERROR: {
            Toast.makeText(this, R.string.auth_error, Toast.LENGTH_SHORT).show();
        }
        break;
        case MSG_AUTH_COMPLETE: {
            Toast.makeText(this, R.string.auth_complete, Toast.LENGTH_SHORT).show();
        }
        break;
        }
        // Returning false lets the Handler's own handleMessage run as well, as Handler.Callback
        // specifies.
        return false;
    }

    private void registerOnClick() {
        Intent intent = Commons.getIntent(this, RegisterActivity.class);
        startActivity(intent);
    }


    /**
     * Also hides the clear button, matching the empty-field rule in the TextWatcher.
     */
    private void clearOnClick() {
        mAccountsAct.setText("");
        mPwdEt.setText("");
        mClearBtn.setVisibility(View.GONE);
    }

    /**
     * Runs on the thread started from the security-code callback. Each early exit sets
     * MSG_LOGIN_FAIL and sends it before returning, so a normal run sends exactly one message.
     */
    class LoginRunnable implements Runnable {

        @Override
        public void run() {



            // obtainMessage already targets mLoginHandler, so sendMessage needs no further setup.
            Message msg = mLoginHandler.obtainMessage();

            String account = mAccountsAct.getText().toString();
            // The key goes out with the request and is then used to decrypt the reply.
            String rc4Key = Commons.getRC4Key(getApplicationContext());
            String loginResultStr = loginServer(account, LOGIN_TYPE, PLATFORM, rc4Key);


            if (loginResultStr == null || loginResultStr.isEmpty()) {
                msg.what = MSG_LOGIN_FAIL;
                mLoginHandler.sendMessage(msg);
                return;
            }

            // The reply is Base64 text over RC4 ciphertext; it is decoded first, then decrypted
            // with rc4Key.
            byte[] rawData = Base64Utils.decode(loginResultStr);
            byte[] byte_c =null;
            try {
                byte_c = RC4Utils.decryptData(rawData, rc4Key);
            } catch (Exception e1) {
                msg.what = MSG_LOGIN_FAIL;
                mLoginHandler.sendMessage(msg);
                return;
            }

            try {
                loginResultStr = new String(byte_c, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                msg.what = MSG_LOGIN_FAIL;
                mLoginHandler.sendMessage(msg);
                return;
            }

            boolean logined = false;
            String token = "";
            String ssid = "";
            String avatarUrl = "";
            String nickname = "";
            String retMsg = "";

            try {
                JSONObject json = new JSONObject(loginResultStr);
                // "logined" and "msg" are required, as are "token", "sid" and "avatar" when logged
                // in; a missing one throws and ends as MSG_LOGIN_FAIL. Only "nickname" is
                // optional, and it becomes "" when absent.
                logined = json.getBoolean("logined");
                if (logined) {
                    token = json.getString("token");
                    ssid = json.getString("sid");
                    avatarUrl = json.getString("avatar");
                    nickname = json.optString("nickname");
                }
                retMsg = json.getString("msg");

            } catch (JSONException e) {
                msg.what = MSG_LOGIN_FAIL;
                mLoginHandler.sendMessage(msg);
                return;
            }

            Bundle bundle = new Bundle();
            if (logined) {
                msg.what = MSG_LOGIN_SUCC;
                bundle.putString("token", token);
                bundle.putString("sid", ssid);
                bundle.putString("account", account);
                bundle.putString("avatar", avatarUrl);
                bundle.putString("nickname", nickname);
                msg.setData(bundle);
                mLoginHandler.sendMessage(msg);
            } else {
                // Only an exact match on the security-code error text gives MSG_LOGIN_CODE_ERROR;
                // any message containing "timeout" gives MSG_LOGIN_TIMEOUT, and anything else
                // gives MSG_LOGIN_ERROR.
                if (retMsg.equals("验证码错误")) {
                    msg.what = MSG_LOGIN_CODE_ERROR;
                } else if (retMsg.contains("timeout")) {
                    msg.what = MSG_LOGIN_TIMEOUT;
                } else {
                    msg.what = MSG_LOGIN_ERROR;
                }
                mLoginHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Static and holding only a weak reference, so messages still queued do not keep a finished
     * activity alive.
     */
    static class LoginHandler extends Handler {

        WeakReference<LoginActivity> mReference;

        public LoginHandler(LoginActivity loginActivity) {
            mReference = new WeakReference<LoginActivity>(loginActivity);
        }

        @Override
        public void handleMessage(Message msg) {

            try
            {
                // Closes the loading dialog; a failure here, such as a null dialog after its
                // creation failed, is logged and the result is still handled.
                mReference.get().mLoginDialog.cancel();
            } catch (Exception e)
            {
                LogHelper.i(TAG, "fail to cancel dialog");
            }

            switch (msg.what) {
                case MSG_LOGIN_SUCC: {
                    Commons.toast(mReference.get(),
                            mReference.get().getResources().getString(
                                    R.string.login_succeed), Toast.LENGTH_SHORT);
                    Bundle bundle = msg.getData();
                    // Stores the login flag, then token, sid and account together, then the avatar
                    // and nickname under their own keys.
                    mAppDataHelper.putBoolean("isLogin", true);
                    mAppDataHelper.put(bundle.getString("token"), bundle.getString("sid"),
                            bundle.getString("account"));
                    mAppDataHelper.putString("avatar_url", bundle.getString("avatar")); // 记录用户头像 url
                    mAppDataHelper.putString("nickname", bundle.getString("nickname")); // 记录用户登录名
                    Intent intent = mReference.get().getIntent();
                    // A "from" extra of 1 to 4 is echoed back as the result code, so from=3 gives
                    // setResult(3); any other value leaves the result unset before finishing.
                    int from = intent.getIntExtra("from", 0);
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
                }
                case MSG_LOGIN_ERROR: {
                    Commons.toast(mReference.get(),
                            mReference.get().getResources().getString(R.string.login_error),
                            Toast.LENGTH_SHORT);
                    mReference.get().hideVerifyView();
                    break;
                }
                case MSG_LOGIN_FAIL: {
                    Commons.toast(mReference.get(),
                            mReference.get().getResources().getString(R.string.login_failed),
                            Toast.LENGTH_SHORT);
                    mReference.get().hideVerifyView();
                    break;
                }
                case MSG_LOGIN_CODE_ERROR: {
                    Commons.toast(mReference.get(), "验证码错误", Toast.LENGTH_SHORT);
                    // The security-code view stays open and only its inputs are cleared, so the
                    // user can retry without going through showVerifyView again.
                    mReference.get().mSecurityCodeView.clearCodeIvs();
                    break;
                }
                case MSG_LOGIN_TIMEOUT: {
                    Commons.toast(mReference.get(), "访问超时", Toast.LENGTH_SHORT);
                    mReference.get().hideVerifyView();
                    break;
                }
                default: {
                    Commons.toast(mReference.get(), mReference.get().getResources()
                            .getString(R.string.login_network_error), Toast.LENGTH_SHORT);
                    mReference.get().hideVerifyView();
                    break;
                }
            }

            // bind gameservice and pomelo.
            try
            {
                // The bind task runs after every result, failures included, and any exception from
                // it is only printed.
                Commons.BindPomeloTask bindPomeloTask = new Commons.BindPomeloTask();
                bindPomeloTask.execute(mReference.get().getApplicationContext());
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call builds a new security-code view. Its finish callback either just hides it, or
     * stores the code, shows a loading dialog and starts LoginRunnable.
     */
    private void showVerifyView()
    {
        mSecurityCodeView = VerifyUtils.getVerifyView(this);
        mSecurityCodeView.setFinish(new SecurityCodeView.IFinish() {
            @Override
            public void onFinish(String result, boolean justHide) {
                // Stored before the thread starts, so loginServer sends this code.
                mSecurityCode = result;
                if (justHide)
                {
                    hideVerifyView();
                } else
                {
                    try
                    {
                        // If the dialog can't be created, the failure is logged and the login
                        // thread still starts.
                        mLoginDialog = DialogWithProgressbar.createLoadingDialog(LoginActivity.this, getResources()
                                .getString(R.string.login_logining));
                        mLoginDialog.show();
                    } catch (Exception e)
                    {
                        LogHelper.i(TAG,"fail to show dialog");
                    }
                    Thread login_thread = new Thread(new LoginRunnable());
                    login_thread.start();
                }
            }
        });

        mMainLayout.addView(mSecurityCodeView);
        // VerifyUtils receives the old mShowing value, and only then is the flag set to true.
        VerifyUtils.showVerifyView(mSecurityCodeView, mShowing, this);
        mShowing = true;
    }

    /**
     * Detaches the current view and clears mShowing, so the next back press goes to the activity.
     */
    private void hideVerifyView()
    {
        VerifyUtils.hideVerifyView(mSecurityCodeView, this);
        mMainLayout.removeView(mSecurityCodeView);
        mShowing = false;
    }

    /**
     * mList is filled by the account TextWatcher, not by filtering, so every entry it holds is
     * shown as typed.
     */
    class AutoCompleteTextViewAdatper extends BaseAdapter implements Filterable
    {
        private Context mContext;
        List<String>    mList;
        private MailFilter mFilter;

        public AutoCompleteTextViewAdatper(Context context)
        {
            this.mContext = context;
            mList = new ArrayList<String>();
        }

        @Override
        public int getCount()
        {
            // A null list counts as zero rows, so the dropdown shows nothing.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mList == null ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused; only new rows get their styling from resources.
            if (convertView == null)
            {
                TextView tv = new TextView(mContext);
                tv.setTextColor(getResources().getColor(R.color.forum_text_color));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(getResources().getDimensionPixelSize(R.dimen.login_auto_textview_padding_left), 0, 0, 0);
                tv.setHeight(getResources().getDimensionPixelSize(R.dimen.login_auto_textview_height));
                tv.setTextSize(15);
                tv.setBackgroundResource(R.drawable.column_background_selector);
                convertView = tv;
            }
            TextView txt = (TextView)convertView;

            String account = mList.get(position);
            txt.setText(account);

            return txt;
        }

        @Override
        public Filter getFilter()
        {
            // Built lazily, and one instance is reused for every filtering pass.
            if (mFilter == null)
            {
                mFilter = new MailFilter();
            }
            return mFilter;
        }

        private class MailFilter extends Filter
        {
            /**
             * The prefix is ignored; the whole current list is returned, and it is replaced with
             * an empty one if null.
             */
            @Override
            protected FilterResults performFiltering(CharSequence prefix)
            {
                FilterResults results = new FilterResults();
                if (mList == null)
                {
                    mList = new ArrayList<String>();
                }
                results.values = mList;
                results.count = mList.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // With no results the data is invalidated, which empties the dropdown instead of
                // just redrawing it.
                if (results.count > 0)
                {
                    AutoCompleteTextViewAdatper.this.notifyDataSetChanged();
                } else
                {
                    AutoCompleteTextViewAdatper.this.notifyDataSetInvalidated();
                }

            }

        }

    }

    /**
     * Opens the same screen as registration, with "type" set to 1.
     */
    private void forgotPwd() {
        Intent intent = Commons.getIntent(this, RegisterActivity.class);
        intent.putExtra("type", 1);
        startActivity(intent);
    }
}
