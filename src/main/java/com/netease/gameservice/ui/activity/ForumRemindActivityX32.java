/*
 * Runs a two-tab forum notice screen: one tab lists reply reminders and the other lists chats.
 * Picking reply on a reminder opens a bottom editor for answering that post. Pressing send runs a
 * chain of tasks. GetFormHashTask fetches a form hash and, if the forum asks for one, a
 * security-code challenge, which it shows in a dialog. SendImageAndPostTask then uploads the
 * images held in SelectImageAdapter's static selection list. Last, PostReplyTask fetches the quote
 * fields and submits the reply. The tasks pass their data through activity fields: the ids, the
 * form hash, the security values and the uploaded image URLs. mForbidPost keeps a new send from
 * starting while one is running, and mDialog is opened by one task and closed by another.
 */
package com.netease.gameservice.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogForSecurityCode;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.ForumChatListViewX32;
import com.netease.gameservice.ui.widget.ForumRemindListViewX32;
import com.netease.gameservice.ui.widget.ScrollViewNoIntercept;
import com.netease.gameservice.ui.widget.SelectImageAdapter;
import com.netease.gameservice.ui.widget.ToolboxForForum;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as the single click listener for every clickable view registered in onCreate, and tells
 * them apart by view id in onClick.
 */
public class ForumRemindActivityX32 extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ForumRemindActivityX32";
    /**
     * True while the reminder tab is shown; onClick checks it so that tapping the tab that is
     * already active changes nothing.
     */
    private boolean mRemind;
    private LinearLayout mChatLayout;
    private ImageView mNoticeImageView, mMoreNoticeImageView;
    private TextView mRemindTv, mChatTv;
    private View mLine1, mLine2;
    private ForumChatListViewX32 mChatListView;
    private ToolboxForForum mToolboxWidget;
    private ScrollViewNoIntercept mBottomLayout;
    private EditText mContentEditText;
    private InputMethodManager mInputMethodManager;
    /**
     * Ids of the post being answered, set only by the onReply callback; they stay 0 until a
     * reminder's reply action is used.
     */
    private int mFid, mTid, mPid;
    /**
     * Starts from the launching intent's "formhash" extra and is overwritten by GetFormHashTask
     * before each send; PostReplyTask refuses to post while it is null.
     */
    private String mFormhash;
    /**
     * Cookies and typed code come only from the security-code dialog and are sent only when
     * mNeedSecurityCode is true.
     */
    private String mCookies;
    private String mSecurityCode;
    private boolean mNeedSecurityCode = false;
    private String mSecurityHash;
    /**
     * Loading dialog created and shown in the SendImageAndPostTask constructor, and cancelled in
     * PostReplyTask.onPostExecute.
     */
    private Dialog mDialog;
    /**
     * Set on GetFormHashTask's background thread and cleared when the post finishes, when the code
     * fetch fails, or when the code dialog is dismissed; postReplyToThread does nothing while it
     * is true.
     */
    private boolean mForbidPost = false;
    /**
     * URLs of the images uploaded for the current send; they are appended to the message and
     * cleared after each post attempt.
     */
    private List<String> mImageUrlList;
    private ForumRemindListViewX32 mRemindListView;
    private RelativeLayout mRemindLayout;
    private AppDataHelper mAppDataHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_remind_layout_x32);
        mAppDataHelper = AppDataHelper.getInstance(this);
        mImageUrlList = new ArrayList<String>();
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        backLayout.setOnClickListener(this);
        TextView titleTv = (TextView) findViewById(R.id.titlebar_title);
        titleTv.setText(getResources().getString(R.string.forum_inform));
        RelativeLayout remindLayout = (RelativeLayout) findViewById(R.id.rlayout_forum_inform_remind);
        remindLayout.setOnClickListener(this);
        RelativeLayout chatLayout = (RelativeLayout) findViewById(R.id.rlayout_forum_inform_chat);
        chatLayout.setOnClickListener(this);
        ImageView moreImageView = (ImageView) findViewById(R.id.more_imageview);
        moreImageView.setOnClickListener(this);
        Button sendButton = (Button) findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);
        mNoticeImageView = (ImageView) findViewById(R.id.notice_imageview);
        mMoreNoticeImageView = (ImageView) findViewById(R.id.more_notice_imageview);
        mRemindTv = (TextView) findViewById(R.id.tv_forum_inform_remind);
        mChatTv = (TextView) findViewById(R.id.tv_forum_inform_chat);
        mLine1 = findViewById(R.id.v_forum_my_inform_line1);
        mLine2 = findViewById(R.id.v_forum_my_inform_line2);
        // Hides the chat tab's underline at start to match mRemind being true.
        mLine2.setVisibility(View.INVISIBLE);
        mBottomLayout = (ScrollViewNoIntercept) findViewById(R.id.forum_bottom_edit);
        mContentEditText = (EditText) findViewById(R.id.content_edittext);
        mContentEditText.setOnClickListener(this);
        mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);
        mRemindLayout = (RelativeLayout) findViewById(R.id.my_post_list1);
        mChatLayout = (LinearLayout) findViewById(R.id.my_post_list2);
        mRemind = true;
        // Each count falls back to 0 when the extra is absent, and all of them go straight to the
        // reminder list's init.
        int replyCount = getIntent().getIntExtra("count1", 0);
        int chatCount = getIntent().getIntExtra("count2", 0);
        int newMessageCount = getIntent().getIntExtra("count3", 0);
        mFormhash = getIntent().getStringExtra("formhash");
        // getExtras returns null when the intent has no extras, so the next line needs the
        // launching intent to carry at least one extra; a missing "new_msg" only yields a null
        // array.
        Bundle bundle = getIntent().getExtras();
        Parcelable[] newMessage = bundle.getParcelableArray("new_msg");
        mRemindListView = (ForumRemindListViewX32) findViewById(R.id.forum_remind_listview);
        mRemindListView.init(replyCount, chatCount, newMessageCount, newMessage);
        // Lets requestFocus in onReply move focus to the editor from touch mode, so the keyboard
        // shown there has a target.
        mContentEditText.setFocusableInTouchMode(true);
        mInputMethodManager = (InputMethodManager) mContentEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mRemindListView.setOnReplyInterface(new ForumRemindListViewX32.OnReplyInterface() {

            // Shows the editor with a hint naming the user and puts the cursor after any existing
            // text. It then stores the ids that the send tasks read later, so each new reply
            // choice retargets the draft without clearing it.
            @Override
            public void onReply(int fid, int tid, int pid, String username) {
                mBottomLayout.setVisibility(View.VISIBLE);
                mContentEditText.requestFocus();
                mContentEditText.setHint("回复" + username);
                mContentEditText.setSelection(mContentEditText.getText().toString().length());
                mInputMethodManager.showSoftInput(mContentEditText, 0);
                mFid = fid;
                mTid = tid;
                mPid = pid;
            }
        });
        mRemindListView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {

            // Any touch on the reminder list hides the editor and keyboard; returning false lets
            // the list still scroll and handle the touch.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mBottomLayout.setVisibility(View.GONE);
                mInputMethodManager.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
                return false;
            }
        });
        mChatListView = (ForumChatListViewX32) findViewById(R.id.chat_listview);
        mChatListView.setOnItemClickListener(new ForumChatListViewX32.OnItemClickListener() {

            @Override
            public void onItemClick(String uid, String userName, String userAvatarUrl) {
                Intent intent = new Intent(ForumRemindActivityX32.this, ForumChatDetailActivityX32.class);
                intent.putExtra("uid", uid);
                intent.putExtra("userName", userName);
                intent.putExtra("userAvatarUrl", userAvatarUrl);
                startActivity(intent);
            }
        });
        mChatListView.setOnReceiveNewMessageListener(new ForumChatListViewX32.OnReceiveNewMessageListener() {

            // Shows the new-message dot; onResume hides it again whenever the screen comes back.
            @Override
            public void onReceiveNewMessage() {
                mNoticeImageView.setVisibility(View.VISIBLE);
            }
        });


        mToolboxWidget.setOnVoiceInputListener(new ToolboxForForum.OnVoiceInputListener() {

            @Override
            public void onVoiceInput(String content) {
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
        mToolboxWidget.setOnFastInputListener(new ToolboxForForum.OnFastInputListener() {

            // Unlike voice and emotion input, fast input replaces the whole draft.
            @Override
            public void onFastInput(String content) {
                mContentEditText.setText(content);
            }
        });
        mToolboxWidget.setOnImageDeleteListener(new ToolboxForForum.OnImageDeleteListener() {
            @Override
            public void onImageDelete(String uri) {
                if (SelectImageAdapter.mSelectedImageList.size() > 0) {
                    mMoreNoticeImageView.setVisibility(View.VISIBLE);
                } else {
                    mMoreNoticeImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ForumChatFriendActivityX32.mDeleteChat is a static flag consumed once: when set, it is
        // reset and the chat list is reloaded with getData(true); otherwise the list is only
        // re-sorted.
        mNoticeImageView.setVisibility(View.GONE);
        if (ForumChatFriendActivityX32.mDeleteChat) {
            ForumChatFriendActivityX32.mDeleteChat = false;
            mChatListView.getData(true);
        } else {
            mChatListView.sortData();
        }

        // The toolbox and the dot are rebuilt from the static selection list, which the image
        // picker may have changed while this screen was hidden.
        mToolboxWidget.setSelectedImages();
        if (SelectImageAdapter.mSelectedImageList.size() > 0) {
            mMoreNoticeImageView.setVisibility(View.VISIBLE);
        } else {
            mMoreNoticeImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the editor hides the toolbox so the keyboard and the toolbox panel are not
            // open together.
            case R.id.content_edittext:
                mToolboxWidget.setVisibility(View.GONE);
                break;
            case R.id.send_button:
                onSendClick();
                break;
            case R.id.rlayout_forum_inform_remind:
                if (mRemind == false) {
                    mRemindTv.setTextColor(getResources().getColor(R.color.forum_tab_select_color));
                    mLine1.setVisibility(View.VISIBLE);
                    mChatTv.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));
                    mLine2.setVisibility(View.INVISIBLE);
                    mRemindLayout.setVisibility(View.VISIBLE);
                    mChatLayout.setVisibility(View.INVISIBLE);
                    mRemind = true;
                }
                break;
            case R.id.rlayout_forum_inform_chat:
                if (mRemind == true) {
                    // Leaving the reminder tab also closes the reply editor and keyboard, since
                    // replies are started only from reminders.
                    mBottomLayout.setVisibility(View.GONE);
                    mInputMethodManager.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
                    mRemindTv.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));
                    mLine1.setVisibility(View.INVISIBLE);
                    mChatTv.setTextColor(getResources().getColor(R.color.forum_tab_select_color));
                    mLine2.setVisibility(View.VISIBLE);
                    mRemindLayout.setVisibility(View.INVISIBLE);
                    mChatLayout.setVisibility(View.VISIBLE);
                    mRemind = false;
                }
                break;
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.more_imageview:
                onMoreClick();
                break;
            default:
                break;
        }

    }

    private void onMoreClick() {
        // Three-way toggle: a hidden toolbox opens on its menu, a toolbox showing the menu closes,
        // and a toolbox showing another panel switches back to the menu. The keyboard is hidden in
        // every case, which needs a focused view, since getCurrentFocus() is dereferenced.
        if (mToolboxWidget.getVisibility() == View.GONE) {
            mToolboxWidget.setVisibility(View.VISIBLE);
            mToolboxWidget.showMenuLayout();
        } else {
            if (mToolboxWidget.isMenuLauoutShown()) {
                mToolboxWidget.setVisibility(View.GONE);
            } else {
                mToolboxWidget.showMenuLayout();
            }
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void onSendClick() {
        postReplyToThread();
    }


    private void postReplyToThread() {
        // A tap while mForbidPost is true is ignored, so only one send chain runs from here at a
        // time.
        if (!mForbidPost) {
            new GetFormHashTask().execute();
        }
    }

    /**
     * Returns the security-code challenge when the forum requires one, and null otherwise or when
     * a request or parse fails.
     */
    private class GetFormHashTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            mForbidPost = true;
            mNeedSecurityCode = false;
            // The form URL depends on mFid and mTid, so this relies on onReply having run.
            String url = ForumUrlHelperX32.sendReplyFormUrl(ForumRemindActivityX32.this, mFid, mTid);
            String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumRemindActivityX32.this, url, null, 0);
            try {
                JSONObject json = new JSONObject(result);
                JSONObject variablesJson = json.optJSONObject("Variables");
                // If the response cannot be parsed, or "Variables" is missing, the exception is
                // caught and null is returned with mNeedSecurityCode still false. onPostExecute
                // then goes on to post using whatever mFormhash already held.
                mFormhash = variablesJson.optString("formhash");
                String seccodeStatus = variablesJson.optString("seccodecheck");
                // A "seccodecheck" value of "1" means a code is needed: a second request fetches
                // the hash, which is kept for PostReplyTask, and the challenge, which is returned
                // for the dialog.
                if (seccodeStatus != null && seccodeStatus.equals("1")) {
                    mNeedSecurityCode = true;
                    url = ForumUrlHelperX32.securityCodeHashUrl(ForumRemindActivityX32.this);
                    String content = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumRemindActivityX32.this, url, null, 0);
                    json = new JSONObject(content);
                    JSONObject seccodeJson = json.optJSONObject("Variables");
                    mSecurityHash = seccodeJson.optString("sechash");
                    return seccodeJson.optString("seccode");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result either means no code is needed, and posting starts right away, or that
            // the code fetch failed, and the flag is released with nothing sent.
            if (result == null) {
                if (!mNeedSecurityCode) {
                    new SendImageAndPostTask().execute();
                } else {
                    mForbidPost = false;
                }
            } else {
                // Confirming stores the dialog's cookies and the typed code, then starts the
                // upload and post. Because dismiss() also fires the listener below, mForbidPost is
                // already false while that confirmed send is running.
                final DialogForSecurityCode dialog = new DialogForSecurityCode(ForumRemindActivityX32.this, result);
                dialog.setOnConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCookies = dialog.getCookies();
                        mSecurityCode = dialog.getUserInput();
                        dialog.dismiss();
                        new SendImageAndPostTask().execute();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mForbidPost = false;
                    }
                });
                dialog.show();
            }
        }
    }


    /**
     * Makes two requests: the first fetches the quote fields for mPid, and the second submits the
     * reply with them. It returns the raw submit response, or null on any failure.
     */
    private class PostReplyTask extends AsyncTask<Integer, Void, String> {
        /**
         * Default failure text; it is replaced for a missing form hash, for a server message, or
         * on success.
         */
        private String mDescription = "回复失败";

        @Override
        protected String doInBackground(Integer... position) {
            String content = "";
            mContentEditText.getHint().toString();
            String result = null;
            // With no form hash, no request is made and the caller shows the credential failure
            // text.
            if (mFormhash == null) {
                mDescription = "回复失败，获取凭证失败";
            } else {
                try {
                    content = mContentEditText.getText().toString();
                    // Image URLs are added to the typed text first, and then the whole message is
                    // URL-encoded as UTF-8.
                    content = ForumHelper.appendImageUrl(content, mImageUrlList);
                    content = Commons.getURLCode(content, "UTF-8");
                    // Only this URL carries replysubmit=yes; quoteUrl below uses the same module
                    // without it, to read quote data.
                    String url = ForumHelper.getHostUrl(ForumRemindActivityX32.this)
                            + "version=163&charset=utf-8&module=sendreply&replysubmit=yes";
                    StringBuilder param = new StringBuilder();
                    param.append("&tid=").append(mTid).
                            append("&fid=").append(mFid).
                            append("&message=").append(content).
                            append("&formhash=").append(mFormhash);
                    String quoteUrl = ForumHelper.getHostUrl(ForumRemindActivityX32.this)
                            + "version=163&charset=utf-8&module=sendreply";
                    StringBuilder quoteTempParam = new StringBuilder();
                    quoteTempParam.append("&tid=").append(mTid).
                            append("&fid=").append(mFid).
                            append("&repquote=").append(mPid);
                    // getJSONObject throws if "Variables" is absent; the catch then leaves result
                    // null and nothing is submitted.
                    String quoteTemp = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumRemindActivityX32.this, quoteUrl, quoteTempParam.toString(), 1);
                    JSONObject json = new JSONObject(quoteTemp);
                    JSONObject variables = json.getJSONObject("Variables");
                    // Each notice field is URL-encoded separately before it is appended to the
                    // form body.
                    String noticeAuthor = Commons.getURLCode(variables.optString("noticeauthor"));
                    String noticeTrimStr = Commons.getURLCode(variables.optString("noticetrimstr"));
                    String noitceAuthorMsg = Commons.getURLCode(variables.optString("noticeauthormsg"));
                    param.append("&noticeauthor=").append(noticeAuthor);
                    param.append("&noticetrimstr=").append(noticeTrimStr);
                    param.append("&noticeauthormsg=").append(noitceAuthorMsg);
                    // The replied post id fills pid, reppid and reppost, and the thread id is
                    // repeated as ptid.
                    param.append("&pid=").append(mPid);
                    param.append("&ptid=").append(mTid);
                    param.append("&reppid=").append(mPid);
                    param.append("&reppost=").append(mPid);
                    // The security hash, the typed code and the dialog's cookies are added only
                    // when the form fetch asked for a code; otherwise the overload without cookies
                    // is used.
                    if (mNeedSecurityCode) {
                        param.append("&seccodehash=").append(mSecurityHash).append("&seccodeverify=").
                                append(mSecurityCode);
                        result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumRemindActivityX32.this, url, param.toString(), mCookies, 1);
                    } else {
                        result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumRemindActivityX32.this, url, param.toString(), 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs for every outcome: it frees sending, closes the loading dialog (inside try
            // because cancel may fail), and empties the image URL list so the next send starts
            // clean.
            mForbidPost = false;
            try {
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mImageUrlList.clear();
            // A null result shows mDescription, which is either the default text or the credential
            // failure text.
            if (result == null) {
                Commons.showTips(ForumRemindActivityX32.this, mDescription);
            } else {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.optJSONObject("Message");
                    String message = status.optString("messageval");
                    // Success is detected by "succeed" appearing in messageval. The static
                    // selection is cleared before the dot check, so that check always takes the
                    // GONE branch here.
                    if (message != null && message.contains("succeed")) {
                        SelectImageAdapter.mSelectedImageList.clear();
                        mContentEditText.setText("");
                        mToolboxWidget.setSelectedImages();
                        if (SelectImageAdapter.mSelectedImageList.size() > 0) {
                            mMoreNoticeImageView.setVisibility(View.VISIBLE);
                        } else {
                            mMoreNoticeImageView.setVisibility(View.GONE);
                        }
                        hideMoreLayoutAndInputMethod();
                        mContentEditText.setHint(getResources().getString(R.string.content_tips));
                        mDescription = "回复成功";
                    } else {
                        // Otherwise the server's messagestr is shown; a parse exception leaves the
                        // default failure text.
                        mDescription = status.optString("messagestr");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Commons.showTips(ForumRemindActivityX32.this, mDescription);
            }
        }
    }

    /**
     * Closes the toolbox and the keyboard; like onMoreClick, it needs getCurrentFocus() to return
     * a view.
     */
    private void hideMoreLayoutAndInputMethod() {
        if (mToolboxWidget.getVisibility() == View.VISIBLE) {
            mToolboxWidget.setVisibility(View.GONE);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The image selection is static and shared, so it is cleared on exit to keep it from
        // carrying over to the next screen that uses it.
        SelectImageAdapter.mSelectedImageList.clear();
    }

    /**
     * Uploads the selected images one by one, then starts PostReplyTask whatever the upload
     * outcomes.
     */
    private class SendImageAndPostTask extends AsyncTask<Void, Void, Void> {
        /**
         * The dialog is created and shown in the constructor, which runs on the thread that
         * creates the task (the UI thread in both places that create it), not inside
         * doInBackground.
         */
        public SendImageAndPostTask() {
            mDialog = DialogWithProgressbar.createLoadingDialog(ForumRemindActivityX32.this, "正在发送...");
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (String path : SelectImageAdapter.mSelectedImageList) {
                // A fresh token is fetched for each image from the URL stored under
                // "nos_token_url", which defaults to "".
                String getTokenUrl = mAppDataHelper.getString("nos_token_url", "");
                String tokenString = HttpHelper.doHttpGet(getTokenUrl);
                JSONObject json;
                try {
                    json = new JSONObject(tokenString);
                    int code = json.optInt("code");
                    // Only a code of 200 leads to an upload; the URL is recorded as host followed
                    // by objectName before doUpload runs. Other codes and parse errors skip that
                    // image.
                    if (code == 200) {
                        String token = json.optString("token");
                        String bucketName = json.optString("bucketName");
                        String objectName = json.optString("objectName");
                        mImageUrlList.add(json.optString("host") + json.optString("objectName"));
                        ForumHelper.doUpload(ForumRemindActivityX32.this, path, token, bucketName, objectName, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The post starts after the loop even if some or all images were skipped.
            new PostReplyTask().execute();
            return null;
        }
    }
}
