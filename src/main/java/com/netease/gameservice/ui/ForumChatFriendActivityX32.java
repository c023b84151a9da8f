/*
 * Shows a chat partner's details screen, with the UID, name, avatar URL and a form hash taken from
 * the launching Intent. A toggle pins the chat by storing or deleting a common key built from the
 * UID. onCreate binds the views, fills them, and only then attaches listeners. The profile row
 * opens the user center through ForumUrlHelperX32. The clear row asks for confirmation before
 * DeleteChatTask sends a delete request carrying the form hash. The response's Message object
 * decides success: success sets the static mDeleteChat flag, and failure shows the server's
 * message text.
 */
package com.netease.gameservice.ui;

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
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import org.json.JSONObject;

public class ForumChatFriendActivityX32 extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ForumChatFriendActivityX32.class.getSimpleName();
    private ToggleButton mTopButton;
    private RelativeLayout mUserDetailLayout;
    private ImageView mAvatarImageView;
    private String mUserName;
    private String mUserAvatarUrl;
    private String mUid;
    /**
     * Static, so it is shared by all instances. This class only ever sets it to true, after a
     * successful clear.
     */
    public static boolean mDeleteChat = false; //删除私信标记
    /**
     * Read from the Intent and passed, along with the UID, to the delete-URL builder; it is null
     * when the extra is absent.
     */
    private String mFormHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_chat_friend_layout);
        initView();
        initData();
        // Listeners are attached last, so restoring the toggle state in initData does not trigger
        // the listener and rewrite the stored pin key.
        initListener();
    }

    private void initView() {
        mTopButton = (ToggleButton) findViewById(R.id.top_chat_togglebutton);
        mAvatarImageView = (ImageView) findViewById(R.id.friend_avatar_imageview);
        mUserDetailLayout = (RelativeLayout) findViewById(R.id.user_detial_layout);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mUid = intent.getStringExtra("uid");
            mUserName = intent.getStringExtra("userName");
            mUserAvatarUrl = intent.getStringExtra("userAvatarUrl");
            mFormHash = intent.getStringExtra("formHash");

            ((TextView) findViewById(R.id.name_textview)).setText(mUserName);
            ((TextView) findViewById(R.id.uid_textview)).setText("UID : " + mUid);
        }

        ((TextView) findViewById(R.id.titlebar_title)).setText("聊天信息");

        // Falls back to the bundled default avatar when the URL does not pass Tools.verifyURL.
        if (Tools.verifyURL(mUserAvatarUrl)) {
            ForumHelper.setImageWithUrl(this, mAvatarImageView, mUserAvatarUrl, R.drawable.noavatar_middle);
        } else {
            mAvatarImageView.setImageResource(R.drawable.noavatar_middle);
        }

        // Only whether a value exists matters: for uid 1234 the key is "forum_chat_top_1234", and
        // any non-null stored value checks the toggle.
        if (mUid != null) {
            String key = "forum_chat_top_" + mUid;
            String value = Tools.queryCommon(this, key);
            if (value != null) {
                mTopButton.setChecked(true);
            } else {
                mTopButton.setChecked(false);
            }
        }

    }

    private void initListener() {
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.clear_chat_layout)).setOnClickListener(this);
        mUserDetailLayout.setOnClickListener(this);

        mTopButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton paramCompoundButton, boolean isChecked) {
                String key = "forum_chat_top_" + mUid;
                if (isChecked) {
                    // The stored value is the pin time in milliseconds; initData only tests that
                    // some value is present.
                    Tools.insertOrReplaceCommon(ForumChatFriendActivityX32.this, key, String.valueOf(System.currentTimeMillis()));
                } else {
                    Tools.deleteCommon(ForumChatFriendActivityX32.this, key);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        case R.id.user_detial_layout:
            // mUid must be a decimal integer string; Integer.valueOf throws NumberFormatException
            // for null or non-numeric text. The avatar URL is also handed to the user center.
            ForumUrlHelperX32.goToUserCenter(this, Integer.valueOf(mUid), mUserName, mUserAvatarUrl);
            break;
        case R.id.clear_chat_layout:
            onClearPressed();
            break;
        default:
            break;
        }
    }

    private void onClearPressed() {
        // The left button only closes the dialog; the right one closes it and starts the delete,
        // so the request runs only after explicit confirmation.
        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
        dialog.setData("提醒", "确定删除与" + mUserName + "的聊天记录吗？", "取消", "确定");
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                new DeleteChatTask().execute();
            }
        });
        dialog.show();
    }

    /**
     * Reads mUid and mFormHash on a worker thread in doInBackground, then updates the UI on the
     * main thread in onPostExecute.
     */
    private class DeleteChatTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... arg0) {
            String url = ForumUrlHelperX32.deleteMessageUrl(ForumChatFriendActivityX32.this, mUid, mFormHash);
            return ForumUrlHelperX32.doHttpWithCookieAndTry(ForumChatFriendActivityX32.this, url, null, 0);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result from the HTTP helper is ignored, so the user gets no tip at all.
            if (result != null) {
                LogHelper.i(TAG, result);
                try {
                	boolean isSuccess = false;
                	JSONObject rJson = new JSONObject(result);
                    // A missing "Message" object makes the next line throw NullPointerException,
                    // which the catch absorbs, along with malformed JSON, without a tip.
                    JSONObject message = rJson.optJSONObject("Message");
                    String msgval = message.optString("messageval");
                    if(msgval != null) {
                    	// Success is a substring test, so {"Message":{"messageval":"do_success"}}
                    	// counts, while any messageval without "success" takes the failure branch.
                    	isSuccess = msgval.contains("success");
                    }
                    if(isSuccess) {
                        ForumChatFriendActivityX32.mDeleteChat = true;
                        Tools.showTips(ForumChatFriendActivityX32.this, "清空记录成功");
                    } else {
                        // On failure the server's messagestr becomes the tip; org.json's optString
                        // gives an empty string if that field is absent.
                        Tools.showTips(ForumChatFriendActivityX32.this, message.optString("messagestr"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
