/*
 * Wraps an inflated WebView with JavaScript enabled and routes its navigation through
 * MyWebViewClient. That client turns special URLs (go-back, share, image taps, video links, links
 * off the original host) into listener calls or dialogs instead of plain navigation. Each page
 * start arms a 30-second Timer whose task posts MSG_PAGE_TIMEOUT to MyHandler, and showErrorPage
 * then marks the load failed and stops it. onPageFinished cancels the timer and reports success or
 * failure to the LoadingListener from the shared mLoadingFailed flag, which loadUrl clears along
 * with recording the origin host. MyWebChormeClient answers script dialogs without blocking and
 * forwards page titles.
 */
package com.netease.gameservice.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.netease.gameservice.R;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.activity.NewsViewerNoTitleBarActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.NetWorkHelper;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

public class GSWebView extends LinearLayout {

	private static final String TAG = "GSWebView";
	private WebView mWebView;
	private View mCustomView;
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	private Timer mTimer;
	/**
	 * Set by onReceivedError or the page timeout, cleared by every loadUrl call, and read in
	 * onPageFinished to choose the value passed to the LoadingListener.
	 */
	private boolean mLoadingFailed;
	private FrameLayout mBodyLayout;
	
	/**
	 * The image URL from the first tap, kept until a URL containing ImageList= arrives so both can
	 * be sent together.
	 */
	private String mImageUrl;
	
	private ImageClickListener mImageListener;
	private GoBackListener mGoBackListener;
	private LoadingListener mLoadingListener;
	private ForeignLinkListener mForeignLinkListener;
	private OnReceivedTitleListener mOnReceivedTitleListener;
	
	/**
	 * Host of the last URL that passed verification in loadUrl; while null the foreign-link check
	 * is skipped.
	 */
	private String mOriginHost;
	
	private final static int MSG_PAGE_TIMEOUT = 0x01;
	/**
	 * Milliseconds a page gets between onPageStarted and onPageFinished before the timeout handler
	 * stops it.
	 */
	private final static int mTimeOutValue = 30 * 1000; 
	private Context mContext;
	
	/**
	 * Set from an ori= value in onPageStarted; true only when that value is shu.
	 */
	private boolean mIsPortrait;

	/**
	 * Created in init on the constructing thread, so timeout messages posted from the Timer thread
	 * are handled on that thread.
	 */
	private MyHandler mHandler;

	public GSWebView(Context context) {
		super(context);
		init(context);
	}

	public GSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void setImageClickListener(ImageClickListener listener){
		this.mImageListener = listener;
	}
	
	public void setGoBackListener(GoBackListener listener){
		this.mGoBackListener = listener;
	}
	
	public void setLoadingListener(LoadingListener listener){
		this.mLoadingListener = listener;
	}
	
	public void setForeignLinkListener(ForeignLinkListener listener){
		this.mForeignLinkListener = listener;
	}
	
	public void setOnReceivedTitleListener(OnReceivedTitleListener listener){
		this.mOnReceivedTitleListener = listener;
	}
	 
	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context context) {
		mContext = context;
		LayoutInflater.from(getContext()).inflate(R.layout.widget_webview_layout, this);
		mWebView = (WebView) findViewById(R.id.gameservice_webview);
		mBodyLayout = (FrameLayout) findViewById(R.id.webview_body_layout);
		mCustomViewContainer = (FrameLayout) findViewById(R.id.flayou_gswebview_customViewContainer);
		mIsPortrait = false;
		mHandler = new MyHandler(GSWebView.this);
		mWebView.setWebChromeClient(new MyWebChormeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
	}

	/**
	 * Only a URL accepted by Commons.verifyURL updates mOriginHost, and if parsing it throws the
	 * previous host stays. A javascript: URL runs in the current page without touching the host,
	 * and anything else shows a small inline error page. In every branch mLoadingFailed is reset,
	 * so a failure from the previous page is not reported for this one.
	 */
	public void loadUrl(String url) {
		if (Commons.verifyURL(url)) {
			try {
				URL urlObj = new URL(url);
				mOriginHost = urlObj.getHost();
				LogHelper.d(TAG, mOriginHost);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			 LogHelper.i(TAG, url);
			mWebView.loadUrl(url);
		} else if(url.contains("javascript:")){
			mWebView.loadUrl(url);
		} else {
			String data = "<html><head><title>error</title></head><body>页面出错</body></html>";
			mWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		}
		mLoadingFailed = false;
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		mWebView.setBackgroundColor(color);
	}

	public WebView getWebView() {
		return mWebView;
	}
	
	class MyWebViewClient extends WebViewClient {
		/**
		 * Marks the load failed and stops the remaining resources, so onPageFinished reports
		 * false.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			LogHelper.d(TAG, "receive error");
			super.onReceivedError(view, errorCode, description, failingUrl);
			mLoadingFailed = true;
			// 停止全部资源的加载
			mWebView.stopLoading();
		}

		/**
		 * Cancels every SSL error, so a page with a certificate problem does not load and no
		 * dialog is offered.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();
		}

		/**
		 * Checks run in a fixed order and the first that returns decides. Go-back only notifies
		 * and falls through; share URLs and first image taps are always consumed; video links may
		 * be held for a dialog; off-host links go to the ForeignLinkListener. Otherwise the
		 * default lets the WebView load the URL.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			LogHelper.d(TAG, "should override url: " + url);
			
			if (url.contains("url://GoBack") && mGoBackListener != null) {
				mGoBackListener.onGoBackClick();
			}
			
			// The decoded URL is split on semicolons: field 0 is the marker and fields 1 to 4
			// become title, tips, image and link, e.g. marker;T;S;i.png;u gives title T. With
			// fewer than five fields nothing is shared, but the URL is still consumed.
			if (url.contains("url://yixin_share")) {
				// 分享
				try {
					String r = URLDecoder.decode(url, "UTF-8");
					String[] fields = r.split(";");
					if (fields.length >= 5) {
						NewsItem item = new NewsItem();
						item.title = fields[1];
						item.tips = fields[2];
						item.img = fields[3];
						item.url = fields[4];

						Commons.share(getContext(), item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} else {
				// Matching is by substring anywhere in the URL, so any link whose text contains
				// jpg, png or bmp takes this branch.
				if (url.contains("jpg") || url.contains("png")
						|| url.contains("jpeg") || url.contains("bmp")) {
					// A first tap stores the URL and runs the page's getAllImg() script. A later
					// image URL containing ImageList= is treated as the second step and sent as
					// stored;url, e.g. a.jpg;x?ImageList=….
					if (!url.contains("ImageList=")) {
						// 点击图片
						mImageUrl = url;
						try {
							String url1 = "javascript:getAllImg()";
							// Goes through this view's loadUrl, which also clears mLoadingFailed.
							loadUrl(url1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
					// With no ImageClickListener set, the ImageList= URL falls through to the
					// video and foreign-link checks.
					if (mImageListener != null) {
						String newImageUrlList = mImageUrl + ";" + url;
						mImageListener.onImageClick(newImageUrlList);
						return true;
					}
				}
				// The warning dialog appears only while the notice_cc_video preference is true
				// (default true) and the network check below passes; otherwise the link continues
				// to the foreign-link check.
				if (url.contains("http://video.example")) {
					final AppDataHelper appDataHelper = AppDataHelper.getInstance(GSWebView.this.getContext());
					if(appDataHelper.getBoolean("notice_cc_video", true)){
						if (NetWorkHelper.getNetworkType(GSWebView.this.getContext()) != 4) { //如果不是WIFI
							final DialogNormal dialog = new DialogNormal(GSWebView.this.getContext(), R.style.NoTitleDialog);
							dialog.setData("温馨提示", "视频流量消耗较大，建议WiFi下查看", "取消", "继续观看");
							dialog.setCheckVisibility(true);
							// Both buttons store the inverse of the checkbox, so ticking it turns
							// the notice off for later video links; only the right button goes on
							// to load the URL.
							dialog.mLeftButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									dialog.dismiss();
									if(dialog.getCheckState()){
										appDataHelper.putBoolean("notice_cc_video", false);
									}else{
										appDataHelper.putBoolean("notice_cc_video", true);
									}
								}
							});
							dialog.mRightButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									dialog.dismiss();
									if(dialog.getCheckState()){
										appDataHelper.putBoolean("notice_cc_video", false);
									}else{
										appDataHelper.putBoolean("notice_cc_video", true);
									}
									// Loads through loadUrl because this method already returned
									// true, which cancelled the original navigation.
									loadUrl(url);
								}
							});
							dialog.show();
							return true;
						}
					}
				}
				// 外链
				
				if (mForeignLinkListener != null) {
					// Substring check against the origin host: with origin m.example.com, a link
					// to example.com/p does not contain it and counts as foreign.
					if(mOriginHost!=null&&!url.contains(mOriginHost)){
						LogHelper.d(TAG, "外部链接：" + url);
						// The listener's answer becomes the override result, so returning false
						// lets the WebView open the link itself.
						return mForeignLinkListener.onLoadingForeignLink(url);
					}
				}
			}
			
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, final String url,
				Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogHelper.d(TAG, "page started:" + url);
			
			// Takes the text after the first '=', e.g. page?ori=shu sets portrait and
			// page?ori=heng clears it; URLs without ori= leave the flag unchanged.
			if (url.contains("ori=")) {
				String[] ori = url.split("=");
				if (ori[1] != null && ori[1].equals("shu")) {
					mIsPortrait = true;
				} else {
					mIsPortrait = false;
				}
			}
			
			// Each page start makes a new timer after cancelling the last one; the newest is
			// cancelled in onPageFinished.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			// The task runs on the Timer's own thread, so it only posts a message and the UI work
			// happens in MyHandler.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = MSG_PAGE_TIMEOUT;
					mHandler.sendMessage(msg);
				}
			}, mTimeOutValue);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LogHelper.d(TAG, "page finished:" + url);
			super.onPageFinished(view, url);

			// Cancelling here means a page that finishes within 30 seconds never reaches
			// showErrorPage.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}

			// Reports only when a listener is set; the success value is the negation of
			// mLoadingFailed.
			if (mLoadingFailed) {
				if (mLoadingListener != null) {
					mLoadingListener.onFinishedLoading(false);
				}
			} else {
				if (mLoadingListener != null) {
					mLoadingListener.onFinishedLoading(true);
				}
			}
			mBodyLayout.invalidate();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

	}

	class MyWebChormeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return super.onConsoleMessage(consoleMessage);
		}

		/**
		 * Shows the alert text as a short toast and confirms at once, so the script continues
		 * without a blocking dialog.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			GSToast toast = new GSToast(GSWebView.this.getContext(), message,
					Toast.LENGTH_SHORT);
			toast.show();
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// Returns true and cancels the result so the page's script is not left waiting.
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			// Cancelling makes the page's prompt() return without input; returning true suppresses
			// the default dialog.
			result.cancel();
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if (mOnReceivedTitleListener != null) {
				mOnReceivedTitleListener.onReceivedTitle(view, title);
			}
		}

	}

	public interface ImageClickListener {
		public void onImageClick(String url);
	}

	public interface GoBackListener {
		public void onGoBackClick();
	}
	
	public interface LoadingListener {
		public void onFinishedLoading(boolean isSuccess);
	}
	
	public interface ForeignLinkListener {
		public boolean onLoadingForeignLink(String url);
	}
	
	public interface OnReceivedTitleListener {
		public void onReceivedTitle(WebView view, String title);
	}
	
	/**
	 * Holds the view weakly, so a pending timeout message does not keep a discarded view
	 * reachable; if the view has been collected the message is ignored.
	 */
	static class MyHandler extends Handler {
		private WeakReference<GSWebView> mWeakRef;
		
		public MyHandler(GSWebView ref) {
			mWeakRef = new WeakReference<GSWebView>(ref);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PAGE_TIMEOUT:
				if(mWeakRef.get() != null){
					mWeakRef.get().showErrorPage();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Runs on the handler's thread when the timer fires. A page already at progress 100 is left
	 * alone; otherwise it is marked failed and stopped, so the next onPageFinished reports false.
	 */
	private void showErrorPage() {
		if (mWebView != null) {
			if (mWebView.getProgress() < 100) {
				mLoadingFailed = true;
				
				//如果超时，终止加载页面
				mWebView.stopLoading();
			}
		}

	}
	
	/**
	 * True while a full-screen custom view is attached; check it before calling exitFullScreen.
	 */
	public boolean inCustomView() {
		return (mCustomView != null);
	}

	/**
	 * Call only when inCustomView() is true and the context is a NewsViewerNoTitleBarActivity,
	 * since this casts the context and uses mCustomView and mCustomViewCallback without null
	 * checks. It restores portrait orientation and the bottom bar, shows the WebView again,
	 * detaches the custom view, notifies the callback, then clears mCustomView so inCustomView()
	 * turns false.
	 */
	public void exitFullScreen() {

		((NewsViewerNoTitleBarActivity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((NewsViewerNoTitleBarActivity)mContext).showBottom();
		// show main browser view
		mWebView.setVisibility(View.VISIBLE);

		// Remove the custom view from its container.
		mCustomViewContainer.setVisibility(View.GONE);
		mCustomView.setVisibility(View.GONE);
		mCustomViewContainer.removeView(mCustomView);
		mCustomViewCallback.onCustomViewHidden();

		mCustomView = null;
	}
}
