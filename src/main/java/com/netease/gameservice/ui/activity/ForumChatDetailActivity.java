/*
 * Shows a one-to-one private message conversation with the forum user named by the "uid" intent
 * extra, keeps it updated by polling, and sends new messages. onResume fetches the list once and
 * starts a Timer that repeats the fetch every 15 seconds; onPause cancels it. GetMessageTask
 * rebuilds the shared mChatDetailList from the server's "pmlist" when it holds more entries than
 * are shown or a sending placeholder is pending. SendMessageTask first requests a form hash, then
 * posts the message and appends a local item on success. ChatDetailAdapter draws mChatDetailList,
 * putting messages from the other user on the left and all others on the right.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumChatDetailItem;
import com.netease.gameservice.ui.widget.DialogMenu;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.ui.widget.ToolboxForForum;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumChatImageGetter;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * One onClick switch handles the back button, send button, toolbox toggle, friend layout and input
 * box; list and toolbox events get their own listeners in initListener.
 */
public class ForumChatDetailActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = ForumChatDetailActivity.class.getSimpleName();

	private ChatDetailAdapter mChatAdapter;
	/**
	 * Shared by the adapter and both tasks; it is only changed in onResume and in onPostExecute
	 * callbacks, which all run on the main thread.
	 */
	private List<ForumChatDetailItem> mChatDetailList;

	private ListView mChatListView;

	private Button mSendButton;
	private EditText mContentEditText;
	private TextView mTitleTv;
	private ImageView mMoreImageView;
	private ImageView mFriendButton;
	private ToolboxForForum mToolboxWidget;

	private String mUid;
	private String mUserName;
	private String mMeName;
	private String mUserAvatarUrl;
	private String mMeAvatarUrl;
	/**
	 * Set true in GetMessageTask's doInBackground and false in its onPostExecute; the timer checks
	 * it so a poll is skipped while a fetch is in flight.
	 */
	private boolean mGettingMessage = false;
	private Timer mGetUnreadTimer;
	/**
	 * Placeholder text shown for a just-sent message that contains "#"; while any item holds it,
	 * GetMessageTask rebuilds the list even if the server count has not grown.
	 */
	private static final String SENDING = "发送中...";
	/**
	 * The first poll comes 15000 ms after resume, then one every 15000 ms.
	 */
	private static final int GET_UNREAD_DELAY = 1000 * 15;
	private static final int GET_UNREAD_PERIOD = 1000 * 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_chat_detail_activity_layout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// initView must run first because initData writes the title and adapter into the views it
		// finds, and initListener attaches to those same views.
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mToolboxWidget.setSelectedImages();

		//clear the list when the chat has been deleted
		if (ForumChatFriendActivity.mDeleteChat) {
			mChatDetailList.clear();
			mChatAdapter.notifyDataSetChanged();
		}

		//get message
		new GetMessageTask().execute();
		// A new Timer is needed on each resume because a java.util.Timer cannot schedule tasks
		// once it has been cancelled in onPause.
		mGetUnreadTimer = new Timer();
		mGetUnreadTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, not the main thread.
				if (!mGettingMessage)
					new GetMessageTask().execute();
			}
		}, GET_UNREAD_DELAY, GET_UNREAD_PERIOD);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//stop polling for new messages
		mGetUnreadTimer.cancel();
	}

	private void initView() {
		mTitleTv = (TextView) findViewById(R.id.titlebar_title);
		mMoreImageView = (ImageView) findViewById(R.id.more_imageview);
		mSendButton = (Button) findViewById(R.id.send_button);
		mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);
		mChatListView = (ListView) findViewById(R.id.chat_listview);
		mContentEditText = (EditText) findViewById(R.id.content_edittext);
		mContentEditText.setHint(getResources().getString(R.string.content_tips_chat));
		mFriendButton = (ImageView) findViewById(R.id.titlebar_right_button1);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.titlebar_right_layout1);
		// The right title-bar layout hosts the friend button and is hidden until this call.
		rl.setVisibility(View.VISIBLE);
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			// mUid is what the adapter and GetMessageTask compare messageFromId against to tell
			// the other user's messages from the rest.
			mUid = intent.getStringExtra("uid");
			mUserName = intent.getStringExtra("userName");
			mUserAvatarUrl = intent.getStringExtra("userAvatarUrl");
			mTitleTv.setText(mUserName);
		}
		mChatDetailList = new ArrayList<ForumChatDetailItem>();
		mChatAdapter = new ChatDetailAdapter(this, mChatDetailList);
		mChatListView.setAdapter(mChatAdapter);
		mFriendButton.setBackgroundResource(R.drawable.icon_member);
		// Starts a background load of the current user's name and avatar; it does not block, so
		// early sends may see them still unset.
		getMeMessage();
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
				// Tapping or scrolling the list closes both the toolbox and the soft keyboard.
				hideMoreLayoutAndInputMethod();
			}
		});

		mChatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideMoreLayoutAndInputMethod();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		mChatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is titled with the sender's name and offers one option, so index 0 is
				// the copy action.
				final ForumChatDetailItem item = mChatDetailList.get(position);
				final DialogMenu dialog = new DialogMenu(ForumChatDetailActivity.this);
				dialog.setData(item.messageFrom, "复制", new DialogMenu.OnItemClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void OnItemClick(int index) {
						if (index == 0) {
							//copy to clipboard
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							// Copies the stored message string, which the adapter renders as HTML,
							// so any markup in it is copied as well.
							ClipData clip = ClipData.newPlainText("copy", item.message);
							clipboard.setPrimaryClip(clip);
							new GSToast(ForumChatDetailActivity.this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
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
			public void onVoiceInput(String voiceResult) {
				// Inserts at the selection start; if a range is selected, the text goes before it
				// and nothing is replaced.
				int index = mContentEditText.getSelectionStart();
				Editable editable = mContentEditText.getText();
				editable.insert(index, voiceResult);
			}
		});

		mToolboxWidget.setOnEmotionSelectedListener(new ToolboxForForum.OnEmotionSelectedListener() {
			public void onEmotionSelected(String key) {
				int index = mContentEditText.getSelectionStart();
				Editable editable = mContentEditText.getText();
				editable.insert(index, key);
			}

			public void onEmotionDelete() {
				ForumHelper.deleteEmotionInEditText(mContentEditText);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
			// Tapping the input box hides the toolbox and scrolls the list to the end.
			mToolboxWidget.setVisibility(View.GONE);
			selectEndDelay();
			break;
		default:
			break;
		}
	}

	private void onSendButtonPressed() {
		//send message to server
		String content = mContentEditText.getText().toString();
		// Only a zero-length string is rejected; text made only of spaces is still sent.
		if (content.length() == 0) {
			Commons.showTips(this, "发送内容不能为空");
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// Disabled until SendMessageTask's onPostExecute re-enables it, so repeated taps
			// cannot start a second send.
			mSendButton.setEnabled(false);
			new SendMessageTask().execute();
		}
	}

	private void onMoreButtonPressed() {
		// Cycles the toolbox: hidden becomes visible with the chat menu, visible with the menu
		// shown becomes hidden, and visible with another panel switches back to the menu.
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
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		selectEndDelay();
	}

	/**
	 * Selecting position mChatDetailList.size() moves the list to its bottom; the 200 ms delay
	 * lets the keyboard or toolbox change settle first.
	 */
	private void selectEndDelay() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mChatListView.setSelection(mChatDetailList.size());
			}
		}, 200);
	}

	private void onFriendButtonPressed() {
		// Forwards the same three extras this screen received.
		Intent intent = new Intent(ForumChatDetailActivity.this, ForumChatFriendActivity.class);
		intent.putExtra("uid", mUid);
		intent.putExtra("userName", mUserName);
		intent.putExtra("userAvatarUrl", mUserAvatarUrl);
		startActivity(intent);
	}

	private void onUserHeadPressed() {
		Intent intent = new Intent(ForumChatDetailActivity.this, ForumUserCenterActivity.class);
		// Reached from avatars of messages not sent by the other user.
		intent.putExtra("from", 1);
		startActivity(intent);
	}

	private void hideMoreLayoutAndInputMethod() {
		if (mToolboxWidget.getVisibility() == View.VISIBLE) {
			mToolboxWidget.setVisibility(View.GONE);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void getMeMessage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// On a result code of 200, stores "avatar_uc" and member "username"; on any
				// failure both stay as they were, and GetMessageTask may still fill the avatar.
				String url = ForumHelper.getHostUrl(ForumChatDetailActivity.this) + "request_name=user_center";
				String out = ForumUrlHelper.doHttpWithCookieAndTry(ForumChatDetailActivity.this, url, null, 0);
				if (out != null) {
					try {
						JSONObject jsonObj = new JSONObject(out);
						JSONObject result = jsonObj.getJSONObject("result");
						int mCode = result.getInt("code");

						if (200 == mCode) {
							mMeAvatarUrl = jsonObj.getString("avatar_uc");
							JSONObject memberObj = jsonObj.getJSONObject("member");
							mMeName = memberObj.getString("username");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	/**
	 * Binds each ForumChatDetailItem to a left or right chat bubble layout and gives each avatar a
	 * click target.
	 */
	public class ChatDetailAdapter extends BaseAdapter {

		private List<ForumChatDetailItem> mDataList;
		private Context mContext;
		/**
		 * Two view types so ListView only recycles a row into a slot of the same side.
		 */
		private int ITEM_VIEW_TYPE_COUNT = 2;
		private int ITEM_VIEW_TYPE_LEFT = 0;
		private int ITEM_VIEW_TYPE_RIGHT = 1;

		public ChatDetailAdapter(Context context, List<ForumChatDetailItem> dataList) {
			this.mDataList = dataList;
			this.mContext = context;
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
			ForumChatDetailItem item = mDataList.get(position);
			// Locally appended items carry an empty messageFromId, so they never match mUid and
			// land on the right.
			if (item.messageFromId.equals(mUid)) {
				return ITEM_VIEW_TYPE_LEFT;
			} else {
				return ITEM_VIEW_TYPE_RIGHT;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Reusing convertView is valid because getItemViewType keeps left and right rows
			// apart.
			if (convertView == null) {
				if (getItemViewType(position) == ITEM_VIEW_TYPE_LEFT) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.forum_chat_item_left, parent, false);
				} else {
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
			ForumChatDetailItem item = mDataList.get(position);
			String time = ForumHelper.convertChatTime(item.dateLine);
			viewHolder.tvSendTime.setText(time);
			// A fresh image getter per bind ties loaded images to this row's TextView, while
			// Html.fromHtml turns the message markup into spans.
			ForumChatImageGetter imgGetter = new ForumChatImageGetter(mContext, viewHolder.tvContent);
			Spanned span = Html.fromHtml(item.message, imgGetter, null);
			viewHolder.tvContent.setText(span);
			// Falls back to the default avatar when the URL fails Commons.verifyURL.
			if (Commons.verifyURL(item.avatar)) {
				ForumHelper.setImageWithUrl(ForumChatDetailActivity.this, viewHolder.ivUserHead, item.avatar,
						R.drawable.noavatar_middle);
			} else {
				viewHolder.ivUserHead.setImageResource(R.drawable.noavatar_middle);
			}
			// Listeners are set on every bind because a recycled row may have belonged to the
			// other side's user.
			if (item.messageFromId.equals(mUid)) {
				viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ForumChatDetailActivity.this.onFriendButtonPressed();
					}
				});
			} else {
				viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ForumChatDetailActivity.this.onUserHeadPressed();
					}
				});
			}
			return convertView;
		}

		class ViewHolder {
			public RoundedImageView ivUserHead;
			public int messageType;
			public TextView tvSendTime;
			public TextView tvContent;
			public GifImageView gvContent;
		}

	}

	/**
	 * Sends in two requests: the first fetches a form hash, the second posts the message with that
	 * hash.
	 */
	private class SendMessageTask extends AsyncTask<Void, Void, String> {
		/**
		 * Captured when the task is constructed on the main thread, so edits made after pressing
		 * send do not change what is sent.
		 */
		private final String mRawMessage = mContentEditText.getText().toString();

		@Override
		protected String doInBackground(Void... params) {
			String formUrl = ForumUrlHelper.sendMessageFormUrl(ForumChatDetailActivity.this);
			String formReslut = ForumUrlHelper.doHttpWithCookieAndTry(ForumChatDetailActivity.this, formUrl, null, 0);
			if (formReslut != null) {
				LogHelper.i(TAG, "failed2:" + formReslut);
				try {
					// 解析文本
					JSONObject resultObject = new JSONObject(formReslut);
					JSONObject innerResultObject = resultObject.optJSONObject("result");
					int code = innerResultObject.optInt("code");

					// 判断是否请求成功
					if (code == 200) {
						// optString returns an empty string, not null, when "formhash" is absent,
						// so this branch runs whenever the code is 200.
						String formHash = resultObject.optString("formhash");
						if (formHash != null) {
							// The content and mUserName are URL-encoded as UTF-8 so they can be
							// sent in the form body.
							String message = Commons.getURLCode(mRawMessage, "UTF-8");
							StringBuilder sendParams = new StringBuilder();
							sendParams.append("request_name=pm&action=send&pmsubmit=yes&sendnew=yes&infloat=yes")
									.append("&formhash=").append(formHash).append("&msgto=")
									.append(Commons.getURLCode(mUserName, "UTF-8"))
									.append("&message=").append(message);

							String scriptUrl = ForumHelper.getHostUrl(ForumChatDetailActivity.this);
							String infoResult = ForumUrlHelper.doHttpWithCookieAndTry(ForumChatDetailActivity.this,
									scriptUrl, sendParams.toString(), 1);
							return infoResult;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reached when the form request returns null, the code is not 200 or parsing throws;
			// onPostExecute shows the same permission toast for each.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Re-enabled on every outcome, matching the disable in onSendButtonPressed.
			mSendButton.setEnabled(true);
			if (result == null) {
				new GSToast(ForumChatDetailActivity.this, "对不起，你没有发短消息的权限", Toast.LENGTH_SHORT).show();
			} else {
				LogHelper.i(TAG, "failed1:" + result);
				try {
					// 解析文本
					JSONObject resultObject = new JSONObject(result);
					JSONObject innerResultObject = resultObject.optJSONObject("result");
					int code = innerResultObject.optInt("code");
					String message = innerResultObject.optString("message");

					// 判断是否请求成功
					if (code == 200 || (code == 490 && message.contains("succe"))) {
						String text = mRawMessage;
						// Clears the box only if its text is unchanged since sending, so anything
						// typed during the request is kept.
						if (mContentEditText.getText().toString().equals(mRawMessage)) mContentEditText.setText("");
						// A message containing "#" is shown as the SENDING placeholder, and a
						// fetch 500 ms later replaces it with the server's copy.
						if (text.contains("#")) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									new GetMessageTask().execute();
								}
							}, 500);
							text = SENDING;
						}
						// This case still counts as success above, so the item is appended after
						// the toast.
						if (message.equals("credits_policy_lowerlimit")) {
							new GSToast(ForumChatDetailActivity.this, "发送消息失败：私信需扣除人气，您的人气已不足", Toast.LENGTH_SHORT).show();
						}
						LogHelper.i(TAG, "text:" + text);
						ForumChatDetailItem item = new ForumChatDetailItem();
						item.dateLine = Commons.timeStampToDate(System.currentTimeMillis());
						item.message = text;
						// Empty sender id places the item on the right; avatar and name may still
						// be null if getMeMessage has not finished.
						item.messageFromId = "";
						item.avatar = mMeAvatarUrl;
						item.messageFrom = mMeName;
						mChatDetailList.add(item);
						mChatAdapter.notifyDataSetChanged();
						mChatListView.setSelection(mChatDetailList.size());
					} else {
						// Any other code shows the server's "desc" text and adds nothing to the
						// list.
						Commons.showTips(ForumChatDetailActivity.this, innerResultObject.optString("desc"));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches the conversation and replaces the shown list when the server has more entries or a
	 * placeholder is waiting.
	 */
	class GetMessageTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			mGettingMessage = true;
			String url = ForumUrlHelper.chatDetailUrl(ForumChatDetailActivity.this, mUid, 5);
			String out = ForumUrlHelper.doHttpWithCookieAndTry(ForumChatDetailActivity.this, url, null, 0);
			return out;
		}

		@Override
		protected void onPostExecute(String result) {
			mGettingMessage = false;
			if (result != null) {
				LogHelper.i(TAG, "mess:" + result);
				try {
					// 解析文本
					JSONObject resultObject = new JSONObject(result);
					JSONObject innerResultObject = resultObject.optJSONObject("result");
					int code = innerResultObject.optInt("code");
					// 判断是否请求成功
					if (code == 200) {
						// preCount includes locally appended items: with 10 shown, a server list
						// of 12 rebuilds all 12, while a list of 10 changes nothing unless a
						// placeholder is present.
						int preCount = mChatDetailList.size();
						boolean needRefresh = false;
						for (ForumChatDetailItem item : mChatDetailList) {
							if (item.message != null && item.message.equals(SENDING)) {
								needRefresh = true;
								break;
							}
						}
						JSONArray listArray = resultObject.optJSONArray("pmlist");
						if (listArray.length() > preCount || needRefresh) {
							// The whole list is rebuilt from the server, so local items and
							// placeholders are replaced by the server's entries.
							mChatDetailList.clear();
							if (listArray != null) {
								for (int i = 0; i < listArray.length(); i++) {
									JSONObject resultObj = listArray.getJSONObject(i);
									ForumChatDetailItem newItem = new ForumChatDetailItem(resultObj);
									mChatDetailList.add(newItem);
									// If getMeMessage left mMeAvatarUrl unset, the first message
									// not from mUid that has an avatar supplies it.
									if (mMeAvatarUrl == null
											&& !newItem.messageFromId.equals(mUid)
											&& newItem.avatar != null) {
										mMeAvatarUrl = newItem.avatar;
									}
								}
							}
							mChatAdapter.notifyDataSetChanged();
							// Moves to the newest message after a rebuild, as after a send.
							mChatListView.setSelection(mChatDetailList.size());
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
