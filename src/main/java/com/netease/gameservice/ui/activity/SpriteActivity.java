/*
 * Hosts a chat page in a WebView and lets the user type or dictate text, which is passed to the
 * page's askSpirit JavaScript function. onCreate reads the url and name extras, then runs
 * initView, initListener and initData in that order. initData must follow initListener because the
 * recognizer and dialog are created with mInitListener, which would still be null otherwise.
 * Speech results are appended to the edit box, and the send button hands its text to the page. A
 * shared mError flag, set on a load error, decides when a page finishes whether the page or a
 * tap-to-retry failure view is shown.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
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

import org.json.JSONObject;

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
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.JsonParser;

public class SpriteActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout mBtnBack;
	private RelativeLayout mBottom;
	private ImageView mSpeechImageView;
	private TextView mTitleTextView;
	private WebView mWebView;
	private LoadingWidget mLoadingWidget;
	private Button mBtnSend;
	private EditText mContentEditText;
	 /**
     * 语音识别对象
     */
    private SpeechRecognizer mSpeechRecognizer;
    /**
     * 语音听写UI
     */
    private RecognizerDialog mRecognizerDialog;
    
    private InitListener mInitListener;
    private RecognizerListener mRecognizerListener;
    private RecognizerDialogListener mRecognizerDialogListener;
    
    /**
     * Holds the last startListening return code; any nonzero value is shown to the user as a
     * dictation failure.
     */
    private int mRecognizeReturnCode = 0;
    /**
     * Nothing in this class clears this flag, so presses on the mic always open the dictation
     * dialog rather than the bare recognizer.
     */
    boolean mIsShowDialog = true;
    /**
     * 传入进来的url
     */
    private String mUrlString;
    private AppDataHelper mAppDataHelper;
    
    /**
     * Set by onReceivedError, read in onPageFinished to pick the failure view, and cleared when
     * the user taps to retry.
     */
    private boolean mError=false;
    private String mGameName;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sprite_layout);
        mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
        // Keeps the soft keyboard closed when the screen opens, even though the layout contains an
        // edit box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //加载"讯飞"配置
        SpeechUtility.createUtility(this, "appid="+mAppDataHelper.getString("xunfei_app_id", ""));
        //获取传入进来的URL
		Intent intent = getIntent();
		if (intent != null) {
			// Extras are read before initView because initView uses mGameName for the title.
			try {
				mUrlString = intent.getStringExtra("url");
				mGameName = intent.getStringExtra("name");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        // initView must come first: initListener installs a touch listener on mSpeechImageView and
        // would fail on a null view.
        initView();        
        initListener();
        initData();
       
    }
	@Override
	protected void onResume() {
		try {
			// Runs on every resume; a failure is only logged so that super.onResume is still
			// reached.
			SpeechUtility.getUtility().checkServiceInstalled();
		} catch (Exception e) {
			e.printStackTrace();
		}
        super.onResume();
    }
	/*
	 * 销毁听写对象
	 */
    @Override
    protected void onDestroy() {
        // cancel stops any session in progress before destroy frees the recognizer; any exception
        // is logged so super.onDestroy always runs.
        try {
            mSpeechRecognizer.cancel();
            mSpeechRecognizer.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    	super.onDestroy();
    }
    public void initView(){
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
		// Without a name extra the title falls back to the fixed default.
		if(mGameName !=null){
			mTitleTextView.setText(mGameName);
		}else{
			mTitleTextView.setText("游戏精灵");
		}

	}
    
    @SuppressLint("SetJavaScriptEnabled")
	public void initData(){

    	//使用SpeechRecognizer对象，可根据回调消息自定义界面；
    	mSpeechRecognizer = SpeechRecognizer.createRecognizer(this, mInitListener);
	    //创建听写对话框
	    mRecognizerDialog = new RecognizerDialog(this, mInitListener);
	    //设置听写参数
	    Commons.setSpeechParams(this,mSpeechRecognizer);
        //设置支持js
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Lets page scripts open windows themselves, which pairs with the enabled JavaScript
        // above.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        // With no url extra nothing is loaded and the WebView stays blank.
        if (null != mUrlString) {
     	   mWebView.loadUrl(mUrlString);
		}
        mWebView.setWebViewClient(new WebViewClient(){
    		//拦截url，在当前WebView中重新加载
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Returning true after loading the link here keeps navigation inside this WebView
            	// instead of handing the link to another app.
            	view.loadUrl(url);
                return true;
            }
            
		    @Override
		    public void onReceivedError(WebView view, int errorCode,
		    		String description, String failingUrl) {
		    	super.onReceivedError(view, errorCode, description, failingUrl);
		    	// The flag only records the error; the switch to the failure view happens in
		    	// onPageFinished, which reads it.
		    	mError= true;
		    	mWebView.stopLoading();
		    }
            @Override
		    public void onPageFinished(WebView view, final String url) {
		    	super.onPageFinished(view, url);
		    	// For example, an offline load sets mError, so this branch hides the page and
		    	// shows the failure image and text; a normal load takes the else branch and hides
		    	// the loader.
		    	if (mError) {
			    	mWebView.setVisibility(View.GONE);
			    	mLoadingWidget.setVisibility(View.VISIBLE);
			    	mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
			    	mLoadingWidget.hideLoadingImage();
			    	mLoadingWidget.showStateImage();
			    	mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
			    	// Retry triggers on finger-down alone; returning false leaves the event
			    	// unconsumed.
			    	mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
					    	switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								mWebView.setVisibility(View.VISIBLE);
								mLoadingWidget.showLoadingImage();
								mLoadingWidget.hideStateImage();
								mLoadingWidget.setText(getResources().getString(R.string.loading_text));
								mError = false;
								// Reloads the URL that just finished with the error, and mError is
								// cleared first so the next finish shows the page.
								mWebView.loadUrl(url);
								break;
							default:
								break;
							}
							return false;
						}
					});
				}else{
					mWebView.setVisibility(View.VISIBLE);
			    	mLoadingWidget.setVisibility(View.GONE);
				}
		    }
        });
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
	}

    public void initListener(){
    	mInitListener= new InitListener() {
    		@Override
    		public void onInit(int code) {
    			// The mic view is enabled only when the speech engine reports success; any other
    			// code leaves its enabled state as it is.
    			if(code==ErrorCode.SUCCESS){
    				findViewById(R.id.speech_imageview).setEnabled(true);
    			}
    		}
    	};
    	mRecognizerListener = new RecognizerListener() {
			
			@Override
			public void onVolumeChanged(int arg0, byte[] arg1) {
				
			}
			
			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
                // Each result chunk is parsed and appended, and isLast is ignored, so a dictated
                // sentence arriving in several chunks builds up in the box.
                String text = JsonParser.parseIatResult(results.getResultString());
				
				mContentEditText.append(text);  
			}
			
			@Override
			public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
			}
			
			@Override
			public void onError(SpeechError error) {
			}
			
			@Override
			public void onEndOfSpeech() {
				showTips("结束说话");
			}
			
			@Override
			public void onBeginOfSpeech() {
				showTips("开始说话");
			}
		};
		
		mRecognizerDialogListener = new RecognizerDialogListener() {
			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
                String text = JsonParser.parseIatResult(results.getResultString());
    			mContentEditText.append(text); 
			}
			@Override
			public void onError(SpeechError error) {
	             // The engine's readable error text is shown as a short toast.
	             showTips(error.getPlainDescription(true));
			}
		};
	    
	    // Returning true consumes the press so ACTION_UP also arrives here; finger-down starts
	    // dictation and finger-up only restores the icon.
	    mSpeechImageView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            //开始语音识别
	            switch (event.getAction()) {
	            	case MotionEvent.ACTION_DOWN:
	            		mSpeechImageView.setBackgroundResource(R.drawable.voice_pressed);
	            		if(mIsShowDialog){
	            			//设置听写结果监听
	            			mRecognizerDialog.setListener(mRecognizerDialogListener);            			
	            			//显示听写对话框
	            			mRecognizerDialog.show();
	            			
	            		} else{
	            			//直接使用SpeechRecognizer对象，可根据回调消息自定义界面；
	            			mRecognizeReturnCode=mSpeechRecognizer.startListening(mRecognizerListener);
	            			// The bare recognizer path reports a nonzero start code, for example
	            			// 20001, as a toast that includes the code.
	            			if (mRecognizeReturnCode != 0) {
	            				showTips("听写失败,错误码："+ mRecognizeReturnCode);
	            			}
	            		}
	            		break;
					case MotionEvent.ACTION_UP:
						mSpeechImageView.setBackgroundResource(R.drawable.voice);
						break;
					default:
						break;
					}
	            return true;
            }
        });
	}
    private void showTips(final String str) {
        // Shared by the recognizer and dialog callbacks for short status messages.
        new GSToast(SpriteActivity.this, str, Toast.LENGTH_SHORT).show();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			// The title bar's back button behaves like the system back key.
			onBackPressed();
			break;
		case R.id.btn_send:
			sendMessage();
			break;

		default:
			break;
		}
		
	}
	
	/*
	 * 发送聊天消息
	 */
	private void sendMessage() {
		String contentString = mContentEditText.getText().toString();
		// Only non-empty text is sent; an empty box, for example one still holding "", shows the
		// warning toast instead.
		if(contentString.length()>0 ){
			// JSONObject.quote wraps the text in double quotes and escapes quotes and backslashes,
			// so he said "hi" arrives in the script as the literal "he said \"hi\"".
			try {
				// 内容作为JS字符串字面量转义后传入
				mWebView.loadUrl("javascript:askSpirit("+JSONObject.quote(contentString)+")");
			} catch (Exception e) {
				// On failure the method returns early, so the typed text and the keyboard are left
				// as they are.
				return;
			}
			//发送成功后，编辑框置空
			mContentEditText.setText(null);
			 // 发送成功后，关闭软键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // 2 is InputMethodManager.HIDE_NOT_ALWAYS, so a keyboard the user opened explicitly
            // may stay open.
            imm.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 2);
           
		}else{
			 // Warns that the message cannot be empty.
			 new GSToast(SpriteActivity.this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
		}
	}
}
