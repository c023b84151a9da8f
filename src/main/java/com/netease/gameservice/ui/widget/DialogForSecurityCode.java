/*
 * Shows a security code image in a WebView beside an input box. The constructor first writes the
 * stored forum login cookies for the URL into the WebView cookie store, then loads the URL 500 ms
 * later. Touching the image reloads it. The caller's confirm listener then reads the typed code
 * with getUserInput and the cookie containing "_seccode" for the same URL with getCookies.
 */
package com.netease.gameservice.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.netease.gameservice.R;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;

/**
 * 安全码输入窗口
 *
 */
public class DialogForSecurityCode extends Dialog {
	private WebView mCodeWebView; // 安全码图片
	private EditText mCodeEditText; // 安全码输入框
	private RelativeLayout mConfirmLayout; // 确认按钮
	private RelativeLayout mCancelLayout; // 取消按钮
	/**
	 * The same URL is used to set the cookies, to load the image and to look up cookies in
	 * getCookies.
	 */
	private String mUrl;
	
	/**
	 * 安全码输入窗口，注意，这个窗口创建后随即请求服务器安全码图片
	 * @param context 上下文
	 * @param url forum 安全码接口URL
	 */
	public DialogForSecurityCode(Context context, String url) {
		super(context, R.style.NoTitleDialog);
		setContentView(R.layout.dialog_for_security_code);
		mUrl = url;
		mCodeEditText = (EditText) findViewById(R.id.content_edittext);
		mCodeWebView = (WebView) findViewById(R.id.code_imageview);
		mConfirmLayout = (RelativeLayout) findViewById(R.id.rlayout_confirm);
		mCancelLayout = (RelativeLayout) findViewById(R.id.rlayout_cancel);
		mCancelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogForSecurityCode.this.dismiss();
			}
		});
		mCodeWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch event, so each event of a tap, such as down
				// and up, triggers its own reload.
				mCodeWebView.reload();
				return true;
			}
		});
		setCookies(context, mUrl);
		// On API 21 and above the cookies are set in an asynchronous callback. The load is posted
		// 500 ms later on a Handler bound to the constructing thread's looper, with no wait on
		// that callback itself.
		new Handler().postDelayed(new Runnable() {
		    public void run() {
		    	mCodeWebView.loadUrl(mUrl);
		    }
		}, 500);
	}
	
	/**
	 * 获取用户输入
	 * 
	 * @return 返回EditText中的内容
	 */
	public String getUserInput() {
		return mCodeEditText.getText().toString();
	}
	
	
	public String getCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookieString = cookieManager.getCookie(mUrl);
		if (cookieString == null) {
			return null;
		}
		// Example: "a=1; x_seccode=9" splits into "a=1" and " x_seccode=9". The second part
		// matches and is returned with its spaces removed, as "x_seccode=9". The method returns
		// null if there are no cookies or none match.
		String[] cookies = cookieString.split(";");
		for(int i = 0; i< cookies.length; ++i) {
			if (cookies[i].contains("_seccode")) {
				cookies[i] = cookies[i].replace(" ", "");
				return cookies[i];
			}
		}
		return null;
	}
	
	private void setCookies(Context context, String url) {
		// Cookie names are built from a stored prefix, as prefix + "saltkey=" and prefix +
		// "auth=".
		String cookiePre = AppDataHelper.getInstance(context).getString("forum_cookiepre", null);
		String cookieKey = cookiePre + "saltkey=";
		String authKey = cookiePre + "auth=";
		String cookieAndIp = AppDataHelper.getInstance(context).getString("forum_cookie_auth_ip","");
		String[] values = cookieAndIp.split(";");
		String oldCookie = "";
		String oldAuth = "";
		// Only a stored value with exactly three ';'-separated parts fills in the two cookies. The
		// first part gives the salt key, the second the auth value, and the third is not read
		// here.
		if (values.length == 3) {
			oldCookie = cookieKey + Commons.getURLCode(values[0]);
			oldAuth = authKey + Commons.getURLCode(values[1]);
		}
		
		
		// CookieSyncManager must be created before its getInstance().sync() is called on the
		// pre-21 path below.
		CookieSyncManager.createInstance(context.getApplicationContext());								
	    CookieManager cookieManager = CookieManager.getInstance();  
	    cookieManager.setAcceptCookie(true);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        final String cookieUrl = url;
	        final String cookie = oldCookie;
	        final String auth = oldAuth;
	        // removeAllCookies clears every cookie in the WebView store, not only those for this
	        // URL. The two cookies are set in its callback, after removal completes, and flush
	        // persists them.
	        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
	            @Override
	            public void onReceiveValue(Boolean value) {
	                CookieManager manager = CookieManager.getInstance();
	                manager.setCookie(cookieUrl, cookie);
	                manager.setCookie(cookieUrl, auth);
	                manager.flush();
	            }
	        });
	        // Returns early so the synchronous pre-21 path below does not run as well.
	        return;
	    }
	    // Before API 21, removal and setting run synchronously, and sync() pushes the store to
	    // persistent storage.
	    cookieManager.removeAllCookie();
		cookieManager.setCookie(url, oldCookie);
		cookieManager.setCookie(url, oldAuth);
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * 确认按钮监听
	 * 
	 * @param onClickListener 确认按钮监听
	 */
	public void setOnConfirmClickListener(View.OnClickListener onClickListener) {
		mConfirmLayout.setOnClickListener(onClickListener);
	}
}
