package com.netease.gameservice.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.netease.cloud.nos.android.core.AcceleratorConf;
import com.netease.cloud.nos.android.core.CallRet;
import com.netease.cloud.nos.android.core.Callback;
import com.netease.cloud.nos.android.core.UploadTaskExecutor;
import com.netease.cloud.nos.android.core.WanAccelerator;
import com.netease.cloud.nos.android.core.WanNOSObject;
import com.netease.cloud.nos.android.exception.InvalidParameterException;
import com.netease.cloud.nos.android.utils.Util;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ChatMessageEntity;
import com.netease.gameservice.model.GmProfile;
import com.netease.gameservice.ui.widget.ChatEmotionAdapter;
import com.netease.gameservice.ui.widget.ChatEvaluateWidget;
import com.netease.gameservice.ui.widget.ChatMessageViewAdapter;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.GmProfileView;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.ChatMessages;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.FileUtils;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.JsonParser;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.VIPChatUtils;
import com.netease.gameservice.util.VIPUrlHelper;
import com.netease.pushservice.core.ServiceManager;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerOnlineActivity extends BaseActivity {
	static final String TAG = ManagerOnlineActivity.class.getSimpleName();
	static final String UNREAD_SIZE = "10000";
	static final String PAGE_SIZE = "20";
	/**
	 * This is the last argument of getMessageListUrl: "1" asks for unread messages only, "0" for
	 * all of them.
	 */
	static final String UNREADMESSAGE = "1";
	static final String ALLMESSAGE = "0";
	static final int MODE_CHAT = 0;
	static final int MODE_EVALUATE = 1;
	
	AppDataHelper mAppDataHelper;

	TextView mTitleTextView;
	LinearLayout mBackImageButton;
	RoundedImageView mEditBtn;
	EditText mContentEditText;
	Button mSendButton;
	Button mMoreButton;

	List<ChatMessageEntity> mDataList;
	ChatMessageViewAdapter mChatMessageViewAdapter;
	PullToRefreshListView mListView;

	ScrollView mMoreScrollView;
	GridView mEmotionGridView;

	ChatEmotionAdapter mChatEmotionAdapter;

	Button mEmotionButton;
	Button mPickPictureButton;
	Button mTakePhotoButton;
	Button mSpeechButton;

	Dialog mDialog;
	GmProfile mGmProfile;

	ChatEvaluateWidget mEvaluateWidget;

	String mData;
	String mGameId;
	String mSid;
	String mKf;

	int mRecognizeReturnCode = 0;

	BroadcastReceiver mNotificationReceiver;

	SpeechRecognizer mSpeechRecognizer;
	RecognizerDialog mRecognizerDialog;
	InitListener mInitListener;
	RecognizerListener mRecognizerListener;
	RecognizerDialogListener mRecognizerDialogListener;

	boolean mIsShowDialog = true;

	int mMode = MODE_CHAT;
	UploadTaskExecutor mUploadTaskExecutor;

	boolean mPickImage = false;
	GmProfileView mGmProfileView;
	boolean mGetUnread = false;
	Timer mGetUnreadTimer;

	static final int GET_UNREAD_DELAY = 5000;
	static final int GET_UNREAD_PERIOD = 15000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manager_online_layout);
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		SpeechUtility.createUtility(ManagerOnlineActivity.this, "appid=" + mAppDataHelper.getString("xunfei_app_id", ""));
		initView();
		// initListener has to run before initData. It assigns mInitListener, which initData passes
		// to the recognizer and to its dialog, and those would get null in the other order. It
		// also needs the views that initView finds.
		initListener();
		initData();
		AcceleratorConf conf = new AcceleratorConf();
		WanAccelerator.setConf(conf);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		initChatMessage();

		// mPickImage is set just before the album or camera opens, so the onStart that follows the
		// return skips the reload. InitMessagesTask clears mDataList, and its result would arrive
		// after onActivityResult has added the image entry.
		if (!mPickImage) {
			InitMessagesTask getHistoryTask = new InitMessagesTask();
			getHistoryTask.execute();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			SpeechUtility.getUtility().checkServiceInstalled();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is true only between onResume and onPause, so it tells whether this chat is in the
		// foreground.
		mAppDataHelper.putBoolean("chatting", true);
		setGmStatus();
		
		// A cancelled Timer cannot be scheduled again, so each onResume creates a new one and
		// onPause cancels it. The first poll comes 5000 ms after resuming, then one every 15000
		// ms.
		mGetUnreadTimer = new Timer();
		mGetUnreadTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// mGetUnread is true from the start of a GetUnreadTask's background work until its
				// onPostExecute, so a tick is skipped while a poll is still pending.
				if(!mGetUnread) {
					GetUnreadTask getUnreadTask = new GetUnreadTask();
					getUnreadTask.execute();
				}
			}
		}, GET_UNREAD_DELAY, GET_UNREAD_PERIOD);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mAppDataHelper.putBoolean("chatting", false);
		mGetUnreadTimer.cancel();
	}

	@Override
	protected void onDestroy() {
		// All teardown steps share one try, so a throw from any step skips the steps after it.
		try {
			ServiceManager serviceManager = ServiceManager.getInstance();
			serviceManager.removeEventHandler(ManagerOnlineActivity.this);
			unregisterReceiver(mNotificationReceiver);
			mSpeechRecognizer.cancel();
			mSpeechRecognizer.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// picked from the album
		case 1:
			if (data != null && resultCode == RESULT_OK) {
				Uri dataUri = data.getData();
				if (dataUri != null)
					sendImage(dataUri);
			}

			break;

		// taken with the camera
		case 2:
			// The camera writes to the fixed path from getChatCameraImageFile, so the returned
			// intent is not read.
			File imageFile = new File(FileUtils.getChatCameraImageFile());

			if (resultCode == RESULT_OK && imageFile.exists() && imageFile != null) {
				Uri imageUri = Uri.fromFile(imageFile);
				if (imageUri != null)
					sendImage(imageUri);
			}
			break;

		default:
			break;
		}
	}

	private void initView() {
		mBackImageButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mEditBtn = (RoundedImageView) findViewById(R.id.titlebar_btn_3);
		mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
		mContentEditText = (EditText) findViewById(R.id.message_edittext);
		mSpeechButton = (Button) findViewById(R.id.speech_button);
		mListView = (PullToRefreshListView) findViewById(R.id.chat_listview);
		mSendButton = (Button) findViewById(R.id.send_button);
		mMoreButton = (Button) findViewById(R.id.more_button);
		mEmotionGridView = (GridView) findViewById(R.id.emotion_gridview);
		mEvaluateWidget = (ChatEvaluateWidget) findViewById(R.id.evaluate_layout);
		mGmProfileView = (GmProfileView) findViewById(R.id.gmv_gmprofile_top);
		mGmProfileView.hideRows();

		mMoreScrollView = (ScrollView) findViewById(R.id.more_scrollview);
		mEmotionButton = (Button) findViewById(R.id.emotion_button);
		mPickPictureButton = (Button) findViewById(R.id.pick_picture_button);
		mTakePhotoButton = (Button) findViewById(R.id.take_photo_button);
	}

	private void initData() {
		mTitleTextView.setText("在线交流");
		String hasPhone = mAppDataHelper.getString("account_hasphone", null);
		if(hasPhone!=null) {
			String[] infoStrings = hasPhone.split(",");
			String account = mAppDataHelper.getString("account", "");
			// account_hasphone is stored as "<account>,true". The phone button shows only when the
			// value has exactly two parts, the first equals the current account and the second is
			// "true".
			if(infoStrings.length==2&&infoStrings[0].equals(account)&&infoStrings[1].equals("true")) {
				mEditBtn.setBackgroundResource(R.drawable.phone);
				mEditBtn.setVisibility(View.VISIBLE);
			}
		}
		Intent intent = getIntent();
		if (intent != null) {
			try {
				String gmProfileString = intent.getStringExtra("value");
				// The "value" extra holds the GM profile as JSON. If it is missing or malformed,
				// the exception is caught, mGmProfile stays null and the default title remains.
				mGmProfile = new GmProfile(new JSONObject(gmProfileString));
				mGmProfileView.setData(mGmProfile);

				mTitleTextView.setText("与 " + mGmProfileView.getNickName() + " 聊天");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		mSpeechRecognizer = SpeechRecognizer.createRecognizer(ManagerOnlineActivity.this, mInitListener);
		mRecognizerDialog = new RecognizerDialog(ManagerOnlineActivity.this, mInitListener);

		Commons.setSpeechParams(ManagerOnlineActivity.this, mSpeechRecognizer);

		mChatEmotionAdapter = new ChatEmotionAdapter(this);
		mEmotionGridView.setAdapter(mChatEmotionAdapter);

		mGameId = String.valueOf(mAppDataHelper.getInt("select_game_id", 0));
		mSid = mAppDataHelper.getString("sid", "");
		mKf = mAppDataHelper.getString("bind_gm_id", "");

		try {
			JSONObject json = new JSONObject();
			json.put("account", mAppDataHelper.getString("account", ""));
			byte[] tokendata = null;

			// The token sent with every request is {"account": ...} encrypted with RC4,
			// Base64-encoded and then URL-encoded as UTF-8. If any step throws, mData stays null.
			tokendata = RC4Utils.encryptData(json.toString().getBytes(), Commons.getRC4Key(getApplicationContext()));

			mData = Commons.getURLCode(Base64Utils.encode(tokendata), "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This runs on every onStart and builds a fresh adapter over the current account's message
	 * list.
	 */
	private void initChatMessage() {
		mDataList = ChatMessages.getInstance(getApplicationContext(), mAppDataHelper.getString("account", ""));

		mChatMessageViewAdapter = new ChatMessageViewAdapter(this, mDataList);
		mListView.setAdapter(mChatMessageViewAdapter);

		mListView.getLoadingLayoutProxy().setRefreshingLabel(this.getResources().getString(R.string.refreshing_chat));
		mListView.getLoadingLayoutProxy().setPullLabel(this.getResources().getString(R.string.pull_to_refresh_chat));
		mListView.getLoadingLayoutProxy().setReleaseLabel(this.getResources().getString(R.string.release_to_refresh_chat));

		mChatMessageViewAdapter.setOnEvaluateButtonClickListener(new ChatMessageViewAdapter.OnClickEvaluateListener() {

			@Override
			public void onClick(int position) {
				// This switches to MODE_EVALUATE, which redirects the send button, and removes the
				// clicked evaluate entry at the adapter's position.
				showEvaluateLayout();
				mDataList.remove(position);
				mChatMessageViewAdapter.notifyDataSetChanged();
			}
		});
		
		mChatMessageViewAdapter.setOnTextViewLongClickListener(new ChatMessageViewAdapter.OnTextViewLongClickListener() {
			
			@Override
			public void onClick(int position) {
				VIPChatUtils.copyText(getApplicationContext(), mDataList.get(position).getText());
				new GSToast(ManagerOnlineActivity.this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void initListener() {

		setReceiver();

		mBackImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mEditBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CallPhoneTask callPhoneTask = new CallPhoneTask();
				callPhoneTask.execute();
				// The dialog is created after execute, but onPostExecute runs later on the main
				// thread, so mDialog is set by the time it is cancelled there.
				mDialog = DialogWithProgressbar.createLoadingDialog(ManagerOnlineActivity.this, getApplicationContext().getResources().getString(R.string.call_phone_tips));
				mDialog.show();
			}
		});

		mGmProfileView.setOnAvatarClickListener(new GmProfileView.AvatarClickListener() {

			@Override
			public void OnClick(String url) {
				Intent intent = new Intent(ManagerOnlineActivity.this, ImageViewerActivity.class);
				intent.putExtra("url", url + ";ImageList=" + url);
				startActivity(intent);
			}
		});

		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// mMode decides what the send button does. Only showEvaluateLayout and
				// hideEvaluateLayout change it.
				if (mMode == MODE_CHAT)
					sendMessage();
				else if (mMode == MODE_EVALUATE)
					sendEvaluate();
			}
		});

		mMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// There are three cases: with nothing open the more panel opens, an open more
				// panel closes, and an open emotion grid closes.
				if (mMoreScrollView.getVisibility() == View.GONE && mEmotionGridView.getVisibility() == View.GONE) {
					mMoreScrollView.setVisibility(View.VISIBLE);
					findViewById(R.id.emotion_diviver).setVisibility(View.VISIBLE);
				} else if (mMoreScrollView.getVisibility() == View.VISIBLE && mEmotionGridView.getVisibility() == View.GONE) {
					mMoreScrollView.setVisibility(View.GONE);
					findViewById(R.id.emotion_diviver).setVisibility(View.GONE);
				} else if (mMoreScrollView.getVisibility() == View.GONE && mEmotionGridView.getVisibility() == View.VISIBLE) {
					mEmotionGridView.setVisibility(View.GONE);
					findViewById(R.id.emotion_diviver).setVisibility(View.GONE);
				}

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		mEmotionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEmotionGridView.setVisibility(View.VISIBLE);
				mMoreScrollView.setVisibility(View.GONE);
			}
		});

		mEmotionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sendEmotion(position);
				mEmotionGridView.setVisibility(View.GONE);
				findViewById(R.id.emotion_diviver).setVisibility(View.GONE);
			}
		});

		mPickPictureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VIPChatUtils.pickByAlbum(ManagerOnlineActivity.this);
				// This keeps the next onStart from reloading history. Only the upload callbacks
				// and the token failure path in SendImageTask reset it.
				mPickImage = true;
			}
		});

		mTakePhotoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VIPChatUtils.pickByCamera(ManagerOnlineActivity.this);
				mPickImage = true;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mEmotionGridView.getVisibility() == View.VISIBLE) {
					mEmotionGridView.setVisibility(View.GONE);
					findViewById(R.id.emotion_diviver).setVisibility(View.GONE);
				} else if (mMoreScrollView.getVisibility() == View.VISIBLE) {
					mMoreScrollView.setVisibility(View.GONE);
					findViewById(R.id.emotion_diviver).setVisibility(View.GONE);
				}

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getMessageHistory();
			}

		});

		mSpeechButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mIsShowDialog) {
					mRecognizerDialog.setListener(mRecognizerDialogListener);
					mRecognizerDialog.show();
				} else {

					mRecognizeReturnCode = mSpeechRecognizer.startListening(mRecognizerListener);
					if (mRecognizeReturnCode != 0)
						new GSToast(ManagerOnlineActivity.this, "听写失败,错误码：" + mRecognizeReturnCode, Toast.LENGTH_SHORT);
				}
			}
		});

		mInitListener = new InitListener() {

			@Override
			public void onInit(int recognizeResult) {
				if (recognizeResult == 0) {
					findViewById(R.id.speech_imageview).setEnabled(true);
				}
			}
		};

		mRecognizerListener = new RecognizerListener() {

			@Override
			public void onBeginOfSpeech() {

			}

			@Override
			public void onEndOfSpeech() {
			}

			@Override
			public void onVolumeChanged(int volume, byte[] data) {
			}

			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
				String text = JsonParser.parseIatResult(results.getResultString());
				mContentEditText.append(text);
			}

			@Override
			public void onError(SpeechError error) {
			}

			@Override
			public void onEvent(int eventType, int firstArg, int secondArg, Bundle obj) {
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

			}

		};
	}

	private void setGmStatus() {
		String gameId = String.valueOf(mAppDataHelper.getInt("select_game_id", 0));
		String kfId = mAppDataHelper.getString("bind_gm_id", "");
		// Status is stored per game and bound GM. For example, game 12 and GM id "7" give the key
		// "gameid_kfid_12_7".
		String key = "gameid_kfid_" + gameId + "_" + kfId;
		String status = Commons.queryCommon(ManagerOnlineActivity.this, key);
		setGmStatus(status);
	}

	private void setGmStatus(String status) {
		// A null or empty status leaves the title and profile view unchanged.
		if (status != null && !status.isEmpty()) {
			String title = mGmProfile.nickname + GmProfile.convertStatus(status);
			mTitleTextView.setText(title);
			mGmProfileView.setStatus(status);
		}
	}
	
	private void getMessageHistory() {
		String minid = "";
		// minid is the id of the first entry that is non-null and whose id is not -1. If none
		// qualifies it stays empty, which is the same cursor InitMessagesTask sends.
		for (int i = 0; i < mDataList.size(); i++) {
			ChatMessageEntity chatMssageEntity = mDataList.get(i);
			if (chatMssageEntity == null || chatMssageEntity.getId() == -1)
				continue;
			else {
				minid = String.valueOf(chatMssageEntity.getId());
				break;
			}
		}

		GetHistoryTask getHistoryTask = new GetHistoryTask();
		getHistoryTask.execute(minid);
	}

	private void sendMessage() {
		String contentString = mContentEditText.getText().toString();
		// An empty message is rejected with a toast and nothing is sent.
		if (contentString.length() > 0) {
			ChatMessageEntity chatMssageEntity = new ChatMessageEntity();
			chatMssageEntity.setDate(VIPChatUtils.getDate());
			chatMssageEntity.setType(1);
			chatMssageEntity.setText(contentString);
			chatMssageEntity.setKey(VIPChatUtils.generateKey());
			mDataList.add(chatMssageEntity);
			mChatMessageViewAdapter.notifyDataSetChanged();
			mListView.smoothScrollToPosition(mDataList.size());
			mContentEditText.setText("");

			SendMessageData sendMessageData = new SendMessageData();
			sendMessageData.message = chatMssageEntity.getText();
			sendMessageData.key = chatMssageEntity.getKey();

			SendMessageTask sendMessageTask = new SendMessageTask();
			sendMessageTask.execute(sendMessageData);
		} else {
			new GSToast(ManagerOnlineActivity.this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
		}
	}

	private void sendImage(Uri uri) {
		if (uri != null) {
			ChatMessageEntity chatMssageEntity = new ChatMessageEntity();
			chatMssageEntity.setDate(VIPChatUtils.getDate());
			chatMssageEntity.setType(3);
			chatMssageEntity.setKey(VIPChatUtils.generateKey());
			// The image entry starts with an empty URL. Its key ties it to the later
			// SendMessageTask, whose success sets the URL.
			chatMssageEntity.setUrl("");
			chatMssageEntity.setText(VIPChatUtils.getImageUrlToSend(""));
			mDataList.add(chatMssageEntity);
			mChatMessageViewAdapter.notifyDataSetChanged();
			mListView.smoothScrollToPosition(mDataList.size());

			UpLoadData upLoadData = new UpLoadData();
			upLoadData.getTokenUrl = mAppDataHelper.getString("nos_token_url", "");
			upLoadData.path = FileUtils.getCompressedPath(ManagerOnlineActivity.this, uri);
			upLoadData.messageKey = chatMssageEntity.getKey();

			SendImageTask sendImageTask = new SendImageTask();
			sendImageTask.execute(upLoadData);
		}
	}

	private void sendEmotion(int position) {
		ChatMessageEntity chatMssageEntity = new ChatMessageEntity();
		chatMssageEntity.setDate(VIPChatUtils.getDate());
		chatMssageEntity.setType(2);
		chatMssageEntity.setKey(VIPChatUtils.generateKey());
		String emotionName = (String) mChatEmotionAdapter.getItem(position);
		int resourceId = VIPChatUtils.getResourceId(ManagerOnlineActivity.this, emotionName);
		chatMssageEntity.setText(emotionName);
		chatMssageEntity.setResourceId(resourceId);
		mDataList.add(chatMssageEntity);
		mChatMessageViewAdapter.notifyDataSetChanged();
		mListView.smoothScrollToPosition(mDataList.size());
		SendMessageData sendMessageData = new SendMessageData();
		sendMessageData.message = chatMssageEntity.getText();
		sendMessageData.key = chatMssageEntity.getKey();
		SendMessageTask sendMessageTask = new SendMessageTask();
		sendMessageTask.execute(sendMessageData);
	}

	private void sendEvaluate() {

		String contentString = mContentEditText.getText().toString();
		mContentEditText.setText("");
		int starCount = mEvaluateWidget.getStars();
		int answerTwo = mEvaluateWidget.getAnswerTwo();
		int answerThree = mEvaluateWidget.getAnswerThree();
		mDialog = DialogWithProgressbar.createLoadingDialog(ManagerOnlineActivity.this, "请稍候...");
		mDialog.show();
		SendEvaluateTask sendEvaluateTask = new SendEvaluateTask();
		// The argument order must match what SendEvaluateTask passes to getEvaluateUrl: comment
		// text, stars, answer two, answer three, all as strings.
		sendEvaluateTask.execute(contentString, String.valueOf(starCount), String.valueOf(answerTwo), String.valueOf(answerThree));
	}

	public void showEvaluateLayout() {
		mMode = MODE_EVALUATE;
		mListView.setVisibility(View.GONE);
		mEvaluateWidget.setVisibility(View.VISIBLE);
		mMoreButton.setVisibility(View.GONE);
		mSendButton.setBackgroundResource(R.drawable.submit);
		mContentEditText.setHint(this.getResources().getString(R.string.evaluate_hint));
	}

	public void hideEvaluateLayout() {
		mMode = MODE_CHAT;
		mListView.setVisibility(View.VISIBLE);
		mEvaluateWidget.setVisibility(View.GONE);
		mMoreButton.setVisibility(View.VISIBLE);
		mSendButton.setBackgroundResource(R.drawable.selector_send_button_background);
		mContentEditText.setHint("");
	}

	private void setReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("service.example_G5");

		mNotificationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String topic = intent.getStringExtra("topic");
				String message = intent.getStringExtra("message");
				LogHelper.i(TAG, "message topic-->" + topic);
				LogHelper.i(TAG, "message content-->" + message);
				// Only topics ending in "specify" are handled. The message is acknowledged before
				// parsing, so a payload that fails to parse is still acknowledged.
				if (topic.endsWith("specify")) {
					ServiceManager.getInstance().ackMessage(ManagerOnlineActivity.this, "service.example", message);
					try {
						JSONArray jsonArray = new JSONArray(message);
						// Only the first element of the pushed array is read.
						JSONObject jsonMessage = jsonArray.getJSONObject(0);
						String contentString = jsonMessage.getJSONObject("message").optString("content");
						// The content field is itself a JSON string. Type STATUS carries a new GM
						// status; any other type only triggers a fetch of unread messages.
						JSONObject contentJsonObject = new JSONObject(contentString);
						if (contentJsonObject.optString("type").equals("STATUS")) {
							String status = contentJsonObject.optString("content");
							setGmStatus(status);
						} else {
							GetUnreadTask getUnreadTask = new GetUnreadTask();
							getUnreadTask.execute();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		};

		registerReceiver(mNotificationReceiver, intentFilter);
	}

	/**
	 * This fetches only unread messages, with an empty cursor and page size, and appends them.
	 */
	private class GetUnreadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// This is set here and cleared in onPostExecute. Only the timer checks it; runs
			// started by a push or by a hasunread reply start regardless.
			mGetUnread = true;
			String getHistoryUrl = VIPUrlHelper.getMessageListUrl(ManagerOnlineActivity.this, mGameId, mSid, mData, mKf, "", "", UNREADMESSAGE);
			LogHelper.i(TAG, "get history url : " + getHistoryUrl);
			return HttpHelper.doHttpGet(getHistoryUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			// It is cleared before parsing, so a failed or malformed response does not block later
			// polls.
			mGetUnread = false;
			if (result != null) {
				LogHelper.i(TAG, result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int resultCode = jsonObject.optInt("code");
					if (resultCode == 200) {
						JSONArray jsonArray = jsonObject.optJSONArray("chat");
						// New unread messages are appended at the bottom in server order.
						if (jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								ChatMessageEntity entity = VIPChatUtils.convertMessage(getApplicationContext(), jsonArray.getJSONObject(i));
								if (entity != null)
									mDataList.add(entity);
							}

							mChatMessageViewAdapter.notifyDataSetChanged();
							mListView.smoothScrollToPosition(mDataList.size());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * This loads the latest page of 20 messages and replaces the whole list with it.
	 */
	private class InitMessagesTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String getHistoryUrl = VIPUrlHelper.getMessageListUrl(ManagerOnlineActivity.this, mGameId, mSid, mData, mKf, "", PAGE_SIZE, ALLMESSAGE);
			LogHelper.i(TAG, "get history url : " + getHistoryUrl);
			return HttpHelper.doHttpGet(getHistoryUrl);
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				LogHelper.i(TAG, result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int resultCode = jsonObject.optInt("code");
					if (resultCode == 200) {
						mDataList.clear();
						JSONArray chatArray = jsonObject.optJSONArray("chat");
						// Walking the page backwards and inserting each entry at index 0 keeps the
						// server's order. For [a, b, c] the list grows to c, then b c, then a b c.
						for (int i = chatArray.length() - 1; i >= 0; i--) {
							ChatMessageEntity chatMssageEntity = VIPChatUtils.convertMessage(getApplicationContext(), chatArray.getJSONObject(i));
							if (chatMssageEntity != null) {
								mDataList.add(0, chatMssageEntity);
							}
						}

						mChatMessageViewAdapter.notifyDataSetChanged();
						// This selects the position equal to the page length, the end of the
						// freshly loaded page.
						mListView.setSelectionPosition(chatArray.length());

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	private class CallPhoneTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String callPhoneUrl = VIPUrlHelper.getCallPhoneUrl(ManagerOnlineActivity.this, mSid, mData, mGameId);
			return HttpHelper.doHttpGet(callPhoneUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				mDialog.cancel();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (result != null) {
				LogHelper.i(TAG, result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int resultCode = jsonObject.optInt("code");
					if (resultCode == 200) {
						String phoneString = jsonObject.optString("phone");
						// ACTION_CALL places the call directly and needs the CALL_PHONE
						// permission. On a null result the dialog just closes, with no toast.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneString));
						startActivity(intent);
					} else {
						new GSToast(ManagerOnlineActivity.this, getResources().getString(R.string.call_phone_fail), Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					new GSToast(ManagerOnlineActivity.this, getResources().getString(R.string.call_phone_fail), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * This loads a page of 20 messages for the cursor in params[0] and prepends it.
	 */
	private class GetHistoryTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				// The request is held back by 500 ms before fetching.
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String getHistoryUrl = VIPUrlHelper.getMessageListUrl(ManagerOnlineActivity.this, mGameId, mSid, mData, mKf, params[0], PAGE_SIZE, ALLMESSAGE);
			LogHelper.i(TAG, "get history url : " + getHistoryUrl);
			return HttpHelper.doHttpGet(getHistoryUrl);
		}

		@Override
		protected void onPostExecute(String result) {

			// This runs before any result check, so the pull indicator stops on every outcome,
			// including a null response.
			mListView.onRefreshComplete();
			if (result == null) {
				new GSToast(ManagerOnlineActivity.this, "获取消息失败", Toast.LENGTH_SHORT).show();
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int resultCode = jsonObject.optInt("code");
					if (resultCode == 200) {
						JSONArray chatArray = jsonObject.optJSONArray("chat");
						// This is the same backward insert as InitMessagesTask, but without
						// clearing, so the older page lands above the messages already shown, in
						// server order.
						for (int i = chatArray.length() - 1; i >= 0; i--) {
							ChatMessageEntity chatMssageEntity = VIPChatUtils.convertMessage(getApplicationContext(), chatArray.getJSONObject(i));
							if (chatMssageEntity != null) {
								mDataList.add(0, chatMssageEntity);
							}
						}

						mChatMessageViewAdapter.notifyDataSetChanged();
						// Selecting the page length keeps the view at the join. After a 20-message
						// page is prepended, position 20 is where the previously first message now
						// sits.
						mListView.setSelectionPosition(chatArray.length());
					} else {
						new GSToast(ManagerOnlineActivity.this, "获取消息失败", Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * This encodes and sends one message, then updates the local entry with the same key: id and
	 * time on code 200, send state 2 otherwise.
	 */
	private class SendMessageTask extends AsyncTask<SendMessageData, Void, SendMessageData> {

		@Override
		protected SendMessageData doInBackground(SendMessageData... params) {
			SendMessageData sendMessageData = params[0];
			// The message is replaced by its encoded form here, so onPostExecute has to decode it
			// again to recover an image URL.
			sendMessageData.message = VIPChatUtils.encodeMessage(sendMessageData.message, mAppDataHelper.getString("account", ""));

			String sendMessageTaskUrl = VIPUrlHelper.getSendMessageUrl(ManagerOnlineActivity.this, mGameId, mSid, mData, sendMessageData.message, "NOL", sendMessageData.key, mKf);
			LogHelper.i(TAG, "send message url : " + sendMessageTaskUrl);
			sendMessageData.result = HttpHelper.doHttpGet(sendMessageTaskUrl);
			return sendMessageData;
		}

		@Override
		protected void onPostExecute(SendMessageData sendMessageData) {
			if (sendMessageData.result != null) {
				LogHelper.i(TAG, sendMessageData.result);
				try {
					JSONObject jsonResult = new JSONObject(sendMessageData.result);
					int resultCode = jsonResult.optInt("code");
					if (resultCode == 200) {
						int messageId = jsonResult.optInt("id");
						long messageTime = jsonResult.optLong("time");
						// Entries are matched by the client key from generateKey. Searching from
						// the end finds a fresh send quickly, since it was appended last.
						for (int i = mDataList.size() - 1; i >= 0; i--) {
							ChatMessageEntity chatMssageEntity = mDataList.get(i);
							if (chatMssageEntity == null || !chatMssageEntity.getKey().equals(sendMessageData.key))
								continue;
							else {
								chatMssageEntity.setId(messageId);
								chatMssageEntity.setTime(messageTime);
								// Types 3 and 6 carry an image, and the decoded message is turned
								// into the URL stored on the entry.
								if (chatMssageEntity.getType() == 6 || chatMssageEntity.getType() == 3) {
									String url = VIPChatUtils.decodeMessage(sendMessageData.message, mAppDataHelper.getString("account", ""));
									chatMssageEntity.setUrl(VIPChatUtils.getInnerImageUrl(url));
								}
								break;
							}
						}

						// The send response can report unread replies, and they are fetched at
						// once instead of waiting for the next timer tick.
						if (jsonResult.optBoolean("hasunread")) {
							GetUnreadTask getUnreadTask = new GetUnreadTask();
							getUnreadTask.execute();
						}
					} else {
						new GSToast(ManagerOnlineActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
						for (int i = mDataList.size() - 1; i >= 0; i--) {
							ChatMessageEntity chatMssageEntity = mDataList.get(i);
							if (chatMssageEntity == null)
								continue;
							else {
								if (chatMssageEntity.getKey().equals(sendMessageData.key)) {
									// Send state 2 marks the entry as failed in the list.
									chatMssageEntity.setSendState(2);
									break;
								}
							}
						}
					}
					mChatMessageViewAdapter.notifyDataSetChanged();
					// Returning here leaves the fallback below only for a null result or an
					// exception while handling it.
					return;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// no response or an unreadable one: mark the message as failed
			new GSToast(ManagerOnlineActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
			for (int i = mDataList.size() - 1; i >= 0; i--) {
				ChatMessageEntity chatMssageEntity = mDataList.get(i);
				if (chatMssageEntity == null)
					continue;
				else {
					if (chatMssageEntity.getKey().equals(sendMessageData.key)) {
						chatMssageEntity.setSendState(2);
						break;
					}
				}
			}
			mChatMessageViewAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * This fetches an upload token. On code 200 it hands off to doUpload; otherwise it marks the
	 * image entry as failed.
	 */
	private class SendImageTask extends AsyncTask<UpLoadData, Void, UpLoadData> {

		@Override
		protected UpLoadData doInBackground(UpLoadData... params) {
			UpLoadData upLoadData = params[0];
			upLoadData.tokenString = HttpHelper.doHttpGet(upLoadData.getTokenUrl);
			return upLoadData;
		}

		@Override
		protected void onPostExecute(UpLoadData upLoadData) {
			if (upLoadData.tokenString != null) {
				try {
					JSONObject result = new JSONObject(upLoadData.tokenString);
					int resultCode = result.optInt("code");
					if (resultCode == 200) {

						upLoadData.host = result.optString("host");
						upLoadData.token = result.optString("token");
						upLoadData.objectName = result.optString("objectName");
						upLoadData.bucketName = result.optString("bucketName");

						doUpload(upLoadData);
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// no token available: mark the image message as failed
			mPickImage = false;
			new GSToast(ManagerOnlineActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
			for (int i = mDataList.size() - 1; i >= 0; i--) {
				ChatMessageEntity chatMssageEntity = mDataList.get(i);
				if (chatMssageEntity == null)
					continue;
				else {
					if (chatMssageEntity.getKey().equals(upLoadData.messageKey)) {
						chatMssageEntity.setSendState(2);
						break;
					}
				}
			}
			mChatMessageViewAdapter.notifyDataSetChanged();
		}

	}

	private class SendEvaluateTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String evaluateUrl = VIPUrlHelper.getEvaluateUrl(ManagerOnlineActivity.this, mGameId, mSid, mData, mKf, params[0], params[1], params[2], params[3]);
			LogHelper.i(TAG, "send evaluate url : " + evaluateUrl);
			return HttpHelper.doHttpGet(evaluateUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			// The form closes before the result is checked, so the screen returns to chat mode
			// even when the evaluation fails.
			hideEvaluateLayout();
			try {
				mDialog.cancel();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (result == null) {
				new GSToast(ManagerOnlineActivity.this, "评价发送失败", Toast.LENGTH_SHORT).show();
			} else {

				LogHelper.i(TAG, result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int resultCode = jsonObject.optInt("code");
					if (resultCode == 200) {
						new GSToast(ManagerOnlineActivity.this, "评价发送成功", Toast.LENGTH_SHORT).show();
					} else {
						new GSToast(ManagerOnlineActivity.this, "评价发送失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * This carries one send through SendMessageTask. message holds the encoded text after
	 * doInBackground, and result holds the raw response.
	 */
	public class SendMessageData {
		public String message;
		public String result;
		public String key;
	}

	/**
	 * sendImage sets getTokenUrl, path and messageKey. tokenString holds the raw token response,
	 * and host, token, objectName and bucketName are filled from it.
	 */
	public class UpLoadData {
		public String getTokenUrl;
		public String path;
		public String host;
		public String token;
		public String objectName;
		public String bucketName;
		public String tokenString;
		public String messageKey;
	}

	/**
	 * This uploads the compressed image through WanAccelerator. Only onSuccess sends the chat
	 * message that carries its address.
	 */
	private void doUpload(UpLoadData upLoadData) {

		File inputFile = new File(upLoadData.path);

		WanNOSObject object = new WanNOSObject();

		object.setUploadToken(upLoadData.token);
		object.setNosBucketName(upLoadData.bucketName);
		object.setNosObjectName(upLoadData.objectName);

		// contains, not endsWith, is used, so a name with ".jpg", ".jpeg" or ".png" anywhere in it
		// matches. Any other name leaves the content type unset.
		if (inputFile.getName().contains(".jpg") || inputFile.getName().contains(".jpeg")) {
			object.setContentType("image/jpeg");
		} else if (inputFile.getName().contains(".png")) {
			object.setContentType("image/png");
		}

		// resume a previous upload of the same file if a context was stored
		String uploadContext = null;
		// The stored context is looked up by absolute file path. A null or empty value starts the
		// upload from the beginning.
		if (Util.getData(ManagerOnlineActivity.this, inputFile.getAbsolutePath()) != null && !Util.getData(this, inputFile.getAbsolutePath()).equals(""))
			uploadContext = Util.getData(this, inputFile.getAbsolutePath());

		try {
			mUploadTaskExecutor = WanAccelerator.putFileByHttp(ManagerOnlineActivity.this, inputFile, inputFile.getAbsoluteFile(), uploadContext, object, new Callback() {

				@Override
				public void onSuccess(CallRet ret) {
					LogHelper.i(TAG, "Upload Image Success");
					SendMessageData sendMessageData = new SendMessageData();
					// The message is host followed by objectName, wrapped by getImageUrlToSend. It
					// reuses the entry's key so SendMessageTask updates that entry.
					sendMessageData.message = VIPChatUtils.getImageUrlToSend(upLoadData.host + upLoadData.objectName);
					sendMessageData.key = upLoadData.messageKey;
					SendMessageTask sendMessageTask = new SendMessageTask();
					sendMessageTask.execute(sendMessageData);

					// Clearing the flag lets the next onStart reload history again.
					mPickImage = false;
				}

				@Override
				public void onCanceled(CallRet ret) {
					mPickImage = false;
				}

				@Override
				public void onFailure(CallRet ret) {
					mPickImage = false;
				}

				@Override
				public void onProcess(Object fileParam, long current, long total) {
				}

				@Override
				public void onUploadContextCreate(Object fileParam, String oldUploadContext, String newUploadContext) {

				}

			});
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}
	}

}
