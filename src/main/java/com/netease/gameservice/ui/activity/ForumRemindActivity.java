/*
 * Hosts a forum notification screen with two tabs, a reminder list and a chat list, plus a bottom
 * reply bar whose toolbox offers emotions, voice, quick phrases and images. Picking reply on a
 * reminder opens the bar and stores the target forum, thread and post ids in mFid, mTid and mPid.
 * Send shows a loading dialog and runs SendImageAndPostTask, which uploads every image in the
 * static SelectImageAdapter.mSelectedImageList and collects their URLs in mImageUrlList. It then
 * starts PostReplyTask, which fetches form credentials, posts the reply and reports the outcome.
 * The shared image list is read by the toolbox, by onResume and by both tasks.
 */
package com.netease.gameservice.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.ForumChatListView;
import com.netease.gameservice.ui.widget.ForumChatListView.OnItemClickListener;
import com.netease.gameservice.ui.widget.ForumChatListView.OnReceiveNewMessageListener;
import com.netease.gameservice.ui.widget.ForumRemindListView;
import com.netease.gameservice.ui.widget.ForumRemindListView.OnReplyInterface;
import com.netease.gameservice.ui.widget.ScrollViewNoIntercept;
import com.netease.gameservice.ui.widget.SelectImageAdapter;
import com.netease.gameservice.ui.widget.ToolboxForForum;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnEmotionSelectedListener;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnFastInputListener;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnImageDeleteListener;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnVoiceInputListener;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All clickable views registered in onCreate send their clicks to this one onClick, which picks
 * the action from the view id.
 */
public class ForumRemindActivity extends BaseActivity implements OnClickListener {
    private final static String TAG = "ForumRemindActivity";
    /**
     * True while the reminder tab is shown. onClick checks it so that tapping the tab that is
     * already selected does nothing.
     */
    private boolean mRemind;
    private ImageView mNoticeImageView;
    private TextView mRemindTv;
    private TextView mChatTv;
    private View mLine1;
    private View mLine2;
    private RelativeLayout mRemindLayout;
    private LinearLayout mChatLayout;
    private ImageView mMoreNoticeImageView;
    private ScrollViewNoIntercept mBottomLayout;
    private EditText mContentEditText;
    private ForumRemindListView mRemindListView;
    private ForumChatListView mChatListView;
    private ToolboxForForum mToolboxWidget;
    private InputMethodManager mInputMethodManager;
    /**
     * mFid, mTid and mPid stay 0 until onReply fills them. PostReplyTask reads them, so a reply
     * goes to whichever reminder was picked last.
     */
    private int mFid;
    private int mPid;
    private int mTid;

    private Dialog mDialog;
    private AppDataHelper mAppDataHelper;
    /**
     * Filled with host plus objectName by SendImageAndPostTask and read by PostReplyTask.
     * PostReplyTask.onPostExecute clears it on every outcome, so URLs never carry over to the next
     * send.
     */
    private List<String> mImageUrlList;

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_remind_layout);
        mAppDataHelper = AppDataHelper.getInstance(this);
        mImageUrlList = new ArrayList<String>();
        
        LinearLayout backBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        backBtn.setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.titlebar_title);
        textView.setText(getResources().getString(R.string.forum_inform));
        
        RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.rlayout_forum_inform_remind);
        rlayout.setOnClickListener(this);
        rlayout = (RelativeLayout) findViewById(R.id.rlayout_forum_inform_chat);
        rlayout.setOnClickListener(this);

        ImageView imageView = (ImageView) findViewById(R.id.more_imageview);
        imageView.setOnClickListener(this);

        Button button = (Button) findViewById(R.id.send_button);
        button.setOnClickListener(this);

        mNoticeImageView = (ImageView) findViewById(R.id.notice_imageview);
        mMoreNoticeImageView = (ImageView) findViewById(R.id.more_notice_imageview);
        mRemindTv = (TextView) findViewById(R.id.tv_forum_inform_remind);
        mChatTv = (TextView) findViewById(R.id.tv_forum_inform_chat);
        mLine1 = findViewById(R.id.v_forum_my_inform_line1);
        mLine2 = findViewById(R.id.v_forum_my_inform_line2);
        // The reminder tab is the default, so only its underline starts visible.
        mLine2.setVisibility(View.INVISIBLE);
        
        mBottomLayout = (ScrollViewNoIntercept) findViewById(R.id.forum_bottom_edit);
        mContentEditText = (EditText) findViewById(R.id.content_edittext);
        mContentEditText.setOnClickListener(this);
        mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);
        mRemindLayout = (RelativeLayout) findViewById(R.id.my_post_list1);
        mChatLayout = (LinearLayout) findViewById(R.id.my_post_list2);
        mRemind = true;

        // The three counts and the "new_msg" array go straight to the reminder list. getExtras()
        // is dereferenced directly, so the starting intent must carry extras.
        int count1 = this.getIntent().getIntExtra("count1", 0);
        int count2 = this.getIntent().getIntExtra("count2", 0);
        int count3 = this.getIntent().getIntExtra("count3", 0);
        Parcelable[] msgArr = this.getIntent().getExtras().getParcelableArray("new_msg");
        mRemindListView = (ForumRemindListView) findViewById(R.id.forum_remind_listview);
        mRemindListView.init(count1, count2, count3, msgArr);

        mContentEditText.setFocusableInTouchMode(true);
        mInputMethodManager = (InputMethodManager) mContentEditText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        mRemindListView.setOnReplyInterface(new OnReplyInterface() {

            // Shows the bar, focuses the field, puts the user name in the hint and opens the
            // keyboard. The ids are kept so the later send knows its target.
            public void onReply(int fid, int tid, int pid, String userName) {
                mBottomLayout.setVisibility(View.VISIBLE);
                mContentEditText.requestFocus();
                mContentEditText.setHint("回复" + userName);
                // Places the cursor after any text already typed, so new input is appended.
                mContentEditText.setSelection(mContentEditText.getText().toString().length());
                mInputMethodManager.showSoftInput(mContentEditText, 0); 

                mFid = fid;
                mTid = tid;
                mPid = pid;
            }
        });

        // Any touch on the reminder list closes the reply bar and keyboard. Returning false leaves
        // the event unconsumed, so the list still scrolls and handles taps.
        mRemindListView.getRefreshableView().setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                mBottomLayout.setVisibility(View.GONE);
                mInputMethodManager.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
                return false;
            }
        });

        mChatListView = (ForumChatListView) findViewById(R.id.chat_listview);
        mChatListView.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(String uid, String userName, String userAvatarUrl) {
                Intent intent = new Intent(ForumRemindActivity.this, ForumChatDetailActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("userName", userName);
                intent.putExtra("userAvatarUrl", userAvatarUrl);
                startActivity(intent);
            }
        });
        
        // Shows the new-message dot on the chat tab; onResume hides it again.
        mChatListView.setOnReceiveNewMessageListener(new OnReceiveNewMessageListener() {
            public void onReceiveNewMessage() {
                mNoticeImageView.setVisibility(View.VISIBLE);
            }
        });

        mToolboxWidget.setOnVoiceInputListener(new OnVoiceInputListener() {

            public void onVoiceInput(String result) {
                // Voice results are inserted at the cursor position, not appended, so text around
                // the cursor is kept.
                int index = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(index, result);
            }
        });

        mToolboxWidget.setOnEmotionSelectedListener(new OnEmotionSelectedListener() {

            // The emotion key string is inserted at the cursor, the same way voice input is.
            public void onEmotionSelected(String key) {
                int index = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(index, key);
            }

            // Removal is left to ForumHelper.deleteEmotionInEditText, which takes only the field.
            public void onEmotionDelete() {
                ForumHelper.deleteEmotionInEditText(mContentEditText);
            }
        });
        
        mToolboxWidget.setOnFastInputListener(new OnFastInputListener(){
            public void onFastInput(String content) {
                // A quick phrase replaces the whole field content rather than inserting at the
                // cursor.
                mContentEditText.setText(content);
            }
        });
        
        mToolboxWidget.setOnImageDeleteListener(new OnImageDeleteListener() {
            public void onImageDelete(String imagePath) {
                // The dot on the more button reflects whether any images remain selected after a
                // deletion.
                if (SelectImageAdapter.mSelectedImageList.size() > 0) {
                    mMoreNoticeImageView.setVisibility(View.VISIBLE);
                } else {
                    mMoreNoticeImageView.setVisibility(View.GONE);
                }
            }
        });
    };
    
    protected void onResume() {
        super.onResume();
        
        // The chat dot is cleared each time the screen returns to the front.
        mNoticeImageView.setVisibility(View.GONE);
        // The static flag is reset before reloading, so one delete causes exactly one full reload
        // with getData(true). Otherwise the existing chat data is only re-sorted.
        if (ForumChatFriendActivity.mDeleteChat) {
            ForumChatFriendActivity.mDeleteChat = false;
            mChatListView.getData(true);
        } else {
            mChatListView.sortData();
        }
        
        // Re-syncs the toolbox with the static selection list, then sets the more-button dot from
        // that list's size.
        mToolboxWidget.setSelectedImages();
        if (SelectImageAdapter.mSelectedImageList.size() > 0) {
            mMoreNoticeImageView.setVisibility(View.VISIBLE);
        } else {
            mMoreNoticeImageView.setVisibility(View.GONE);
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.content_edittext:
                // Tapping the text field hides the toolbox, so the toolbox and the keyboard are
                // not shown together.
                mToolboxWidget.setVisibility(View.GONE);
                break;
                
            case R.id.send_button:
                onSendClick();
                break;

            case R.id.rlayout_forum_inform_remind:
                // Switches to the reminder tab: its text gets the selected colour and its
                // underline and list become visible. The chat list becomes INVISIBLE, not GONE.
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
                    // Leaving the reminder tab also closes the reply bar and the keyboard, because
                    // replies apply only to reminders.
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
    
    /**
     * Cycles through three states. A gone toolbox opens on its menu. A visible toolbox already
     * showing the menu closes. A visible toolbox showing another panel, such as emotions, returns
     * to the menu. The keyboard is hidden in every case.
     */
    private void onMoreClick() {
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
        // Uses the token of the view that currently has focus.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    
    
    private void onSendClick() {
        postReplyToThread();
    }
    
    /**
     * 1、先上传图片，然后获取图片url
     * 2、发帖（带上图片url）
     */
    private void postReplyToThread() {
        // The dialog is kept in a field so PostReplyTask.onPostExecute can cancel it after the
        // whole upload-and-post chain ends.
        mDialog = DialogWithProgressbar.createLoadingDialog(this, "正在发送...");
        mDialog.show();
        new SendImageAndPostTask().execute();
    }
    
    /**
     * 隐藏更多功能布局和输入法
     */
    private void hideMoreLayoutAndInputMethod() {
        if (mToolboxWidget.getVisibility() == View.VISIBLE) {
            mToolboxWidget.setVisibility(View.GONE);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    /**
     * 回复帖子
     */
    private class PostReplyTask extends AsyncTask<Integer, Void, String> {
        /**
         * Default failure text. It stays unchanged if parsing throws, so the user still sees a
         * message when the result is null.
         */
        private String mDescription = "回复失败";
        
        @Override
        protected String doInBackground(Integer... params) {
            // Read at the moment the task runs, so text typed during the upload phase is included.
            String message = mContentEditText.getText().toString();

            // The first request has no replysubmit. Its response supplies formhash and the notice
            // fields that the real reply must echo back.
            StringBuilder formParams = new StringBuilder();
            formParams.append("request_name=post")
                    .append("&action=reply")
                    .append("&tid=").append(mTid)
                    .append("&fid=").append(mFid)
                    .append("&reppost=").append(mPid);
            
            // 获取formhash和noticeauthor
            String formReslut = ForumUrlHelper.doHttpWithCookieAndTry(ForumRemindActivity.this,
                    ForumHelper.getHostUrl(ForumRemindActivity.this), formParams.toString(), 1);

            // A null response means no credentials were received, and the task ends without
            // posting.
            if (formReslut == null) {
                mDescription = "回复失败，获取凭证失败";
                return null;
            }

            LogHelper.i(TAG, formReslut);
            try {
                JSONObject formObject = new JSONObject(formReslut);
                JSONObject statusObject = formObject.optJSONObject("result");
                int code = statusObject.optInt("code");
                // Only code 200 goes on to the second request. Any other code only sets
                // mDescription and falls through to return null.
                if (code == 200) { // 获取凭证信息正常
                    String formhash = formObject.optString("formhash");
                    String defaultMessage = formObject.optString("default_message");
                    // The three notice values are URL-encoded as UTF-8 because they are sent
                    // inside the form string.
                    String noticeAuthor = Commons.getURLCode(formObject.optString("noticeauthor"), "UTF-8");
                    String noticeTrimStr = Commons.getURLCode(formObject.optString("noticetrimstr"), "UTF-8");
                    String noticeAuthorMsg = Commons.getURLCode(formObject.optString("noticeauthormsg"), "UTF-8");
                    
                    // The server's default_message is placed before the typed text, then image
                    // URLs are added, then the whole text is URL-encoded. For example, with an
                    // empty default, "hi" and one uploaded image, ForumHelper.appendImageUrl
                    // builds the message from "hi" and that URL, and the result is encoded once.
                    message = defaultMessage + message;
                    message = ForumHelper.appendImageUrl(message, mImageUrlList);
                    message = Commons.getURLCode(message, "UTF-8");
                    
                    StringBuilder replyParams = new StringBuilder();
                    // Same target ids as the first request, with replysubmit=1 and the credentials
                    // added. The second request omits reppost.
                    replyParams.append("request_name=post")
                            .append("&action=reply")
                            .append("&replysubmit=1")
                            .append("&tid=").append(mTid)
                            .append("&fid=").append(mFid)
                            .append("&message=").append(message)
                            .append("&formhash=").append(formhash)
                            .append("&noticeauthor=").append(noticeAuthor)
                            .append("&noticetrimstr=").append(noticeTrimStr)
                            .append("&noticeauthormsg=").append(noticeAuthorMsg);
                    String result = ForumUrlHelper.doHttpWithCookieAndTry(ForumRemindActivity.this,
                            ForumHelper.getHostUrl(ForumRemindActivity.this), replyParams.toString(), 1);
                    LogHelper.i(TAG, result);
                    // The raw response is returned to onPostExecute, which checks its result code.
                    return result;
                } else if (code == 301 || code == 490) {
                    mDescription = "管理员设置了回帖权限，您没有权限在该板块回复";
                } else {
                    mDescription = statusObject.optString("desc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on any non-200 credential code or after an exception. onPostExecute then
            // shows mDescription.
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            try {
                // Guarded so a failed dialog cancel cannot stop the cleanup and the tip below.
                mDialog.cancel();
            } catch(Exception e) {
                e.printStackTrace();
            }
            
            // Cleared before the result is checked, so URLs from a failed attempt are not reused
            // on the next send.
            mImageUrlList.clear();
            
            if (result == null) {
                // A null result means the credential or reply request failed, and the message
                // chosen in doInBackground is shown.
                Commons.showTips(ForumRemindActivity.this, mDescription);
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONObject resultObject = jsonObject.optJSONObject("result");
                int code = resultObject.optInt("code");
                // On 200 the selection and the text are cleared and the toolbox re-synced. Because
                // the list was just cleared, the more-button dot is hidden.
                if (code == 200) {
                    // 回复成功，清空已选图片列表，清空回复输入框文字内容，隐藏图片、表情等工具栏，隐藏输入法
                    SelectImageAdapter.mSelectedImageList.clear();
                    mContentEditText.setText("");
                    mToolboxWidget.setSelectedImages();
                    if (SelectImageAdapter.mSelectedImageList.size() > 0) {
                        mMoreNoticeImageView.setVisibility(View.VISIBLE);
                    } else {
                        mMoreNoticeImageView.setVisibility(View.GONE);
                    }
                    hideMoreLayoutAndInputMethod();
                    mDescription = "回复成功";
                } else if (code == 201) {
                    // 管理员设置了对新回复进行审核，您的回复通过审核后才会显示
                    mDescription = "管理员设置了对新回复进行审核，您的回复通过审核后才会显示";
                } else {
                    mDescription = resultObject.optString("desc");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached for every parsed result. A JSONException leaves mDescription as last set,
            // and that text is shown.
            Commons.showTips(ForumRemindActivity.this, mDescription);
        }
    }
    
    /**
     * Uploads the selected images one by one and then starts the reply post. With an empty
     * selection the loop is skipped and the reply is posted without images.
     */
    private class SendImageAndPostTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            for (String filePath : SelectImageAdapter.mSelectedImageList) {
                // A fresh upload token is requested from the stored "nos_token_url" for each
                // image. The token response also supplies bucketName, objectName and host.
                String getTokenUrl = mAppDataHelper.getString("nos_token_url", "");
                String tokenString = HttpHelper.doHttpGet(getTokenUrl);
                try {
                    JSONObject resultObject = new JSONObject(tokenString);
                    // If the token code is not 200, or parsing throws, that image is skipped and
                    // its URL is not added. The remaining images still upload.
                    if (resultObject.optInt("code") == 200) {
                        String token = resultObject.optString("token");
                        String bucketName = resultObject.optString("bucketName");
                        String objectName = resultObject.optString("objectName");
                        // The public URL is host followed by objectName. It is added before
                        // doUpload runs, so it is collected whether or not that upload succeeds.
                        mImageUrlList.add(resultObject.optString("host") + resultObject.optString("objectName"));
                        
                        ForumHelper.doUpload(ForumRemindActivity.this, filePath, token, bucketName, objectName, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Started only after the loop ends, so PostReplyTask sees every URL gathered here in
            // mImageUrlList.
            new PostReplyTask().execute();            
            return null;
        }
    }
}
