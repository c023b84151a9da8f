/*
 * Builds and publishes a new forum thread: a title, a body with emotions or voice text, and
 * optional images, posted to a chosen forum section. On start it reads the section id, name and
 * forum list from the launching intent and runs GetDataTask. That task fetches the post form for
 * that section, stores its formhash and a default type, and only then lets the edit fields take
 * focus. If the server rejects the section, ForumSelectSectionActivity is opened and its answer
 * comes back through onActivityResult. Posting runs SendImageAndPostTask, which uploads each image
 * in the static SelectImageAdapter.mSelectedImageList and collects their URLs, then starts
 * PostArticleTask to send the form. mDialog is shared by the loading and posting steps.
 */
package com.netease.gameservice.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.SelectImageAdapter;
import com.netease.gameservice.ui.widget.ToolboxForForum;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnEmotionSelectedListener;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnImageDeleteListener;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnVoiceInputListener;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表帖子的类
 */
public class ForumPostThreadActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Tag under which the raw server responses of both request tasks are logged.
     */
    private static final String TAG = ForumPostThreadActivity.class
            .getSimpleName();

    // 标题
    private EditText mTitleEditText;

    // 文本正文
    private EditText mBodyEditText;

    // 板块
    private TextView mForumNameTextView;

    // 帖子类型
    private TextView mTypeNameTextView;

    /**
     * Badge with the number of selected images; setSelectedImageCount hides it when the count is
     * zero.
     */
    private TextView mImageCountTextView;

    // 语音
    private ImageView mVoiceImageView;

    // 表情
    private ImageView mEmotionImageView;

    // 图片
    private ImageView mPhotoImageView;

    // 发表按钮
    private TextView mPostButton;

    /**
     * Panel for voice input, the emotion picker and the selected-image strip; it is hidden
     * whenever an edit field is clicked or gains or loses focus.
     */
    private ToolboxForForum mToolboxWidget;

    // 帖子的板块ID
    private int mFid;

    // 板块名
    private String mForumName;

    // 帖子分类ID
    private int mTypeId = -1;

    // 帖子分类
    private String mTypeName;

    // formhash
    private String mFormHash;

    // 存放图片URL的列表
    private List<String> mImageUrlList;

    // 板块列表
    private ArrayList<String> mInfoStringList;

    // 应用数据
    private AppDataHelper mAppDataHelper;

    /**
     * Holds whichever progress dialog is current: the loading dialog made in GetDataTask's
     * constructor or the posting dialog made in onPostPressed; each is cancelled in the matching
     * onPostExecute.
     */
    private Dialog mDialog;

    // 重新选择板块的请求码
    public static final int CODE_REPICK = 0;

    /**
     * initView must run first, because initData starts GetDataTask, whose result handler writes to
     * the views, and initListener attaches to those same views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_post_artical_layout);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initView();
        initData();
        initListener();
    }

    /**
     * Refreshes the image strip and the count badge from the shared selected-image list each time
     * the screen returns to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mToolboxWidget.setSelectedImages();
        setSelectedImageCount();
    }

    /**
     * Only CODE_REPICK results are handled; a cancelled pick keeps the current section unless no
     * valid section (fid -1) exists, in which case the screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_REPICK && resultCode == RESULT_OK
                && (null != data)) {
            // Takes the section, type and formhash from the picker result instead of the server,
            // then shows them and unlocks the edit fields.
            getDataFromIntent(data);
            setSectionData();
            // 允许获取焦点并延时弹出键盘
            enableFocus();
            // Shows the keyboard on the title field 300 ms later, through a Handler on the main
            // thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager) mTitleEditText
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mTitleEditText,
                            InputMethodManager.SHOW_FORCED);
                }
            }, 300);
        } else if (requestCode == CODE_REPICK && resultCode == RESULT_CANCELED
                && mFid == -1) {
            onBackPressed();
        }
    }

    /**
     * Reuses the shared title bar: its right text view becomes the publish button, sized in dip
     * converted to pixels, with a selector background.
     */
    private void initView() {
        ((TextView) findViewById(R.id.titlebar_title)).setText("发表帖子");
        mPostButton = (TextView) findViewById(R.id.titlebar_right_textview1);
        LayoutParams params = (LayoutParams) mPostButton.getLayoutParams();
        params.height = ScreenUtil.dip2px(30.0f);
        params.weight = ScreenUtil.dip2px(60.0f);
        params.rightMargin = ScreenUtil.dip2px(10.0f);
        mPostButton.setLayoutParams(params);
        mPostButton.setBackgroundResource(R.drawable.forum_publish_button_selector);
        mPostButton.setText("发表");
        mPostButton.setTextColor(getResources().getColor(
                R.color.forum_main_text_black));
        mPostButton.setVisibility(View.VISIBLE);

        mTitleEditText = (EditText) findViewById(R.id.title_edittext);
        mBodyEditText = (EditText) findViewById(R.id.body_edittext);
        // 设置不可获取焦点
        disableFocus();
        mForumNameTextView = (TextView) findViewById(R.id.forum_name_textview);
        mTypeNameTextView = (TextView) findViewById(R.id.type_name_textview);
        mVoiceImageView = (ImageView) findViewById(R.id.voice_imageview);
        mEmotionImageView = (ImageView) findViewById(R.id.emotion_imageview);
        mPhotoImageView = (ImageView) findViewById(R.id.photo_imageview);
        mImageCountTextView = (TextView) findViewById(R.id.image_count_textview);

        mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box);
    }

    private void initData() {
        mAppDataHelper = AppDataHelper.getInstance(this);
        // Filled only by SendImageAndPostTask and read by PostArticleTask; cleared before each
        // upload run and after a successful post.
        mImageUrlList = new ArrayList<String>();
        getData();
    }

    /**
     * 获取所有相关的数据
     */
    private void getData() {
        // Only fid (default -1), forumname and forum_list come from the launching intent; formhash
        // and the type come from the server.
        Intent intent = getIntent();
        if (null != intent) {
            mFid = intent.getIntExtra("fid", -1);
            mForumName = intent.getStringExtra("forumname");
            mInfoStringList = intent.getStringArrayListExtra("forum_list");
        }
        // Started with whatever fid was read, including -1 when the intent has no "fid" extra.
        new GetDataTask(mFid).execute();
    }

    /**
     * 从Intent中获取数据
     * 
     * @param sectionIntent
     */
    private void getDataFromIntent(Intent sectionIntent) {
        // Every field is overwritten; a missing "typeid" becomes -1, which later hides the type
        // row.
        if (null != sectionIntent) {
            mFid = sectionIntent.getIntExtra("fid", -1);
            mForumName = sectionIntent.getStringExtra("forumname");
            mTypeId = sectionIntent.getIntExtra("typeid", -1);
            mTypeName = sectionIntent.getStringExtra("typename");
            mFormHash = sectionIntent.getStringExtra("formhash");
            mInfoStringList = sectionIntent
                    .getStringArrayListExtra("forum_list");
        }
    }

    /**
     * 设置板块和类型
     */
    private void setSectionData() {
        // mTypeId of -1 means the section has no type, so the type row is hidden rather than left
        // showing an old value.
        mForumNameTextView.setText(mForumName);
        if (-1 != mTypeId) {
            ((LinearLayout) findViewById(R.id.type_layout))
                    .setVisibility(View.VISIBLE);
            mTypeNameTextView.setText(mTypeName);
        } else {
            ((LinearLayout) findViewById(R.id.type_layout))
                    .setVisibility(View.GONE);
        }
    }

    /**
     * All clickable views route to onClick, which dispatches on the view id.
     */
    private void initListener() {
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.type_layout).setOnClickListener(this);
        findViewById(R.id.section_layout).setOnClickListener(this);
        mPostButton.setOnClickListener(this);

        // 语音
        mVoiceImageView.setOnClickListener(this);
        // 表情
        mEmotionImageView.setOnClickListener(this);
        // 图片
        mPhotoImageView.setOnClickListener(this);

        mTitleEditText.setOnClickListener(this);
        mBodyEditText.setOnClickListener(this);

        // 焦点变化时，隐藏工具栏
        mTitleEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mToolboxWidget.getVisibility() == View.VISIBLE) {
                    mToolboxWidget.setVisibility(View.GONE);
                }
            }
        });
        mBodyEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mToolboxWidget.getVisibility() == View.VISIBLE) {
                    mToolboxWidget.setVisibility(View.GONE);
                }
            }
        });

        mToolboxWidget.setOnVoiceInputListener(new OnVoiceInputListener() {
            @Override
            public void onVoiceInput(String result) {
                // Voice text goes to the title only if it has focus; otherwise, even when neither
                // field is focused, it is appended to the body.
                if (mTitleEditText.hasFocus()) {
                    mTitleEditText.append(result);
                } else {
                    mBodyEditText.append(result);
                }

            }
        });
        mToolboxWidget
                .setOnEmotionSelectedListener(new OnEmotionSelectedListener() {
                    @Override
                    public void onEmotionSelected(String string) {
                        // Emotions are inserted at the cursor position of the focused field,
                        // falling back to the body the same way as voice input.
                        if (mTitleEditText.hasFocus()) {
                            int index = mTitleEditText.getSelectionStart();
                            Editable edit = mTitleEditText.getText();
                            edit.insert(index, string);
                        } else {
                            int index = mBodyEditText.getSelectionStart();
                            Editable edit = mBodyEditText.getText();
                            edit.insert(index, string);
                        }
                    }

                    @Override
                    public void onEmotionDelete() {
                        if (mTitleEditText.hasFocus()) {
                            // Removal is handed to ForumHelper, which works on the given
                            // EditText's content.
                            ForumHelper.deleteEmotionInEditText(mTitleEditText);
                        } else {
                            ForumHelper.deleteEmotionInEditText(mBodyEditText);
                        }
                    }
                });

        // The deleted image's string is ignored; only the badge count is refreshed.
        mToolboxWidget.setOnImageDeleteListener(new OnImageDeleteListener() {
            @Override
            public void onImageDelete(String string) {
                setSelectedImageCount();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The section row opens the picker in mode 1 and the type row in mode 2. Clicks on the
        // edit fields hide the panel, which covers taps on a field that already has focus and so
        // fire no focus change.
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        case R.id.section_layout:
            onRepick(1);
            break;
        case R.id.type_layout:
            onRepick(2);
            break;
        case R.id.titlebar_right_textview1:
            onPostPressed();
            break;

        case R.id.voice_imageview:
            mToolboxWidget.startRecognize();
            break;

        case R.id.emotion_imageview:
            onEmotionPressed();
            break;

        case R.id.photo_imageview:
            onPhotoPressed();
            break;
        case R.id.title_edittext:
            if (mToolboxWidget.getVisibility() == View.VISIBLE) {
                mToolboxWidget.setVisibility(View.GONE);
            }
            break;
        case R.id.body_edittext:
            if (mToolboxWidget.getVisibility() == View.VISIBLE) {
                mToolboxWidget.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }

    }

    /**
     * 发帖按钮的点击事件
     */
    private void onPostPressed() {
        // Checks run in order: the title must not be empty, then the body or at least one image
        // must be present, then a section must be chosen. For example, title "a", empty body, 2
        // images and fid 5 passes all three.
        int titleLength = mTitleEditText.getText().length();
        if (0 == titleLength) {
            new GSToast(this, "标题不能为空", Toast.LENGTH_SHORT).show();
        } else {
            int bodyLength = mBodyEditText.getText().length();
            int imageCount = SelectImageAdapter.mSelectedImageList.size();
            if (0 == bodyLength && 0 == imageCount) {
                new GSToast(this, "请输入正文或者选择图片", Toast.LENGTH_SHORT).show();
            } else if (-1 == mFid) {
                new GSToast(this, "请选择板块", Toast.LENGTH_SHORT).show();
            } else {
                // This dialog stays up through the image uploads and is cancelled only in
                // PostArticleTask.onPostExecute.
                mDialog = DialogWithProgressbar.createLoadingDialog(this,
                        "正在发表...");
                mDialog.show();
                new SendImageAndPostTask().execute();
            }
        }
    }

    /**
     * 表情的点击事件
     */
    private void onEmotionPressed() {
        // 如果被隐藏
        if (mToolboxWidget.getVisibility() == View.GONE) {
            // A hidden panel opens on the emotion picker and the keyboard is dismissed. If the
            // panel is open on emotions it closes; if it is open on images it switches to
            // emotions.
            mToolboxWidget.setVisibility(View.VISIBLE);
            mToolboxWidget.showEmotionPickerLayout();
            InputMethodManager imm = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The title field's window token is used here.
            imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            return;
        }
        // 更新界面
        if (mToolboxWidget.isEmotionLayoutShown()) {
            mToolboxWidget.setVisibility(View.GONE);
        } else {
            mToolboxWidget.showEmotionPickerLayout();
        }
    }

    /**
     * 图片的点击事件
     */
    private void onPhotoPressed() {
        // 如果被隐藏
        if (mToolboxWidget.getVisibility() == View.GONE) {
            // Same three-way toggle as onEmotionPressed, but for the selected-image strip.
            mToolboxWidget.setVisibility(View.VISIBLE);
            mToolboxWidget.showSelectedImagesScrollView();
            InputMethodManager imm = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            return;
        }
        // 更新界面
        if (mToolboxWidget.isSelectImageLayoutShown()) {
            mToolboxWidget.setVisibility(View.GONE);
        } else {
            mToolboxWidget.showSelectedImagesScrollView();
        }
    }

    /**
     * 跳转到ForumSelectSectionActivity
     * 
     * @param num
     */
    private void onRepick(int num) {
        // Hides the keyboard before leaving for the picker; the result returns to onActivityResult
        // under CODE_REPICK.
        InputMethodManager imm = (InputMethodManager) mTitleEditText
                .getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                mTitleEditText.getWindowToken(), 0);
        Intent intent = new Intent(this, ForumSelectSectionActivity.class);
        // for_what is 1 for picking a section and 2 for picking a type; in mode 2 the current fid
        // and forum name are also passed.
        intent.putExtra("for_what", num);
        intent.putStringArrayListExtra("forum_list", mInfoStringList);
        if (2 == num) {
            intent.putExtra("fid", mFid);
            intent.putExtra("forumname", mForumName);
        }
        startActivityForResult(intent, CODE_REPICK);
    }

    /**
     * 设置选中的图片数目
     */
    private void setSelectedImageCount() {
        // Reads the size of the static selection list directly, so it reflects changes made
        // anywhere that list is modified.
        int selectedImageCount = SelectImageAdapter.mSelectedImageList.size();
        if (selectedImageCount > 0) {
            mImageCountTextView.setVisibility(View.VISIBLE);
            mImageCountTextView.setText(String.valueOf(selectedImageCount));
        } else {
            mImageCountTextView.setVisibility(View.GONE);
        }
    }
    
    /**
     * 允许获取焦点
     */
    private void enableFocus() {
        // Both fields become focusable and the cursor starts in the title.
        mTitleEditText.setFocusable(true);
        mTitleEditText.setFocusableInTouchMode(true);
        mBodyEditText.setFocusable(true);
        mBodyEditText.setFocusableInTouchMode(true);
        mTitleEditText.requestFocus();
    }
    
    /**
     * 禁止获取焦点
     */
    private void disableFocus() {
        // Focus is cleared from both fields so neither keeps the cursor while input is locked.
        mTitleEditText.setFocusable(false);
        mTitleEditText.setFocusableInTouchMode(false);
        mBodyEditText.setFocusable(false);
        mBodyEditText.setFocusableInTouchMode(false);
        mTitleEditText.clearFocus();
        mBodyEditText.clearFocus();
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before finishing, including when called after a successful post or a
        // cancelled first pick.
        InputMethodManager imm = (InputMethodManager) mTitleEditText
                .getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                mTitleEditText.getWindowToken(), 0);
        super.onBackPressed();
    }

    /**
     * 获取发帖相关的数据
     */
    private class GetDataTask extends AsyncTask<Integer, Void, String> {

        /**
         * The fid is copied at construction, so the request uses the section known when the task
         * was created.
         */
        private int mFidInTask;

        public GetDataTask(int fidInTask) {
            mFidInTask = fidInTask;
            // The loading dialog is created and shown in the constructor, which here runs on the
            // main thread before execute.
            mDialog = DialogWithProgressbar.createLoadingDialog(
                    ForumPostThreadActivity.this, "正在加载...");
            mDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // Waits 300 ms before the request; an interruption is only logged and the request
                // still goes ahead.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String postThreadUrl = ForumUrlHelper.postThreadFormUrl(
                    ForumPostThreadActivity.this, mFidInTask);
            // Fetches the post form with no request body and mode 0, unlike the publish call,
            // which sends a body and mode 1.
            String result = ForumUrlHelper.doHttpWithCookieAndTry(
                    ForumPostThreadActivity.this, postThreadUrl, null, 0);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // 取消对话框
            try {
                // Failures while cancelling the dialog are only logged, so the result is still
                // handled.
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 判断结果
            if (null == result) {
                // On a null result the fields stay non-focusable, and the user can only go back or
                // pick a section.
                new GSToast(ForumPostThreadActivity.this, "加载数据出错",
                        Toast.LENGTH_SHORT).show();
            } else {
                LogHelper.i(TAG, result);
                try {
                    JSONObject resultJson = new JSONObject(result);
                    JSONObject innerResult = resultJson
                            .getJSONObject("result");
                    // A non-200 code clears the section and opens the picker; if the user then
                    // cancels, onActivityResult sees fid -1 and closes this screen.
                    if (200 != innerResult.optInt("code")) {
                        mFid = -1;
                        mForumName = "";
                        onRepick(1);
                    } else {
                        // The formhash is kept and sent with the thread in PostArticleTask.
                        mFormHash = resultJson.optString("formhash");
                        JSONObject typesObject = resultJson
                                .optJSONObject("types");
                        if (null == typesObject) {
                            mTypeId = -1;
                        } else {
                            // 取第一个分类作为默认分类
                            Object typesObjectSet = typesObject.keys();
                            Iterator<?> iterator = ((Iterator<?>) typesObjectSet);
                            if (iterator.hasNext()){
                                String next = iterator.next().toString();
                                mTypeId = Integer.valueOf(next);
                                mTypeName = typesObject.getString(next);
                            }
                        }
                        // The section is shown and input unlocked only on this success path.
                        setSectionData();
                        enableFocus();
                    }
                } catch (JSONException e) {
                    // A malformed response shows a toast and leaves the fields locked.
                    new GSToast(ForumPostThreadActivity.this, "加载分类失败",
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 发送图片的线程
     */
    private class SendImageAndPostTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared first so a repeated attempt does not carry URLs from an earlier run.
            mImageUrlList.clear();
            List<String> imageList = SelectImageAdapter.mSelectedImageList;
            for (String path : imageList) {
                // A fresh upload token is requested for each image, and each response names its
                // own object.
                String getTokenUrl = mAppDataHelper.getString("nos_token_url",
                        "");
                String token = HttpHelper.doHttpGet(getTokenUrl);
                try {
                    JSONObject tokenJson = new JSONObject(token);
                    // With code 200, the image URL host + objectName is recorded and the file is
                    // uploaded to bucketName/objectName. Other codes or parse errors skip that
                    // image and move on.
                    if (200 == tokenJson.optInt("code")) {
                        String accessToken = tokenJson.optString("token");
                        String bucketName = tokenJson.optString("bucketName");
                        String objectName = tokenJson.optString("objectName");
                        mImageUrlList.add(tokenJson.optString("host")
                                + tokenJson.optString("objectName"));
                        ForumHelper.doUpload(ForumPostThreadActivity.this,
                                path, accessToken, bucketName, objectName, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // PostArticleTask is started only after every image has been processed; this task's
            // own completion does nothing, so the posting dialog stays up.
            new PostArticleTask().execute();
            return null;
        }

    }

    /**
     * 发布帖子的相关方法
     */
    class PostArticleTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String title = mTitleEditText.getText().toString();
            String body = mBodyEditText.getText().toString();
            // The collected image URLs are added to the body text by ForumHelper before encoding.
            body = ForumHelper.appendImageUrl(body, mImageUrlList);

            // Both fields are URL-encoded as UTF-8 because they are placed in a form-encoded body.
            title = Commons.getURLCode(title, "UTF-8");
            body = Commons.getURLCode(body, "UTF-8");

            StringBuilder sb = new StringBuilder();
            // Fixed parameters come first. typeid is added only when a type is set; for example,
            // fid 5 with no type sends fid, subject, message and formhash but no typeid.
            sb.append("request_name=post&action=newthread&topicsubmit=1&attention_add=1");
            sb.append("&fid=").append(mFid);
            sb.append("&subject=").append(title);
            sb.append("&message=").append(body);
            sb.append("&formhash=").append(mFormHash);
            if (-1 != mTypeId) {
                sb.append("&typeid=").append(mTypeId);
            }
            String url = ForumHelper.getHostUrl(ForumPostThreadActivity.this);
            return ForumUrlHelper.doHttpWithCookieAndTry(
                    ForumPostThreadActivity.this, url, sb.toString(), 1);
        }

        @Override
        protected void onPostExecute(String result) {
            // 取消对话框
            try {
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 判断结果
            if (null == result) {
                new GSToast(ForumPostThreadActivity.this, "发帖失败",
                        Toast.LENGTH_SHORT).show();
            } else {
                LogHelper.i(TAG, result);
                try {
                    JSONObject resultObjectTop = new JSONObject(result);
                    JSONObject resultObject = resultObjectTop
                            .optJSONObject("result");
                    int code = resultObject.optInt("code");
                    // Codes 200 and 201 both count as posted: the lists are cleared,
                    // ForumActivity.mPostFid is set to this section and the screen closes. 201
                    // shows the server's desc instead of the fixed message.
                    if (code == 200) {
                        mImageUrlList.clear();
                        SelectImageAdapter.mSelectedImageList.clear();
                        new GSToast(ForumPostThreadActivity.this, "发帖成功",
                                Toast.LENGTH_SHORT).show();
                        ForumActivity.mPostFid = mFid;
                        onBackPressed();
                    } else if (code == 201) {
                        mImageUrlList.clear();
                        SelectImageAdapter.mSelectedImageList.clear();
                        new GSToast(ForumPostThreadActivity.this,
                                resultObject.optString("desc"),
                                Toast.LENGTH_SHORT).show();
                        ForumActivity.mPostFid = mFid;
                        onBackPressed();
                    } else {
                        // Any other code shows the server's desc and keeps the title, body and
                        // images, so the user can press publish again.
                        new GSToast(ForumPostThreadActivity.this,
                                resultObject.optString("desc"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged; the dialog is already cancelled and the
                    // screen stays open.
                    e.printStackTrace();
                }
            }
        }
    }

}
