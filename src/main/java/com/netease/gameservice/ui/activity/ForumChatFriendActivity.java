/*
 * Shows the chat settings screen for one forum friend, filled from the intent extras "uid",
 * "userName" and "userAvatarUrl". onCreate binds the views, then fills the data, then attaches the
 * listeners. That order matters: initData sets the pin toggle before its listener exists, so
 * restoring the state writes nothing back. The pin state lives in the Commons key/value store
 * under "forum_chat_top_" plus the uid, and a stored value means pinned. Clearing the history
 * needs a confirm dialog and a background HTTP call, and a success is published through the static
 * mDeleteChat flag.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.LogHelper;

import org.json.JSONObject;

public class ForumChatFriendActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = ForumChatFriendActivity.class
			.getSimpleName();

	private String mUid;
	private String mUserName;
	private String mUserAvatarUrl;
	private ToggleButton mTopButton;
	private ImageView mAvatarImageView;
	private RelativeLayout mUserDetailLayout;

	/**
	 * Shared by all instances and set to true after a successful clear; nothing in this class
	 * resets it to false.
	 */
	public static boolean mDeleteChat = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_chat_friend_layout);

		initView();
		initData();
		initListener();
	}

	private void initView() {
		mTopButton = (ToggleButton) findViewById(R.id.top_chat_togglebutton);
		mAvatarImageView = (ImageView) findViewById(R.id.friend_avatar_imageview);
		mUserDetailLayout = (RelativeLayout) findViewById(R.id.user_detial_layout);
	}

	private void initData() {
		Intent intent = getIntent();
		// With no intent the three fields stay null, the text views keep their layout text, and
		// the avatar falls back to the placeholder below.
		if (intent != null) {
			mUid = intent.getStringExtra("uid");
			mUserName = intent.getStringExtra("userName");
			mUserAvatarUrl = intent.getStringExtra("userAvatarUrl");

			((TextView) findViewById(R.id.name_textview)).setText(mUserName);

			((TextView) findViewById(R.id.uid_textview)).setText("UID : "
					+ mUid);
		}

		((TextView) findViewById(R.id.titlebar_title)).setText("聊天信息");

		// Any URL that Commons.verifyURL rejects goes straight to the default avatar, with no
		// network load.
		if (Commons.verifyURL(mUserAvatarUrl)) {
			ForumHelper.setImageWithUrl(this, mAvatarImageView, mUserAvatarUrl,
					R.drawable.noavatar_middle);
		} else {
			mAvatarImageView.setImageResource(R.drawable.noavatar_middle);
		}

		// Only whether a value is stored matters here, not the timestamp itself; with no uid the
		// toggle keeps its layout default.
		if (mUid != null) {
			String key = "forum_chat_top_" + mUid;
			String value = Commons.queryCommon(ForumChatFriendActivity.this,
					key);
			if (value != null) {
				mTopButton.setChecked(true);
			} else {
				mTopButton.setChecked(false);
			}
		}
	}

	private void initListener() {
		((LinearLayout) findViewById(R.id.titlebar_back_btn))
				.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.clear_chat_layout))
				.setOnClickListener(this);
		mUserDetailLayout.setOnClickListener(this);
		mTopButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking stores the current epoch milliseconds under the key, which initData
				// later reads as pinned; unchecking deletes the key.
				String key = "forum_chat_top_" + mUid;
				if (isChecked) {
					Commons.insertOrReplaceCommon(ForumChatFriendActivity.this,
							key,
							String.valueOf(System.currentTimeMillis()));
				} else {
					Commons.deleteCommon(ForumChatFriendActivity.this, key);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_detial_layout:
			// 跳转到用户中心页
			ForumHelper.goToUserCenter(this, new Integer(mUid), mUserName);
			break;
		case R.id.clear_chat_layout:
			onClearPressed();
			break;
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private void onClearPressed() {
		final DialogNormal dialog = new DialogNormal(this,
				R.style.NoTitleDialog);
		dialog.setData("提醒", "确定删除与" + mUserName + "的聊天记录吗？", "取消", "确定");
		dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed first, and the request then runs off the main thread.
				dialog.dismiss();
				new DeleteChatTask().execute();
			}
		});
		dialog.show();
	}

	class DeleteChatTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String url = ForumUrlHelper.deleteMessageUrl(
					ForumChatFriendActivity.this, mUid);
			// The raw response body comes back unparsed; a null result is ignored in
			// onPostExecute, so nothing is shown.
			return ForumUrlHelper.doHttpWithCookieAndTry(
					ForumChatFriendActivity.this, url, null, 0);
		}

		@Override
		protected void onPostExecute(String result) {
			// Success means the JSON holds a "result" object whose "code" is 200, e.g.
			// {"result":{"code":200}}. Any other code shows nothing, and a parse failure,
			// including a missing "result" object, is only printed.
			if (result != null) {
				LogHelper.i(TAG, result);
				try {
					JSONObject obj = new JSONObject(result);
					JSONObject temObj = obj.optJSONObject("result");
					int code = temObj.optInt("code");
					if (200 == code) {
						mDeleteChat = true;
						Commons.showTips(ForumChatFriendActivity.this, "清空记录成功");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
