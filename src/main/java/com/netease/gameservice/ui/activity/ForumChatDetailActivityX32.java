/*
 * Shows a private-message conversation with one forum user and keeps it in sync with the server.
 * On every resume it fetches the newest page and then polls again every 15 seconds until pause.
 * Pulling down loads older pages one at a time. Sending posts the text, shows a local copy of it
 * at once, and schedules a refresh that swaps the copy for the server's version. All three tasks
 * share mChatDetailList, the page cursor, the busy flag and the form hash; a send only reaches the
 * server after a fetch has stored that hash.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumChatDetailItemX32;
import com.netease.gameservice.model.ForumProfileX32;
import com.netease.gameservice.ui.widget.DialogMenu;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.ui.widget.ToolboxForForum;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnEmotionSelectedListener;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumChatImageGetterX32;
import com.netease.gameservice.util.ForumChatTagHandler;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.HtmlHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Activity for one conversation; the other party comes from the launching intent and the signed-in
 * user's details come from the server response.
 */
public class ForumChatDetailActivityX32 extends BaseActivity implements OnClickListener{
	private final static String TAG = ForumChatDetailActivityX32.class.getSimpleName();
	
	private TextView mTitleTv;
	private ImageView mMoreImageView;
	private PullToRefreshListView mChatListView;
	private Button mSendButton;
	private EditText mContentEditText;
	private ToolboxForForum mToolboxWidget;
	private ImageView mFriendButton;

	/**
	 * Backing list for the adapter, oldest message first: history pages are inserted at the front
	 * and new messages appended at the end.
	 */
	private List<ForumChatDetailItemX32> mChatDetailList;
	private ChatDetailAdapter mChatAdapter;
	static final private String SENDING = "发送中...";
	private String mToUid;
	private String mUserName;
	private String mUserAvatarUrl;
	private ImageLoader mImageLoader;
	/**
	 * Filled by GetMessageTask from the response's formhash and required by SendMessageTask, which
	 * gives up while it is still null.
	 */
	private String mFormHash;
	private String mMeUid;
	private String mMeAvatarUrl;
	private String mMeName;
	/**
	 * Page number of the oldest page loaded so far, taken from the first fetch's "page" field and
	 * decremented by each successful history load.
	 */
	private int mPageIndex = 0;
	/**
	 * Set while a fetch or history task is running so the periodic timer skips a poll instead of
	 * starting an overlapping fetch.
	 */
	private boolean mGettingMessage = false;
	/**
	 * Ensures mPageIndex is taken from the server only once, so later polls do not reset the
	 * history cursor.
	 */
	private boolean isFirstGetData = true;
	/**
	 * A cancelled java.util.Timer cannot accept new tasks, so onResume builds a fresh one each
	 * time and onPause cancels it.
	 */
	private Timer mGetUnreadTimer;
	private final static int GET_UNREAD_DELAY = 15000; //15 seconds
	private final static int GET_UNREAD_PERIOD = 15000; //15 seconds
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_chat_detail_activity_layout_x32);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		initView();
		initData();
		initListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mToolboxWidget.setSelectedImages();
		// A static flag owned by ForumChatFriendActivityX32; when set, the shown messages are
		// dropped before the fresh fetch rebuilds the list.
		if (ForumChatFriendActivityX32.mDeleteChat) {
			mChatDetailList.clear();
			mChatAdapter.notifyDataSetChanged();
		}
		GetMessageTask getMessageTask = new GetMessageTask();
		getMessageTask.execute();
		
		// Polls after 15 s and then every 15 s; the task runs off the UI thread and only checks
		// the busy flag before starting another fetch.
		mGetUnreadTimer = new Timer();
		mGetUnreadTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!mGettingMessage) {
					GetMessageTask task = new GetMessageTask();
					task.execute();
				}
			}
		}, GET_UNREAD_DELAY, GET_UNREAD_PERIOD);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGetUnreadTimer.cancel();
	}

	private void initView() {
		mTitleTv = (TextView) findViewById(R.id.titlebar_title);
		mMoreImageView = (ImageView) findViewById(R.id.more_imageview);
		mSendButton = (Button) findViewById(R.id.send_button);
		mToolboxWidget = (ToolboxForForum)findViewById(R.id.tool_box_layout);
		mChatListView = (PullToRefreshListView) findViewById(R.id.chat_listview);
		mContentEditText = (EditText) findViewById(R.id.content_edittext);
		mContentEditText.setHint(getResources().getString(R.string.content_tips_chat));
		mFriendButton = (ImageView) findViewById(R.id.titlebar_right_button1);
		findViewById(R.id.titlebar_right_layout1).setVisibility(View.VISIBLE);
		
		// Only the top edge refreshes, and that pull is wired below to load older history.
		mChatListView.setMode(Mode.PULL_FROM_START);
		mChatListView.getLoadingLayoutProxy(true,false).setRefreshingLabel(getResources().getString(R.string.loading));
		mChatListView.getLoadingLayoutProxy(true,false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mChatListView.getLoadingLayoutProxy(true,false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
	}
	
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			// Extras read here identify the other party; mToUid also decides which messages render
			// on the left.
			mToUid = intent.getStringExtra("uid");
			mUserName = intent.getStringExtra("userName");
			mUserAvatarUrl = intent.getStringExtra("userAvatarUrl");
			mTitleTv.setText(mUserName);
		}
		
		RequestQueue requestQueue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
		mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(this));
		mChatDetailList = new ArrayList<ForumChatDetailItemX32>();
		// The adapter holds the same list instance, so tasks only mutate mChatDetailList and call
		// notifyDataSetChanged.
		mChatAdapter = new ChatDetailAdapter(this, mChatDetailList);
		mChatListView.setAdapter(mChatAdapter);
		mFriendButton.setBackgroundResource(R.drawable.icon_member);
	}
	
	private void initListener() {
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		mMoreImageView.setOnClickListener(this);
		mContentEditText.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		findViewById(R.id.titlebar_right_layout1).setOnClickListener(this);
		
		mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
				hideMoreLayoutAndInputMethod();
			}
		});
		
		mChatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideMoreLayoutAndInputMethod();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		
		mChatListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetHistoryTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}
		});
		
		mChatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, 
					int position, long id) {
				// Shifts the clicked row position down by one to index mChatDetailList, treating
				// row 0 as not backed by data.
				final int realPositon = position - 1;
				final ForumChatDetailItemX32 item = (ForumChatDetailItemX32)mChatDetailList.get(realPositon);
				
				final DialogMenu dialog = new DialogMenu(ForumChatDetailActivityX32.this);
				// Single-entry menu titled with the sender name; index 0 is the copy action, which
				// puts the raw message markup on the clipboard.
				dialog.setData(item.messageFrom, "复制", new DialogMenu.OnItemClickListener(){
					@Override
					@SuppressLint("NewApi")
					public void OnItemClick(int index) {
						if(index == 0){
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("copy", item.message);
							clipboard.setPrimaryClip(clip);
							new GSToast(ForumChatDetailActivityX32.this, "已复制到剪切板", 0).show();
						}
						dialog.dismiss();
					}
				});
				dialog.show();
				return true;
			}
		});
		
		mToolboxWidget.setOnVoiceInputListener(new ToolboxForForum.OnVoiceInputListener() {
			@Override
			public void onVoiceInput(String result) {
				// Voice results and emotion keys are inserted at the cursor rather than appended,
				// so text after the cursor stays in place.
				int index = mContentEditText.getSelectionStart();
				Editable editable = mContentEditText.getText();
				editable.insert(index, result);
			}
		});
		
		mToolboxWidget.setOnEmotionSelectedListener(new OnEmotionSelectedListener() {
			@Override
			public void onEmotionSelected(String key) {
				int index = mContentEditText.getSelectionStart();
				Editable editable = mContentEditText.getText();
				editable.insert(index, key);
			}
			
			@Override
			public void onEmotionDelete() {
				ForumHelper.deleteEmotionInEditText(mContentEditText);
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.send_button:
			onSendButtonPressed();
			break;
		case R.id.more_imageview:
			onMoreButtonPressed();
			break;
		case R.id.titlebar_right_layout1:
			onFriendButtonPressed();
			break;
		case R.id.content_edittext:
			mToolboxWidget.setVisibility(View.GONE);
			selectEndDelay();
			break;
		}
	}
	
	private void onSendButtonPressed() {
		String contentString = mContentEditText.getText().toString();
		if(contentString.length() == 0) {
			Commons.showTips(this, "发送内容不能为空");
			return;
		}
		
		if (contentString.contains("#")) {
		}
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
        InputMethodManager.HIDE_NOT_ALWAYS);
		
		// Disabled until SendMessageTask finishes, which re-enables it on success or failure,
		// preventing a double send.
		mSendButton.setEnabled(false);
		SendMessageTask sendMessageTask = new SendMessageTask();
		sendMessageTask.execute();
	}
	
	private void onMoreButtonPressed() {
		// Three-way toggle: hidden shows the toolbox with its chat menu; visible with the menu
		// already shown hides it; visible with another panel switches back to the menu.
		if (mToolboxWidget.getVisibility() == View.GONE) {
			
			mToolboxWidget.setVisibility(View.VISIBLE);
			
			mToolboxWidget.showMenuInChat();
		} else {
			if(mToolboxWidget.isMenuLauoutShown()){
				mToolboxWidget.setVisibility(View.GONE);
			} else {
				mToolboxWidget.showMenuLayout();
			}
		}
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		selectEndDelay();
	}
	
	private void selectEndDelay() {
		// Posts to the main thread after 200 ms, then moves the list to the position just past the
		// last message so the newest one is in view.
		Handler handler = new Handler();
		//延迟执行
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mChatListView.setSelectionPosition(mChatDetailList.size());
			}
		}, 200);
	}
	
	private void onFriendButtonPressed() {
		Intent intent = new Intent(ForumChatDetailActivityX32.this, ForumChatFriendActivityX32.class);
		intent.putExtra("uid", mToUid);
		intent.putExtra("userName", mUserName);
		intent.putExtra("userAvatarUrl", mUserAvatarUrl);
		intent.putExtra("formHash", mFormHash);
		startActivity(intent);
	}
	
	/**
	 * Opens the signed-in user's own profile, built from the values the last fetch stored; "from"
	 * is set to 1 for the target activity.
	 */
	private void onUserHeadPressed() {
		Intent intent = new Intent(ForumChatDetailActivityX32.this, ForumUserCenterActivityX32.class);
		intent.putExtra("from", 1);
		ForumProfileX32 profile = new ForumProfileX32();	
		profile.member_uid= mMeUid;
		profile.member_username = mMeName;
		profile.member_avatar = mMeAvatarUrl;
		intent.putExtra("intent_extra_flag_profile", profile);
		startActivity(intent);
	}

	private void hideMoreLayoutAndInputMethod() {
		if (mToolboxWidget.getVisibility() == View.VISIBLE) 
			mToolboxWidget.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private class ChatDetailAdapter extends BaseAdapter {

		/**
		 * Two view types let recycled rows keep the left or right layout they were inflated with,
		 * so the holder's views always match the item side.
		 */
		private int ITEM_VIEW_TYPE_COUNT = 2;
		private int ITEM_VIEW_TYPE_LEFT = 0;
		private int ITEM_VIEW_TYPE_RIGHT = 1;
		
		private List<ForumChatDetailItemX32> mDataList;
		private Context mContext;

		public ChatDetailAdapter(Context context, List<ForumChatDetailItemX32> dataList) {
			mDataList = dataList;
			mContext = context;
		}
		
		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return ITEM_VIEW_TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position) {
			ForumChatDetailItemX32 item = (ForumChatDetailItemX32)mDataList.get(position);
			// Messages whose sender id equals the other party's uid go left; everything else,
			// including local copies with an empty sender id, goes right.
			return item.messageFromId.equals(mToUid)? ITEM_VIEW_TYPE_LEFT:ITEM_VIEW_TYPE_RIGHT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated only when there is nothing to recycle; the holder caches its
			// child views in the row's tag.
			if (convertView == null) {
				
				if (getItemViewType(position) == ITEM_VIEW_TYPE_LEFT) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.forum_chat_item_left, parent, false);
				} else {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.forum_chat_item_right, parent, false);
				}
				viewHolder = new ViewHolder();
				viewHolder.ivUserHead = (RoundedImageView)convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView)convertView
						.findViewById(R.id.tv_sendtime);
				viewHolder.tvContent = (TextView)convertView
						.findViewById(R.id.tv_chatcontent);
				viewHolder.gvContent = (GifImageView)convertView
						.findViewById(R.id.emotion_gif);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			ForumChatDetailItemX32 item = (ForumChatDetailItemX32)mDataList.get(position);
			
			String dateLineString = ForumHelper.convertChatTimeStamp(item.dateLine);
			viewHolder.tvSendTime.setText(dateLineString);

			// Message HTML is parsed with an image getter sized to 160 dp and a custom tag
			// handler, then blank lines are trimmed before display.
			ForumChatImageGetterX32 imageGetter = 
					new ForumChatImageGetterX32(mContext, 
					viewHolder.tvContent, ScreenUtil.dip2px(160));
			Spanned spcontent = Html.fromHtml(item.message, 
					imageGetter, new ForumChatTagHandler(ForumChatDetailActivityX32.this));
			spcontent = HtmlHelper.removeBlankLines(spcontent);
			
			viewHolder.tvContent.setText(spcontent);
			
			// When an item has no avatar, one is built from the sender id and stored back on the
			// item, so later binds reuse it.
			if (item.avatar == null || item.avatar.isEmpty()) {
				item.avatar = ForumUrlHelperX32.makeAvatarUrl(
						ForumChatDetailActivityX32.this, 
						Integer.valueOf(item.messageFromId).intValue());
			}
			if (Commons.verifyURL(item.avatar)) {
				ImageListener listener = ImageLoader.getImageListener(
						viewHolder.ivUserHead, R.drawable.noavatar_middle, R.drawable.noavatar_middle);
				mImageLoader.get(item.avatar, listener);
			} else viewHolder.ivUserHead.setImageResource(R.drawable.noavatar_middle);
			
			// Tapping the other party's avatar opens the friend screen; tapping any other avatar
			// opens the signed-in user's profile.
			if (item.messageFromId.equals(mToUid)) {
				//他人点头像
				viewHolder.ivUserHead.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onFriendButtonPressed();
					}
				});
			} else {
				viewHolder.ivUserHead.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onUserHeadPressed();
					}
				});
			}
			
			return convertView;
		}
		
		class ViewHolder {
			public RoundedImageView ivUserHead;
			public TextView tvSendTime;
			public TextView tvContent;
			public int messageType;
			public GifImageView gvContent;
	    }
	}
	
	
	private class GetHistoryTask extends AsyncTask<Void, Void, String> {
		String message = "加载失败";
		@Override
		protected String doInBackground(Void... args) {
			String response = null;
			// Marks the activity busy so the timer does not start a poll while history is loading.
			mGettingMessage = true;
			try {
				// Short pause before the request; an interruption is only printed and the load
				// carries on.
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Page 1 is the oldest, so with mPageIndex at 1 or below there is nothing earlier and
			// the task returns null with the "no more" text to show.
			if (mPageIndex <= 1) {
				message = "已无更多";
				return response;
			} 
			// Requests the page just before the oldest loaded one; with mPageIndex 3 it fetches
			// page 2 and afterwards mPageIndex becomes 2.
			String url = ForumUrlHelperX32.chatDetailUrl(
					ForumChatDetailActivityX32.this, mToUid, mPageIndex - 1);
			response = ForumUrlHelperX32.doHttpWithCookieAndTry(
					ForumChatDetailActivityX32.this, url, null, 0);
			return response;
		}
		
		@Override
		protected void onPostExecute(String response) {
			mGettingMessage = false;
			mChatListView.onRefreshComplete();
			if (response == null) {
				Commons.showTips(ForumChatDetailActivityX32.this, message);
				return;
			} else {
				LogHelper.i(TAG, response);
				try {
					JSONArray listArray = null;
					int prevPageCount = 0;
					
					JSONObject jsonObject = new JSONObject(response);
					JSONObject variablesObject = jsonObject.getJSONObject("Variables");
					listArray = variablesObject.optJSONArray("list");
					if (listArray != null && listArray.length() > 0) {  //有消息
						prevPageCount = listArray.length();
						for (int i = 0; i < prevPageCount; i++) {
							JSONObject chatMessageObject = listArray.getJSONObject(i);
							ForumChatDetailItemX32 chatItem = 
									new ForumChatDetailItemX32(chatMessageObject);
							// Inserting at index i keeps the page's own order while placing the
							// whole page ahead of the messages already shown.
							mChatDetailList.add(i, chatItem);
						}
						// Only a non-empty page moves the cursor back; an empty or failed page
						// leaves it so the next pull retries the same page.
						mPageIndex = mPageIndex - 1;
						mChatAdapter.notifyDataSetChanged();

						//set selection
						mChatListView.setSelectionPosition(prevPageCount);
					} 
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private class SendMessageTask extends AsyncTask<Void, Void, String> {
		/**
		 * Captured when the task is created on the UI thread, so edits made while the request runs
		 * do not change what is sent or cleared.
		 */
		private final String mRawMessage = mContentEditText.getText().toString();

		@Override
		protected String doInBackground(Void... args) {
			String response = null;
			// Without a form hash from an earlier fetch no request is made, and onPostExecute
			// reports the send as failed.
			if (mFormHash == null) 
				return null;
			String contentString = mRawMessage;
			// The message and the user name are URL-encoded because they go into a form-encoded
			// POST body.
			contentString = Commons.getURLCode(contentString);
			String baseUrl = ForumHelper.getHostUrl(ForumChatDetailActivityX32.this);
			String url = baseUrl + "version=163&charset=utf-8&module=sendpm&pmsubmit=1";
			StringBuilder builder = new StringBuilder();
			builder.append("formhash=").append(mFormHash)
					.append("&message=")
					.append(contentString)
					.append("&username=")
					.append(Commons.getURLCode(mUserName));
			response = ForumUrlHelperX32.doHttpWithCookieAndTry(
					ForumChatDetailActivityX32.this, url, 
					builder.toString(), Request.Method.POST);
			return response;
		}
			
		@Override
		protected void onPostExecute(String response) {	
			mSendButton.setEnabled(true);
			if (response == null) {
				new GSToast(ForumChatDetailActivityX32.this, "发送消息失败", 0).show();
			} else {
				LogHelper.i(TAG, response);
				try {
					JSONObject resultObject = new JSONObject(response);
					JSONObject messageObject = resultObject.optJSONObject("Message");
					String messageval = messageObject.optString("messageval");
					// Success is detected by "success" appearing in messageval; any other value
					// shows the server's messagestr instead.
					if (messageval != null && messageval.contains("success")) {
						String contentString = mRawMessage;
						
						// Refresh one second after a confirmed send so the server's copy of the
						// message replaces the local one.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() { 
						     public void run() { 
						    	 new GetMessageTask().execute();
						     } 
						}, 1000);
						
						// messages with emotion tags show a placeholder until the refresh replaces them
						if (contentString.contains("#"))
							contentString = SENDING;
						// Messages containing "#" are replaced by the SENDING placeholder before
						// this conversion, and GetMessageTask later removes that placeholder.
						contentString = ForumHelper.convertToHtml(contentString);
						
						// Local copy with no pmId and an empty sender id: it renders on the right
						// and is removed by the next GetMessageTask merge.
						ForumChatDetailItemX32 item = new ForumChatDetailItemX32();
						item.dateLine = String.valueOf(System.currentTimeMillis());
						item.message = contentString;
						item.messageFromId = "";
						item.avatar = mMeAvatarUrl;
						item.messageFrom = mMeName;

						mChatDetailList.add(item);
						mChatAdapter.notifyDataSetChanged();
						mChatListView.setSelectionPosition(mChatDetailList.size());
						// Clears the input only if it still holds the sent text, so anything typed
						// during the request is kept.
						if (mContentEditText.getText().toString().equals(mRawMessage)) mContentEditText.setText("");
					} else {
						String messagestr = messageObject.optString("messagestr");
						Commons.showTips(ForumChatDetailActivityX32.this, messagestr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private class GetMessageTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... args) {
			String response = null;
			// Always fetches page 0, the newest messages, whether called from resume, the timer or
			// after a send.
			mGettingMessage = true;
			String url = ForumUrlHelperX32.chatDetailUrl(
					ForumChatDetailActivityX32.this, mToUid, 0);
			response = ForumUrlHelperX32.doHttpWithCookieAndTry(
					ForumChatDetailActivityX32.this, url, null, 0);
			return response;
		}
			
		@Override
		protected void onPostExecute(String response) {	
			mGettingMessage = false;
			if (response != null) {
				LogHelper.i(TAG, response);
				try {
					JSONArray listArray = null;
					
					JSONObject jsonObject = new JSONObject(response);
					JSONObject variablesObject = jsonObject.getJSONObject("Variables");
					// Refreshes the form hash and the signed-in user's uid, name and avatar on
					// every fetch; the uid must parse as an integer to build the avatar URL.
					mFormHash = variablesObject.optString("formhash");
					mMeUid = variablesObject.optString("member_uid");
					mMeName = variablesObject.optString("member_username");
					mMeAvatarUrl = ForumUrlHelperX32.makeAvatarUrl(
							ForumChatDetailActivityX32.this, 
							Integer.valueOf(mMeUid).intValue());
					if (isFirstGetData) {
						mPageIndex = Integer.valueOf(
								variablesObject.optString("page")).intValue();
						isFirstGetData = false;
					}
					listArray = variablesObject.optJSONArray("list");
					if (listArray != null && listArray.length() > 0) {  //有消息
						boolean isNewMessage = false;
						List<ForumChatDetailItemX32> removeList = 
								 new ArrayList<ForumChatDetailItemX32>();
						// Local copies, identified by the SENDING text or by a missing pmId, are
						// removed and force a merge so the server versions replace them.
						for (ForumChatDetailItemX32 tmpItem:mChatDetailList) {
							if (tmpItem.message != null && tmpItem.message.equals(SENDING)) {
								isNewMessage = true;
								removeList.add(tmpItem);
							} else if (tmpItem.message != null && tmpItem.pmId == null) {
								isNewMessage = true;
								removeList.add(tmpItem);
							}
						}
						for (ForumChatDetailItemX32 item : removeList)
							mChatDetailList.remove(item);
						
						// A merge is also needed when the newest server pmId differs from the last
						// local one, or when the list is empty.
						if(mChatDetailList.size() > 0) {
							JSONObject lastObject = listArray.getJSONObject(listArray.length()-1);
							ForumChatDetailItemX32 itemNew = new ForumChatDetailItemX32(lastObject);
							ForumChatDetailItemX32 itemOld = mChatDetailList.get(mChatDetailList.size() - 1);
							if (!itemNew.pmId.equals(itemOld.pmId))
								isNewMessage = true;
						} else {
							isNewMessage = true;
						}
						
						// Appends each server item whose pmId is not already present; with local
						// a, b, copy and server b, c the copy is removed and c appended, giving a,
						// b, c.
						if (isNewMessage) {
							for (int i = 0; i < listArray.length(); i++) {
								JSONObject chatMessageObject = listArray.getJSONObject(i);
								ForumChatDetailItemX32 chatItem = 
										new ForumChatDetailItemX32(chatMessageObject);
								boolean isExist = false;
								// Searches from the end, where recent pmIds most likely match, and
								// stops at the first match.
								for (int j = mChatDetailList.size() -1;j >=0 ; j--) { //下标
									if (chatItem.pmId.equals(mChatDetailList.get(j).pmId)) {
										isExist = true;
										break;
									}
								}
								if (!isExist) {
									mChatDetailList.add(chatItem);
								}
							}
							mChatAdapter.notifyDataSetChanged();
							mChatListView.setSelectionPosition(
									mChatDetailList.size());
						}
						
					} 
				} catch(Exception e) {
					e.printStackTrace();
				}
			} 
		}
	}
}
