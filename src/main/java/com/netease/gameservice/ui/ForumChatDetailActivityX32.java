/*
 * Shows a one-to-one private-message conversation with a forum user and lets the current user send
 * replies. onResume runs GetMessageTask at once, then starts a Timer that repeats it every 15
 * seconds unless a fetch is flagged as running; onPause cancels the Timer. Each fetch stores the
 * form hash and the current user's uid, name and avatar URL, and the first fetch also stores the
 * page number, which GetHistoryTask counts down to prepend older pages when the list is pulled
 * down. SendMessageTask needs a form hash from an earlier fetch, appends a local row on success,
 * and schedules a fetch one second later that replaces local rows with server rows.
 * ChatDetailAdapter renders mChatDetailList, choosing a left or right layout by whether the sender
 * is the chat partner.
 */
package com.netease.gameservice.ui;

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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumChatDetailItemX32;
import com.netease.gameservice.model.ForumProfileX32;
import com.netease.gameservice.ui.widget.DialogMenu;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.ui.widget.ToastNormal;
import com.netease.gameservice.ui.widget.ToolboxForForum;
import com.netease.gameservice.util.ForumChatImageGetterX32;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ForumChatDetailActivityX32 extends BaseActivity implements View.OnClickListener {

	private static final String TAG = ForumChatDetailActivityX32.class.getSimpleName();
	/**
	 * The timer first fires this many milliseconds after the immediate fetch in onResume, then
	 * repeats every GET_UNREAD_PERIOD milliseconds.
	 */
	private static final int GET_UNREAD_DELAY = 15000;// 获取未读消息的时间间隔
	private static final int GET_UNREAD_PERIOD = 15000;
	/**
	 * Shown in place of a successfully sent message that contains "#"; GetMessageTask removes any
	 * row whose message equals this text.
	 */
	private static final String SENDING = "发送中...";

	private TextView mTitleTv;// 标题栏文字
	private ToolboxForForum mToolboxWidget;
	private PullToRefreshListView mChatListView;
	private EditText mContentEditText;

	private ImageView mFriendButton;
	private ImageView mMoreImageView;
	private Button mSendButton;

	private String mUserName;
	/**
	 * Each item's messageFromId is compared with this to pick the left layout and to decide which
	 * screen a tap on the avatar opens.
	 */
	private String mToUid;// 聊天对象的uid
	private String mUserAvatarUrl;
	private String mMeAvatarUrl;
	private String mMeName;
	private String mMeUid;
	/**
	 * Set from the server's "page" field on the first fetch only; GetHistoryTask requests
	 * mPageIndex - 1, decrements it after each non-empty page and stops requesting once it is 1 or
	 * less.
	 */
	private int mPageIndex = 0;
	/**
	 * Comes from the latest GetMessageTask response; until one has arrived, SendMessageTask sends
	 * nothing and reports failure. It is also passed on to the friend screen.
	 */
	private String mFormHash;

	private List<ForumChatDetailItemX32> mChatDetailList;// 聊天记录列表数据
	private ChatDetailAdapter mChatAdapter;// 聊天记录适配器
	/**
	 * Set by both fetch tasks in doInBackground and cleared in onPostExecute; the timer skips a
	 * tick while it is true.
	 */
	private boolean mGettingMessage = false;
	/**
	 * Keeps mPageIndex from being reset by later polls, which would restart history paging.
	 */
	private boolean isFirstGetData = true;

	private ImageLoader mImageLoader;
	/**
	 * A cancelled Timer cannot be scheduled again, so onResume creates a new one each time and
	 * onPause cancels it.
	 */
	private Timer mGetUnreadTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_chat_detail_activity_layout_x32);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 隐藏软键盘
		// initView must run first because initData and initListener use the views it looks up.
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mToolboxWidget.setSelectedImages();// 获取被选取的相片路径

		// Emptying the list makes the fetch below rebuild it, since GetMessageTask always merges
		// the server page into an empty list.
		if (ForumChatFriendActivityX32.mDeleteChat) {// 如果聊天记录在另外一个页面被删除，这里就要刷新数据
			mChatDetailList.clear();
			mChatAdapter.notifyDataSetChanged();
		}
		// Immediate fetch; the timer's first run only comes after GET_UNREAD_DELAY.
		new GetMessageTask().execute();
		mGetUnreadTimer = new Timer();
		mGetUnreadTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!mGettingMessage) {
					new GetMessageTask().execute();
				}
			}
		}, GET_UNREAD_DELAY, GET_UNREAD_PERIOD);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while the screen is not in the foreground.
		mGetUnreadTimer.cancel();
	}

	private void initView() {
		mTitleTv = (TextView) findViewById(R.id.titlebar_title);
		mMoreImageView = (ImageView) findViewById(R.id.more_imageview);
		mSendButton = (Button) findViewById(R.id.send_button);
		mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);

		mChatListView = (PullToRefreshListView) findViewById(R.id.chat_listview);
		mContentEditText = (EditText) findViewById(R.id.content_edittext);

		mFriendButton = (ImageView) findViewById(R.id.titlebar_right_button1);
		RelativeLayout rightFrameLayout1 = (RelativeLayout) findViewById(R.id.titlebar_right_layout1);
		rightFrameLayout1.setVisibility(View.VISIBLE);

		// Only pulling from the top is enabled, and that gesture loads older history rather than
		// reloading the newest page.
		mChatListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		// Labels are set on the start (top) loading layout only, matching the single enabled pull
		// direction.
		mChatListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.loading));
		mChatListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_load));
		mChatListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_load));
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			mToUid = intent.getStringExtra("uid");
			mUserName = intent.getStringExtra("userName");
			mUserAvatarUrl = intent.getStringExtra("userAvatarUrl");
			mTitleTv.setText(mUserName);
		}

		// Avatars are loaded through the application-wide Volley queue and the shared LRU image
		// cache.
		RequestQueue requestQueue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
		mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(this));
		mChatDetailList = new ArrayList<ForumChatDetailItemX32>();
		mChatAdapter = new ChatDetailAdapter(this, mChatDetailList);

		mChatListView.setAdapter(mChatAdapter);

		RelativeLayout.LayoutParams friendButtonLayoutParams = (RelativeLayout.LayoutParams) mFriendButton.getLayoutParams();
		// Makes the friend button two thirds as wide as it is tall, e.g. a height of 90 px gives a
		// width of 60 px.
		friendButtonLayoutParams.width = friendButtonLayoutParams.height * 2 / 3;
		mFriendButton.setBackgroundResource(R.drawable.menu_wo);
	}

	private void initListener() {
		LinearLayout leftFrameLayout = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		leftFrameLayout.setOnClickListener(this);
		mMoreImageView.setOnClickListener(this);
		mContentEditText.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		RelativeLayout rightFrameLayout1 = (RelativeLayout) findViewById(R.id.titlebar_right_layout1);
		rightFrameLayout1.setOnClickListener(this);

		mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideMoreLayoutAndInputMethod();
			}
		});
		mChatListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideMoreLayoutAndInputMethod();// 让表情或者更多布局和软键盘隐藏
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		// 下拉刷新事件
		mChatListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetHistoryTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});
		// 长按item, 弹出对话框, 复制到剪切板
		mChatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh list places its loading header at position 0, so the adapter
				// index is one less; a long press on the first message arrives as 1 and reads
				// index 0.
				position = position - 1;
				final ForumChatDetailItemX32 item = (ForumChatDetailItemX32) mChatDetailList.get(position);
				final DialogMenu dialog = new DialogMenu(ForumChatDetailActivityX32.this);
				// The dialog is titled with the sender's name and has one entry; index 0 copies
				// the item's raw message string, which may hold HTML, not the rendered text.
				dialog.setData(item.messageFrom, "复制", new DialogMenu.OnItemClickListener() {
					@Override
					@SuppressLint("NewApi")
					public void OnItemClick(int position) {
						if (position == 0) {
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("copy", item.message);
							clipboard.setPrimaryClip(clip);
							new ToastNormal(ForumChatDetailActivityX32.this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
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
			public void onVoiceInput(String content) {
				// Voice text is inserted at the cursor position instead of being appended.
				int index = mContentEditText.getSelectionStart();
				Editable editable = mContentEditText.getText();
				editable.insert(index, content);
			}
		});

		mToolboxWidget.setOnEmotionSelectedListener(new ToolboxForForum.OnEmotionSelectedListener() {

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
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the input closes the toolbox and, after a short delay, scrolls to the newest
		// message.
		case R.id.content_edittext: {
			mToolboxWidget.setVisibility(View.GONE);
			selectEndDelay();
			break;
		}
		case R.id.send_button: {
			onSendButtonPressed();
			break;
		}
		case R.id.more_imageview: {
			onMoreButtonPressed();
			break;
		}
		case R.id.titlebar_back_btn: {
			onBackPressed();
			break;
		}
		case R.id.titlebar_right_layout1: {
			onFriendButtonPressed();
			break;
		}
		default:
			break;
		}
	}

	private void onSendButtonPressed() {
		String content = mContentEditText.getText().toString();
		// Only a zero-length message is rejected; text made only of spaces is still sent.
		if (content.length() == 0) {
			Tools.showTips(this, "发送内容不能为空");
		} else {
			if (content.contains("#")) {
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// The task reads the EditText contents itself, and the field is cleared only after the
			// server reports success.
			new SendMessageTask().execute();
		}
	}

	private void onMoreButtonPressed() {
		// Three cases: a hidden toolbox is shown with the chat menu, a toolbox already showing its
		// menu is hidden, and a toolbox showing another panel switches to the menu.
		if (mToolboxWidget.getVisibility() == View.GONE) {
			mToolboxWidget.setVisibility(View.VISIBLE);
			mToolboxWidget.showMenuInChat();
		} else {
			if (mToolboxWidget.isMenuLauoutShown()) {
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
		// The 200 ms delay lets the keyboard or toolbox change the layout before scrolling;
		// because the header takes position 0, position size() is the last message.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mChatListView.setSelectionPosition(mChatDetailList.size());
			}
		}, 200);
	}

	// 好友信息
	private void onFriendButtonPressed() {
		Intent intent = new Intent(this, ForumChatFriendActivityX32.class);
		intent.putExtra("uid", mToUid);
		intent.putExtra("userName", mUserName);
		intent.putExtra("userAvatarUrl", mUserAvatarUrl);
		intent.putExtra("formHash", mFormHash);
		startActivity(intent);
	}

	// 我的profile
	private void onUserHeadPressed() {
		// Builds a minimal profile from the uid, name and avatar captured by the latest
		// GetMessageTask, so it is empty if no fetch has succeeded yet.
		Intent intent = new Intent(this, ForumUserCenterActivityX32.class);
		intent.putExtra("from", 1);
		ForumProfileX32 forumProfile = new ForumProfileX32();
		forumProfile.member_uid = mMeUid;
		forumProfile.member_username = mMeName;
		forumProfile.member_avatar = mMeAvatarUrl;
		intent.putExtra("intent_extra_flag_profile", forumProfile);
		startActivity(intent);
	}

	/**
	 * 隐藏表情和更多布局, 输入法
	 */
	private void hideMoreLayoutAndInputMethod() {
		// Called on every item tap and on every scroll state change.
		if (mToolboxWidget.getVisibility() == View.VISIBLE) {
			mToolboxWidget.setVisibility(View.GONE);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Reporting two view types makes ListView only pass back a recycled row of the same layout
	 * type, so partner and own rows never swap layouts.
	 */
	private class ChatDetailAdapter extends BaseAdapter {
		private int ITEM_VIEW_TYPE_LEFT = 0;
		private int ITEM_VIEW_TYPE_RIGHT = 1;
		private int ITEM_VIEW_TYPE_COUNT = 2;
		private List<ForumChatDetailItemX32> mDataList;
		private Context mContext;

		public ChatDetailAdapter(Context context, List<ForumChatDetailItemX32> list) {
			mDataList = list;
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
			ForumChatDetailItemX32 item = mDataList.get(position);
			// Partner messages use the left layout; every other row uses the right one, including
			// local rows whose messageFromId is empty.
			return item.messageFromId.equals(mToUid) ? ITEM_VIEW_TYPE_LEFT : ITEM_VIEW_TYPE_RIGHT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				if(getItemViewType(position) == ITEM_VIEW_TYPE_LEFT){
					convertView = LayoutInflater.from(mContext).inflate(R.layout.forum_chat_item_left, parent, false);
				} else{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.forum_chat_item_right, parent, false);
				}
				viewHolder = new ViewHolder();
				viewHolder.ivUserHead = (RoundedImageView) convertView.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				viewHolder.gvContent = (GifImageView) convertView.findViewById(R.id.emotion_gif);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ForumChatDetailItemX32 item = mDataList.get(position);
			
			String time = ForumHelper.convertChatTimeStamp(item.dateLine);
			viewHolder.tvSendTime.setText(time);
			// A new image getter bound to this row's TextView and given a width of 250 dp in
			// pixels is created on each bind, so inline images from the HTML load into the row
			// currently shown.
			ForumChatImageGetterX32 imgGetter = new ForumChatImageGetterX32(mContext, viewHolder.tvContent, Tools.converDpToPx(mContext, 250.0F));
			Spanned sp = Html.fromHtml(item.message, imgGetter , null);
			viewHolder.tvContent.setText(sp);
			
			// When an item has no avatar URL, one is built from the sender's numeric uid and
			// stored back into the item, so later binds reuse it.
			if (item.avatar == null || item.avatar.isEmpty()) {
				item.avatar = ForumUrlHelperX32.makeAvatarUrl(ForumChatDetailActivityX32.this, Integer.valueOf(item.messageFromId));
			}
			// URLs that fail Tools.verifyURL get the default avatar directly; for valid ones the
			// same drawable also serves as placeholder and error image.
			if (Tools.verifyURL(item.avatar)) {
				ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(viewHolder.ivUserHead, R.drawable.noavatar_middle, R.drawable.noavatar_middle);
				mImageLoader.get(item.avatar, imageListener);
			} else {
				viewHolder.ivUserHead.setImageResource(R.drawable.noavatar_middle);
			}
			
			// The listener is set again on every bind because recycled holders may have belonged
			// to the other sender.
			if(item.messageFromId.equals(mToUid)){
				viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						onFriendButtonPressed();
					}});
			} else{
				viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						onUserHeadPressed();
					}});
			}
			
			return convertView;
		}

		class ViewHolder {
			public RoundedImageView ivUserHead;
			public TextView tvSendTime;
			public TextView tvContent;
			public GifImageView gvContent;
			public int messageType;
		}

	}

	private class SendMessageTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... voids) {
			String result = null;
			// Without a form hash the task returns null, which onPostExecute reports as a failed
			// send.
			if (mFormHash != null) {
				String content = mContentEditText.getText().toString();
				// The message and user name are URL-encoded before being joined into the form
				// body.
				content = Tools.getURLCode(content);
				String url = ForumHelper.getHostUrl(ForumChatDetailActivityX32.this) + "version=163&charset=utf-8&module=sendpm&pmsubmit=1";
				StringBuilder params = new StringBuilder();
				params.append("formhash=").append(mFormHash).append("&message=").append(content).append("&username=")
						.append(Tools.getURLCode(mUserName));
				result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumChatDetailActivityX32.this, url, params.toString(), 1);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				new ToastNormal(ForumChatDetailActivityX32.this, "发送消息失败", Toast.LENGTH_SHORT).show();
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject jObject = new JSONObject(result);
					// A reply counts as sent when Message.messageval contains "success"; otherwise
					// the server's messagestr is shown as the tip.
					JSONObject messageObject = jObject.optJSONObject("Message");
					String messageval = messageObject.optString("messageval");
					if (messageval != null && messageval.contains("success")) {
						String content = mContentEditText.getText().toString();
						// Fetching one second later brings in the server's copy of the message,
						// and GetMessageTask then drops this local row.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								new GetMessageTask().execute();
							}
						}, 1000);
						// A message containing "#" is shown as the SENDING text until the server
						// copy arrives.
						if (content.contains("#")) {
							content = SENDING;
						}
						content = ForumHelper.convertToHtml(content);
						ForumChatDetailItemX32 item = new ForumChatDetailItemX32();
						item.dateLine = String.valueOf(System.currentTimeMillis());
						item.message = content;
						// An empty sender id places the row on the right; no pmId is set here, so
						// GetMessageTask removes the row on its next pass.
						item.messageFromId = "";
						item.avatar = mMeAvatarUrl;
						item.messageFrom = mMeName;
						mChatDetailList.add(item);
						mChatAdapter.notifyDataSetChanged();
						mChatListView.setSelectionPosition(mChatDetailList.size());
						// The input is cleared only on success, so text that failed to send stays
						// in the field.
						mContentEditText.setText("");
					} else {
						String messagestr = messageObject.optString("messagestr");
						Tools.showTips(ForumChatDetailActivityX32.this, messagestr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 加载历史记录
	 */
	private class GetHistoryTask extends AsyncTask<Void, Void, String> {
		String message = "加载失败";

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			mGettingMessage = true;
			try {
				// Each history load waits 300 ms before deciding, including when no older page
				// remains.
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Example: if the first fetch reported page 3, pulls request page 2, then page 1, and
			// a third pull makes no request and shows the "no more" tip.
			if (mPageIndex <= 1) {
				message = "已无更多";
			} else {
				String url = ForumUrlHelperX32.chatDetailUrl(ForumChatDetailActivityX32.this, mToUid, mPageIndex - 1);
				result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumChatDetailActivityX32.this, url, null, 0);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			mGettingMessage = false;
			// The pull indicator is stopped whatever the outcome.
			mChatListView.onRefreshComplete();
			if (result == null) {
				Tools.showTips(ForumChatDetailActivityX32.this, message);
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject jObject = new JSONObject(result);
					JSONObject variableObject = jObject.getJSONObject("Variables");
					JSONArray jArray = variableObject.optJSONArray("list");
					if (jArray != null && jArray.length() > 0) {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jsonObject = jArray.getJSONObject(i);
							ForumChatDetailItemX32 item = new ForumChatDetailItemX32(jsonObject);
							// Inserting at index i keeps the page in server order above the rows
							// already in the list; e.g. a page of three rows goes to indexes 0, 1
							// and 2.
							mChatDetailList.add(i, item);
						}
						// The index moves back only after a non-empty page, so an empty page
						// repeats the same request on the next pull.
						mPageIndex = mPageIndex - 1;
						mChatAdapter.notifyDataSetChanged();
						// Moving the selection by the number of inserted rows keeps the view near
						// where the reader was, instead of jumping to the top.
						mChatListView.setSelectionPosition(jArray.length());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class GetMessageTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			String result = null;
			mGettingMessage = true;
			// Polling always passes page 0; the response's own page field is what history paging
			// starts from.
			String url = ForumUrlHelperX32.chatDetailUrl(ForumChatDetailActivityX32.this, mToUid, 0);
			result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumChatDetailActivityX32.this, url, null, 0);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			mGettingMessage = false;
			if (result != null) {
				LogHelper.i(TAG, result);
				try {
					JSONObject resultObject = new JSONObject(result);
					JSONObject variableObject = resultObject.getJSONObject("Variables");

					// Every successful poll refreshes the form hash and the current user's
					// identity used for sending and for own avatars.
					mFormHash = variableObject.optString("formhash");
					mMeUid = variableObject.optString("member_uid");
					mMeName = variableObject.optString("member_username");
					// An empty or non-numeric member_uid makes Integer.valueOf throw; the catch
					// below takes it, so that poll leaves the list unchanged.
					mMeAvatarUrl = ForumUrlHelperX32.makeAvatarUrl(ForumChatDetailActivityX32.this, Integer.valueOf(mMeUid));

					if (isFirstGetData) {
						// An empty or non-numeric "page" value throws here before isFirstGetData
						// is cleared, so the next poll tries again.
						mPageIndex = Integer.valueOf(variableObject.optString("page"));
						isFirstGetData = false;
					}

					JSONArray jArray = variableObject.optJSONArray("list");
					if (jArray != null && jArray.length() > 0) {
						// Local rows (SENDING placeholders or rows with no pmId) are collected
						// first and removed afterwards, because removing during the for-each loop
						// would throw ConcurrentModificationException.
						boolean mustRefresh = false;
						List<ForumChatDetailItemX32> mustDelete = new ArrayList<ForumChatDetailItemX32>();
						for (ForumChatDetailItemX32 item : mChatDetailList) {
							if (item.message != null && item.message.equals(SENDING)) {
								mustRefresh = true;
								mustDelete.add(item);
							} else if(item.message!=null && item.pmId == null){
								mustRefresh = true;
								mustDelete.add(item);
							}
						}
						for (ForumChatDetailItemX32 item : mustDelete) {
							mChatDetailList.remove(item);
						}
						// A refresh is needed when the server's last pmId differs from the list's
						// last pmId, or when the list is empty; if the last pmIds match and no
						// local rows were removed, the list is left as it is.
						boolean shouldRefresh = false;
						if (mChatDetailList.size() > 0) {
							JSONObject jsonObject = jArray.getJSONObject(jArray.length() - 1);
							ForumChatDetailItemX32 item = new ForumChatDetailItemX32(jsonObject);
							ForumChatDetailItemX32 itemlast = mChatDetailList.get(mChatDetailList.size() - 1);
							if (!item.pmId.equals(itemlast.pmId)) {
								shouldRefresh = true;
							}
						} else {
							shouldRefresh = true;
						}

						if (mustRefresh || shouldRefresh) {
							// Each server row is appended only if no row in the list has the same
							// pmId, searching from the end; e.g. a list holding 10 and 11 and a
							// reply of 10, 11, 12 gains only 12.
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jsonObject = jArray.getJSONObject(i);
								ForumChatDetailItemX32 item = new ForumChatDetailItemX32(jsonObject);
								boolean isNewMsg = true;
								for (int j = mChatDetailList.size() - 1; j >= 0; j--) {
									ForumChatDetailItemX32 dstItem = mChatDetailList.get(j);
									if (item.pmId.equals(dstItem.pmId)) {
										isNewMsg = false;
										break;
									}
								}
								if (isNewMsg) {
									mChatDetailList.add(item);
								}
							}
							mChatAdapter.notifyDataSetChanged();
							// After merging, the list scrolls to the newest message.
							mChatListView.setSelectionPosition(mChatDetailList.size());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
