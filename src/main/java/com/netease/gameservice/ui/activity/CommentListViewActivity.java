/*
 * Shows the comments on one news item, whose id comes from the launching intent. It pages them in
 * over HTTP and lets the user post a new one, either typed or dictated through the speech
 * recognizer dialog. onStart calls loadComment, which shows the loading widget and runs
 * RefreshCommentTask; that task fetches the first page with getComments on a worker thread, then
 * swaps the widget for the list or for a no-data or failure state. Pulling down reruns that fetch,
 * and pulling up runs LoadCommentTask, which passes the smallest loaded id to loadMoreComment and
 * appends the result. All tasks share mCommentList, which reaches the screen only when it is
 * copied into the adapter by setListData.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.CommentItem;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.FileUtils;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*评论列表界面*/
public class CommentListViewActivity extends BaseActivity implements OnClickListener,
		OnRefreshListener2<ListView> {
	/**
	 * Log tag for the request URLs and responses printed by the network methods.
	 */
	private static final String TAG = "CommentListViewActivity";
	/**
	 * Intent extra holding the news id; if the extra is absent, onCreate uses id 0.
	 */
	public static final String KEY_OF_NEWS_ID = "news_id";
	
	/**
	 * Page size, passed as the third format argument of comment_list_url by both the first-page
	 * fetch and load-more.
	 */
	private static final int DEFAULT_COM_NUM = 20;
	
	private PullToRefreshListView mListView;
	private RelativeLayout mBottomLayout;
	private LoadingWidget mLoadingView;
	/**
	 * Keeps its own copy of the rows, so changes to mCommentList appear only after setListData is
	 * called.
	 */
	private CommentListViewAdapter mAdapter;
	/**
	 * Master list, filled on worker threads by getComments and loadMoreComment and read on the UI
	 * thread in the tasks' onPostExecute.
	 */
	private List<CommentItem> mCommentList;
	
	/**
	 * Comment being sent: onSend builds it, submitComment reads it on a worker thread, and
	 * SubmitCommentTask then either inserts it or puts its text back into the edit box.
	 */
	private CommentItem mCommentItem;
	private EditText mContentEt;
	private Button mSendBtn;
	//语音输入按键
	private ImageView mVoiceIv;
	//语音服务接口
	private SpeechRecognizer mSpeechRecognizer;
	//语音服务接口组件
	private RecognizerDialog mRecognizerDialog;
	//语音监听器
	private RecognizerListener mRecognizerListener;
	//对话框语音监听器
	private RecognizerDialogListener mRecognizerDialogListener;
	//初始化
	private InitListener mInitListener;
	
	private ImageLoader mImageLoader;
	private int mAvatarSize;
	
	/**
	 * Cleared whenever a parsed item has an id below mMinId; loadMoreComment reports failure when
	 * it stays true, meaning the page brought nothing older.
	 */
	private boolean mIsMinId;
	/**
	 * Set only by loadComment, so RefreshCommentTask changes the loading widget for the initial
	 * load or a retry but not for a pull-down.
	 */
	private boolean mIsFirst;
	/**
	 * Largest and smallest ids from the first page; mMinId then serves as the cursor for each
	 * load-more request.
	 */
	private int mMaxId;
	private int mMinId;
	private int mNewsId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_layout);
		
		// Placeholder until getComments resets the range from a real page.
		mMaxId = Integer.MAX_VALUE;
		
		Intent intent = getIntent();
		mNewsId = intent.getIntExtra(KEY_OF_NEWS_ID, 0);
		
		mCommentItem = new CommentItem();
		
		// Keeps the keyboard hidden when the screen opens, even though the input bar holds an
		// EditText.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//初始化语音服务接口
		SpeechUtility.createUtility(CommentListViewActivity.this, "appid" 
				+ "=" + AppDataHelper.getInstance(this).getString("xunfei_app_id", ""));
		// Order matters: initPullToRefresh uses mListView and initVoice uses mVoiceIv, both
		// assigned in initView; the speech utility must exist before initVoice creates the
		// recognizer.
		initView();
		initPullToRefresh();
		initVoice();
	}
	
	private void initView() {
		TextView titleTv = (TextView)findViewById(R.id.titlebar_title);
		titleTv.setText(getString(R.string.comment));
		LinearLayout backBtn = (LinearLayout)findViewById(R.id.titlebar_back_btn);
		backBtn.setOnClickListener(this);
		
		mSendBtn = (Button)findViewById(R.id.btn_comment_send);
		mSendBtn.setOnClickListener(this);
		mVoiceIv = (ImageView)findViewById(R.id.iv_comment_voice);
		mContentEt= (EditText)findViewById(R.id.et_comment_text);
		
		mImageLoader = new ImageLoader(((GameServiceApplication) getApplication()).getVolleyRequestQueue(),
				((GameServiceApplication) getApplication()).getImageCache());
		// Avatar edge in pixels, used in getView to request a scaled square image.
		mAvatarSize = getResources().getDimensionPixelSize(R.dimen.game_icon_image_size);
		mBottomLayout = (RelativeLayout)findViewById(R.id.rlayout_comment_bottom);
		mLoadingView = (LoadingWidget)findViewById(R.id.comment_loading_view);
		
		mAdapter = new CommentListViewAdapter();
		
		mListView = (PullToRefreshListView)findViewById(R.id.lv_comment_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(this);
		mListView.getRefreshableView().setDivider(new ColorDrawable(getResources().
				getColor(R.color.news_item_divider_color)));
		// One-pixel divider between rows.
		mListView.getRefreshableView().setDividerHeight(1);
		
		mCommentList = new ArrayList<CommentItem>();
	}
	
	private void initPullToRefresh() {
		// BOTH turns on the header (pull down, onPullDownToRefresh) and the footer (pull up,
		// onPullUpToRefresh); getLoadingLayoutProxy(true,false) labels the header and (false,true)
		// the footer.
		mListView.setMode(Mode.BOTH);
		mListView.setOnRefreshListener(this);
		mListView.getLoadingLayoutProxy(true, false).
		setRefreshingLabel(getResources().getString(R.string.refreshing));
		mListView.getLoadingLayoutProxy(true, false).
		setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).
		setReleaseLabel(getResources().getString(R.string.release_to_refresh));
		mListView.getLoadingLayoutProxy(false, true).
		setRefreshingLabel(getResources().getString(R.string.loading));
		mListView.getLoadingLayoutProxy(false, true).
		setPullLabel(getResources().getString(R.string.pull_to_load));
		mListView.getLoadingLayoutProxy(false, true).
		setReleaseLabel(getResources().getString(R.string.release_to_load));
		
		// Touching the list hides the soft keyboard.
		mListView.getRefreshableView().setOnTouchListener(new HideInputTouchListener());
	}
	
	@Override
	protected void onStart() {
		SpeechUtility.getUtility().checkServiceInstalled();
		// Runs on every onStart, so returning to this screen reloads the first page and replaces
		// the list.
		loadComment();
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		//退出时，取消语音，释放资源
		mSpeechRecognizer.cancel();
		mSpeechRecognizer.destroy();
		super.onDestroy();
	}

	private void loadComment() {
		// Marks this as a full load, so the result replaces the loading widget.
		mIsFirst = true;
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.showLoadingImage();
		mLoadingView.hideStateImage();
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		// List and input bar stay invisible until RefreshCommentTask reports a result.
		mListView.setVisibility(View.INVISIBLE);
		mBottomLayout.setVisibility(View.INVISIBLE);
		new RefreshCommentTask().execute();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_comment_send:
			onSend();
			break;
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		}
	}
	
	/**
	 * Empty text only shows a hint; otherwise the box is cleared, the keyboard hidden and a fresh
	 * CommentItem built, so an item already in the list is never changed.
	 */
	private void onSend() {
		String content = mContentEt.getText().toString();
		if (content.length() > 0) {
			mContentEt.setText(null);
			InputMethodManager imm = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mContentEt.getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
			mCommentItem = new CommentItem();
			mCommentItem.content = content;
			// Logged-in users send their avatar and nickname; the nickname falls back to the
			// account when it is missing or is the literal text "null".
			if (AppDataHelper.getInstance(this).getBoolean
					("isLogin", false)) {
				mCommentItem.avatarUrl = AppDataHelper.getInstance(this).
						getString("avatar_url", null);
				mCommentItem.nickname = AppDataHelper.getInstance(this).
						getString("nickname", null);
				if (mCommentItem.nickname == null || mCommentItem.nickname.equals("null")) {
					mCommentItem.nickname = AppDataHelper.getInstance(this).
							getString("account", null);
				}
			} else {
				// Anonymous posts carry null name and avatar; getView later shows the placeholder
				// name and default avatar.
				mCommentItem.avatarUrl = null;
				mCommentItem.nickname = null;
			}
			new SubmitCommentTask().execute();
		} else {
			Commons.toast(this, getString(R.string.comment_null_hint), Toast.LENGTH_SHORT);
		}
	}
	
	class SubmitCommentTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				mLoadingView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				// Pending marker that convertTime returns unchanged instead of parsing as a date.
				mCommentItem.time = "待审核";
				// Inserted only locally at the top; the next full refresh replaces the list with
				// what the server returns.
				mCommentList.add(0, mCommentItem);
				mAdapter.setListData(mCommentList);
			} else {
				// Puts the text back so the user can retry without retyping it.
				mContentEt.setText(mCommentItem.content);
				toast("发送失败");
			}
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return submitComment();
		}
		
	}
	
	private void initVoice() {
		//初始化方法
		mInitListener = new InitListener() {

			@Override
			public void onInit(int code) {
				// The speech button is enabled only after the engine reports successful
				// initialization.
				if (code == ErrorCode.SUCCESS) {	
					findViewById(R.id.speech_imageview).setEnabled(true);
				}
			}
		};
		//初始化回调
		mSpeechRecognizer = SpeechRecognizer.createRecognizer(this, mInitListener);
		//初始化配置组件
		mRecognizerDialog = new RecognizerDialog(this, mInitListener);
		
		//语音监听器
		mRecognizerListener = new RecognizerListener() {

			@Override
			public void onBeginOfSpeech() {
				toast("开始说话");
			}

			@Override
			public void onError(SpeechError error) {
				
			}

			@Override
			public void onEndOfSpeech() {
				toast("结束说话");
			}

			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
				// Each partial result is parsed from the engine's JSON, appended to the box, and
				// the cursor moved to the end; results can arrive in several calls, with isLast
				// set on the final one.
				String text = JsonParser.parseIatResult(results.getResultString());
				mContentEt.append(text);
				mContentEt.setSelection(mContentEt.length());
			}

			@Override
			public void onVolumeChanged(int volume, byte[] data) {
			}

			@Override
			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			}
		};
		
		//对话框语音监听器
		mRecognizerDialogListener = new RecognizerDialogListener() {

			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
				// The dialog path handles results the same way as the listener above.
				String text = JsonParser.parseIatResult(results.getResultString());
				mContentEt.append(text);
				mContentEt.setSelection(mContentEt.length());
			}

			@Override
			public void onError(SpeechError error) {
				// Recognition errors are shown as a short toast.
				toast(error.getPlainDescription(true));
			}
			
		};
		
		//设置触控事件
		mVoiceIv.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Pressing clears the box, configures mSpeechRecognizer and opens the recognizer
				// dialog; releasing only restores the icon. Returning true consumes the whole
				// gesture.
				case MotionEvent.ACTION_DOWN:
					mVoiceIv.setBackgroundResource(R.drawable.voice_pressed);
					mContentEt.setText(null);
					setParam();// 设置参数
					mRecognizerDialog.setListener(mRecognizerDialogListener);
					mRecognizerDialog.show();
					break;
				case MotionEvent.ACTION_UP:
					mVoiceIv.setBackgroundResource(R.drawable.voice);
					break;
				}
				return true;
			}
		});
	}
	
	private void toast(String text) {
		Commons.toast(this, text, Toast.LENGTH_SHORT);
	}
	
	//设置语音识别参数
	public void setParam() {
		mSpeechRecognizer.setParameter("language", "zh_cn");
		mSpeechRecognizer.setParameter("accent", "mandarin");
		// 设置语音前端点:静音超时时间
		mSpeechRecognizer.setParameter("vad_bos", "4000");
		// 设置语音后端点:后端点静音检测时间
		mSpeechRecognizer.setParameter("vad_eos", "1000");
		// 设置标点符号
		mSpeechRecognizer.setParameter("asr_ptt", "0");
		// 设置音频保存路径
		mSpeechRecognizer.setParameter("asr_audio_path",
				FileUtils.getXunFeiVoiceDir(this));
	}
	
	/**
	 * Returns false without a request when comment_url is not stored. The query fills in the news
	 * id, the URL-encoded content, the sid, and the encoded nickname and avatar; success requires
	 * a JSON reply whose code is 200.
	 */
	private boolean submitComment() {
        String objStr = null;
        int code = 0;
        boolean isSucc = false;
    	
		String url = AppDataHelper.getInstance(this).getString("comment_url", null);
		if (url != null) {
			StringBuilder sbBuild = new StringBuilder(url);
			// String.format writes a null sid as the text "null".
			sbBuild.append("?archiveId=%d&msg=%s&sid=%s&nickname=%s&head_img=%s");
			String sid = AppDataHelper.getInstance(this).getString("sid", null);
			url = String.format(sbBuild.toString(), mNewsId, Commons.getURLCode(mCommentItem.content, "UTF-8"),
					sid, Commons.getURLCode(mCommentItem.nickname, "UTF-8"), Commons.getURLCode(mCommentItem.avatarUrl, "UTF-8"));
			Log.i(TAG, url);
			objStr = HttpHelper.doHttpGet(url);
			if (objStr != null) {
                try {
                	JSONObject jobj = new JSONObject(objStr);
					// optInt yields 0 when code is missing, so such a reply counts as failure.
					code = jobj.optInt("code");
					if (code == 200) {
						Log.i(TAG, "submit succ");
						isSucc = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return isSucc;
	}

	/**
	 * Fetches the first page: comment_list_url is a format string taking news id, cursor and
	 * count, and Integer.MAX_VALUE is the cursor here. The list is cleared and the id range reset
	 * before parsing; for example ids 57, 42, 90 give mMinId 42 and mMaxId 90. An empty data array
	 * still succeeds, with an empty list.
	 */
	private boolean getComments() {
		String objStr = null;
		JSONObject jobj;
		JSONArray comList;
		boolean isSucc = false;
		String url = AppDataHelper.getInstance(this).getString("comment_list_url", null);
		if (url != null) {
			url = String.format(url, mNewsId, Integer.MAX_VALUE, DEFAULT_COM_NUM);
			objStr = HttpHelper.doHttpGet(url);
			int code = 0;
			if (objStr != null) {
				Log.i(TAG, objStr);
                try {
                	jobj = new JSONObject(objStr);
					code = jobj.getInt("code");
					comList = jobj.getJSONArray("data");
					mCommentList.clear();
					mMaxId = Integer.MIN_VALUE;
					mMinId = Integer.MAX_VALUE;
					mIsMinId = true;
					for (int i = 0; i < comList.length(); i++) {
						JSONObject obj = comList.getJSONObject(i);
						CommentItem cItem = new CommentItem(obj);
						if (cItem.id < mMinId) {
							mMinId = cItem.id;
							mIsMinId = false;
						}
						if (cItem.id > mMaxId) {
							mMaxId = cItem.id;
						}
						mCommentList.add(cItem);
					}
					isSucc = true;
				} catch (JSONException e) {
					// Once code 200 has been read, a later parse error still counts as success. If
					// data is missing, the throw comes before clear() and the old rows stay; a bad
					// element leaves a partial list.
					if (code == 200) {
						isSucc = true;
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		return isSucc;
	}
	
	/**
	 * Sends mMinId as the cursor and appends every parsed item. Success means at least one item
	 * was older: with mMinId 42, ids 41 and 30 move it to 30 and return true, while an empty page
	 * returns false. The reply's code field is not checked here.
	 */
	private boolean loadMoreComment() {
		JSONObject jobj;
		JSONArray newsList;
		boolean isSucc = false;
		String request = null;
		String url = AppDataHelper.getInstance(this).getString("comment_list_url", null);
		request = String.format(url, mNewsId, mMinId, DEFAULT_COM_NUM);
		Log.i(TAG, request);
		String jsonString = HttpHelper.doHttpGet(request);
		if (jsonString != null) {
			Log.i(TAG, jsonString);
	        try {
				jobj = new JSONObject(jsonString);
				newsList = jobj.getJSONArray("data");
				mIsMinId = true;
				for (int i = 0; i < newsList.length(); i++) {
					JSONObject obj = newsList.getJSONObject(i);
					CommentItem cItem = new CommentItem(obj);
					if (cItem.id < mMinId) {
						mMinId = cItem.id;
						mIsMinId = false;
					}
					mCommentList.add(cItem);
				}
				if (!mIsMinId) {
					isSucc = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isSucc;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// mIsFirst is normally false here, so only the list changes, not the loading widget.
		new RefreshCommentTask().execute();
	}

	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new LoadCommentTask().execute();
	}
	
	private class RefreshCommentTask extends AsyncTask<Void, Void, Boolean> {
		@SuppressLint("ClickableViewAccessibility") @Override
		protected void onPostExecute(Boolean result) {
			// An empty successful result skips setListData, so the adapter keeps any rows it
			// already holds.
			if (result) {
				if (mCommentList.size() != 0) {
					mAdapter.setListData(mCommentList);
				}
				if (mIsFirst) {
					mLoadingView.hideLoadingImage();
					// On an empty first load a no-data image replaces the list; the input bar is
					// still shown below so the user can post the first comment.
					if (mCommentList.size() == 0) {
						mLoadingView.showStateImage();
						mLoadingView.setStateImageResource(R.drawable.loading_no_data);
						mLoadingView.setText(getResources().getString(R.string.comment_no_data));
						mLoadingView.setOnTouchListener(new HideInputTouchListener());
					} else {
						mLoadingView.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
					mBottomLayout.setVisibility(View.VISIBLE);
					mIsFirst = false;
				}
			} else {
				// A failed first load shows the failure image, and a touch calls loadComment
				// again, which sets mIsFirst and retries; the input bar stays hidden.
				if (mIsFirst) {
					mLoadingView.hideLoadingImage();
					mLoadingView.showStateImage();
					mLoadingView.setStateImageResource(R.drawable.loading_fail);
					mLoadingView.setText(getResources().getString(R.string.loading_fail));
					mLoadingView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									loadComment();
									break;
							}
							return true;
						}
					});
				}
			}
			// Ends the pull indicator whatever the outcome, including on the first load.
			mListView.onRefreshComplete();
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Both tasks pause 300 ms before requesting.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return getComments();
		}
		
	}
	
	private class LoadCommentTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				mAdapter.setListData(mCommentList);
			}
			mListView.onRefreshComplete();
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return loadMoreComment();
		}
		
	}
	
	/**
	 * Turns "yyyy-MM-dd HH:mm:ss" into a relative label; the pending marker passes through and
	 * unparseable text gives "". Only the MONTH field is compared. Within a month, a zero-day gap
	 * uses the difference of the hour fields (10:50 to 12:10 gives "2小时前"), or of the minute
	 * fields when the hours match, raised from 0 to 1. Gaps of 1 or 2 days give 昨天/前天; anything
	 * else gives month+1 and day, for example "3月5日".
	 */
	@SuppressLint("SimpleDateFormat") private String convertTime(String time) {
		String timeText = "";
		
		if (time.equals("待审核")) {
			timeText = time;
			return timeText;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date date;
		try {
			date = sdf.parse(time);
		} catch (ParseException e) {
			return timeText;
		}
        java.util.Date curDate = new java.util.Date(System.currentTimeMillis());//获取当前时间
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date);
        calendar2.setTime(curDate);
        if (calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)) {
        	int days = calendar2.get(Calendar.DATE)-calendar1.get(Calendar.DATE);
        	switch (days) {
        		case 0:
        			int hours = calendar2.get(Calendar.HOUR_OF_DAY)-calendar1.get(Calendar.HOUR_OF_DAY);
        			if (hours == 0) {
        				int minutes = calendar2.get(Calendar.MINUTE)-calendar1.get(Calendar.MINUTE);
        				if (minutes == 0) {
        					minutes = 1;
    					}
        				timeText = Integer.toString(minutes)+"分钟前";
        			} else {
        				timeText = Integer.toString(hours)+"小时前";
	    			}
	    			break;
	    		case 1:
	    			timeText = "昨天";
	    			break;
	    		case 2:
	    			timeText = "前天";
	    			break;
	    		default:
	    			timeText = (calendar1.get(Calendar.MONTH)+1)+"月"+calendar1.get(Calendar.DATE)+"日";
	    			break;
	    	}
    	} else {
    		timeText = (calendar1.get(Calendar.MONTH)+1)+"月"+calendar1.get(Calendar.DATE)+"日";
    	}
		return timeText;
	}
	
	/**
	 * Hides the keyboard using the focused view's window token and returns false, so the touch
	 * still reaches the list for scrolling.
	 */
	class HideInputTouchListener implements OnTouchListener {
		@SuppressLint("ClickableViewAccessibility") @Override
		public boolean onTouch(View v, MotionEvent event) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
			return false;
		}
	}
	
	class CommentListViewAdapter extends BaseAdapter {
		private List<CommentItem> mList;
		
		public CommentListViewAdapter() {
			mList = new ArrayList<CommentItem>();
		}
		
		/**
		 * Copies the items instead of keeping the caller's list, then asks the list to redraw.
		 */
		public void setListData(List<CommentItem> data) {
			mList.clear();
			for (CommentItem item : data) {
				mList.add(item);
			}
			notifyDataSetChanged();
		}
		
		public int getCount() {
			return mList.size();
		}

	
		public Object getItem(int position) {
			return mList.get(position);
		}

	
		/**
		 * Every row reports id 0.
		 */
		public long getItemId(int position) {
			return 0;
		}

	
		/**
		 * Reuses recycled rows through the holder stored in the view tag. The default avatar is
		 * both placeholder and error image, and only URLs passing verifyURL are loaded, scaled to
		 * mAvatarSize on each side. A null or "null" nickname shows 火星网友.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHodler viewHodler;
			if (convertView == null) {
				convertView = LayoutInflater.from(CommentListViewActivity.this)
						.inflate(R.layout.comment_listview_item, parent, false);
				viewHodler = new ViewHodler();
				viewHodler.avatarIv = (RoundedImageView) convertView.findViewById(R.id.comment_item_avatar_iv);
				viewHodler.nicknameTv = (TextView) convertView.findViewById(R.id.comment_item_nickname_tv);
				viewHodler.timeTv = (TextView) convertView.findViewById(R.id.comment_item_time_tv);
				viewHodler.contentTv = (TextView) convertView.findViewById(R.id.comment_item_text_tv);
				
				convertView.setTag(viewHodler);
			} else {
				viewHodler = (ViewHodler) convertView.getTag();
			}
			CommentItem item = mList.get(position);
			if (item != null) {
				ImageListener listener = ImageLoader.getImageListener(viewHodler.avatarIv,
						R.drawable.avatar_default, R.drawable.avatar_default);
				if (Commons.verifyURL(item.avatarUrl)) {
					mImageLoader.get(Commons.convertToScaledImgUrl(item.avatarUrl, mAvatarSize, mAvatarSize), listener);
				} else {
					viewHodler.avatarIv.setImageResource(R.drawable.avatar_default);
				}
	
				if (item.nickname == null || item.nickname.equals("null")) {
					viewHodler.nicknameTv.setText("火星网友");
				} else {
					viewHodler.nicknameTv.setText(item.nickname);
				}
				viewHodler.timeTv.setText(convertTime(item.time));
				viewHodler.contentTv.setText(item.content);
			}
			return convertView;
		}
		
		/**
		 * Caches the row's child views so findViewById runs only once per inflated row.
		 */
		class ViewHodler {
			public RoundedImageView avatarIv;
			public TextView nicknameTv;
			public TextView timeTv;
			public TextView contentTv;
		}
	}
}
