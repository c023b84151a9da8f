/*
 * Composes and publishes a new forum thread made of a title, a body, any images in the shared
 * SelectImageAdapter.mSelectedImageList, a section (mFid) and an optional type (mTypeId). Section
 * data comes in from the launching intent and is replaced whenever ForumSelectSectionActivity
 * returns a result for CODE_REPICK. Pressing post checks the input, shows a loading dialog and
 * runs SendImageAndPostTask. That task gets an upload token for each selected image, uploads the
 * image and records its URL in mImageUrlList, then starts PostArticleTask, which sends the
 * URL-encoded form and reports the outcome. The toolbox widget's voice and emotion callbacks write
 * into whichever edit text has focus.
 */
package com.netease.gameservice.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.SelectImageAdapter;
import com.netease.gameservice.ui.widget.ToastNormal;
import com.netease.gameservice.ui.widget.ToolboxForForum;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single click listener serves every clickable view here, and onClick tells them apart by view
 * id.
 */
public class ForumPostArticleActivity extends BaseActivity implements
		View.OnClickListener {
	
    private static final String TAG = ForumPostArticleActivity.class.getSimpleName();
	
	private EditText mTitleEditText;
	private EditText mBodyEditText;
	
	private TextView mForumNameTextView;
	private TextView mTypeNameTextView;
	private ImageView mVoiceImageView;
	private ImageView mEmotionImageView;
	private ImageView mPhotoImageView;
	private TextView mImageCountTextView;
	private ToolboxForForum mToolboxWidget;
	
	private TextView mPostButton;
	
	/**
	 * Becomes -1 when the intent has no "fid". It is sent as the fid form field, passed back to
	 * the picker on a type repick, and copied to ForumActivity.mPostFid after a successful post.
	 */
	private int mFid;
	private String mForumName;
	
	// this value will be -1 if the section has no types
	private int mTypeId = -1;
	/**
	 * Shown only when mTypeId is not -1.
	 */
	private String mTypeName;
	
	/**
	 * List received under "forum_list" and forwarded unchanged to the section picker on each
	 * repick.
	 */
	private ArrayList<String> mInfoStringList;
	/**
	 * Sent as the formhash form field. A repick result replaces it.
	 */
	private String mFormHash;
	
	private AppDataHelper mAppDataHelper;
	
	/**
	 * Request code for the section/type picker. onActivityResult acts only on this code with
	 * RESULT_OK and non-null data.
	 */
	public static final int CODE_REPICK = 0;
	
	/**
	 * Holds one URL for each image whose token request returned code 200, in upload order. It is
	 * cleared at the start of each upload round and after a successful post.
	 */
	private List<String> mImageUrlList;
	
	/**
	 * A new dialog is created for each post attempt and cancelled in
	 * PostArticleTask.onPostExecute.
	 */
	private Dialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_post_artical_layout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		
		// initView must run first, because setSectionData in initData and the listener setup both
		// use the views it looks up.
		initView();
		initData();
		initListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The selected-image list is static and shared, so it can change while this screen is in
		// the background. The toolbox and the count badge are therefore refreshed every time the
		// screen resumes.
		mToolboxWidget.setSelectedImages();
		// reset UI
        setSelectedImageCount();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == CODE_REPICK && resultCode == RESULT_OK && data != null) {
			// All six intent-backed fields are read again. Any extra missing from the result
			// resets its field to -1 or null.
			getDataFromIntent(data);
			setSectionData();
			// other data remains unchanged
		}
	}
	
	private void initView() {
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText("发表帖子");
		
		mPostButton = (TextView) findViewById(R.id.titlebar_right_textview1);
		mPostButton.setVisibility(View.VISIBLE);
		mPostButton.setBackgroundResource(R.drawable.forum_publish_button_selector);
		mPostButton.setTextColor(getResources().getColor(R.color.white));
		mPostButton.setText("发表");
		
		mTitleEditText = (EditText) findViewById(R.id.title_edittext);
		mBodyEditText = (EditText) findViewById(R.id.body_edittext);
		
		mForumNameTextView = (TextView) findViewById(R.id.forum_name_textview);
		mTypeNameTextView = (TextView) findViewById(R.id.type_name_textview);
		mVoiceImageView = (ImageView) findViewById(R.id.voice_imageview);
		mEmotionImageView = (ImageView) findViewById(R.id.emotion_imageview);
		mPhotoImageView = (ImageView) findViewById(R.id.photo_imageview);
		mImageCountTextView = (TextView) findViewById(R.id.image_count_textview);
		
		mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box);
	}
	
	private void initData() {
		Intent intent = getIntent();
		getDataFromIntent(intent);
		setSectionData();
		
		// init other value
		mAppDataHelper = AppDataHelper.getInstance(this);
		mImageUrlList = new ArrayList<String>();
	}
	
	private void getDataFromIntent(Intent intent) {
		if(intent != null) {
			// Both int extras default to -1. For typeid, -1 means no type row and no typeid form
			// field.
			mFid = intent.getIntExtra("fid", -1);
			mForumName = intent.getStringExtra("forumname");
			mTypeId = intent.getIntExtra("typeid", -1);
			mTypeName = intent.getStringExtra("typename");
			mFormHash = intent.getStringExtra("formhash");
			mInfoStringList = intent.getStringArrayListExtra("forum_list");
		}
	}
	
	private void setSectionData() {
		mForumNameTextView.setText(mForumName);
		// The type row is shown only when a type is set, and hidden with GONE otherwise.
		if(-1 != mTypeId) {
			LinearLayout typeLayout = (LinearLayout) findViewById(R.id.type_layout);
			typeLayout.setVisibility(View.VISIBLE);
			mTypeNameTextView.setText(mTypeName);
		}
		else {//hide the type layout
			LinearLayout typeLayout = (LinearLayout) findViewById(R.id.type_layout);
			typeLayout.setVisibility(View.GONE);
		}
	}
	
	private void initListener() {
		LinearLayout backBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		backBtn.setOnClickListener(this);
		
		LinearLayout typeLayout = (LinearLayout) findViewById(R.id.type_layout);
		typeLayout.setOnClickListener(this);
		LinearLayout sectionLayout = (LinearLayout) findViewById(R.id.section_layout);
		sectionLayout.setOnClickListener(this);
		
		mPostButton.setOnClickListener(this);
		mVoiceImageView.setOnClickListener(this);
		mEmotionImageView.setOnClickListener(this);
		mPhotoImageView.setOnClickListener(this);
		mTitleEditText.setOnClickListener(this);
		mBodyEditText.setOnClickListener(this);
		
		mTitleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// hasFocus is not checked, so the toolbox closes whenever either edit text gains
				// or loses focus.
				if(mToolboxWidget.getVisibility() == View.VISIBLE) {
		            mToolboxWidget.setVisibility(View.GONE);
		        }
			}
		});
		
		mBodyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(mToolboxWidget.getVisibility() == View.VISIBLE) {
		            mToolboxWidget.setVisibility(View.GONE);
		        }
			}
		});
		
		// Voice Input Interface
		mToolboxWidget.setOnVoiceInputListener(new ToolboxForForum.OnVoiceInputListener() {
            
            @Override
            public void onVoiceInput(String result) {
                // Voice text goes to the title only if the title has focus. Otherwise it goes to
                // the body, even when neither field is focused.
                if(mTitleEditText.hasFocus()) {
                    mTitleEditText.append(result);
                }
                else {
                    mBodyEditText.append(result);
                }
            }
        });
		
		// Emotion input interface
		mToolboxWidget.setOnEmotionSelectedListener(new ToolboxForForum.OnEmotionSelectedListener() {
			
			@Override
			public void onEmotionSelected(String emotionName) {
				if(mTitleEditText.hasFocus()) {
		            // The emotion name is inserted at the cursor (selection start) instead of
		            // being appended at the end.
		            int selectionIndex = mTitleEditText.getSelectionStart();
		            Editable editable = mTitleEditText.getText();
		            editable.insert(selectionIndex, emotionName);
		        }
		        else {
		            int selectionIndex = mBodyEditText.getSelectionStart();
		            Editable editable = mBodyEditText.getText();
		            editable.insert(selectionIndex, emotionName);
		        }
			}
			
			@Override
			public void onEmotionDelete() {
				if(mTitleEditText.hasFocus()) {
		            ForumHelper.deleteEmotionInEditText(mTitleEditText);
		        }
		        else {
		            ForumHelper.deleteEmotionInEditText(mBodyEditText);
		        }
			}
		});
		
		// Image Delete Interface
		mToolboxWidget.setOnImageDeleteListener(new ToolboxForForum.OnImageDeleteListener() {
			
			@Override
			public void onImageDelete(String imagePath) {
			    // when image deleted,  set count
				setSelectedImageCount();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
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
		case R.id.type_layout:
			onRepick(2);
			break;
		case R.id.section_layout:
			onRepick(1);
			break;
		case R.id.title_edittext:
			// The focus listener fires only when focus changes, so this click branch also closes
			// the toolbox when the user taps a field that already has focus.
			if(mToolboxWidget.getVisibility() == View.VISIBLE) {
	            mToolboxWidget.setVisibility(View.GONE);
	        }
			break;
		case R.id.body_edittext:
			if(mToolboxWidget.getVisibility() == View.VISIBLE) {
	            mToolboxWidget.setVisibility(View.GONE);
	        }
			break;
		default:
			break;
		}
	}
	
	private void onPostPressed() {
		// check parameters not empty
		int titleLength = mTitleEditText.getText().length();
		if(0 == titleLength) {
			ToastNormal toast = new ToastNormal(this, "标题不能为空", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		int bodyLength = mBodyEditText.getText().length();
		int imageCount = SelectImageAdapter.mSelectedImageList.size();
		if(0 == bodyLength && 0 == imageCount) {
			ToastNormal toast = new ToastNormal(this, "请输入正文或者选择图片", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		// show Progressbar dialog
		mDialog = DialogWithProgressbar.createLoadingDialog(this, "正在发表...");
		mDialog.show();
		
		new SendImageAndPostTask().execute();
	}
	
	private void onEmotionPressed() {
		// Three cases. If the toolbox is hidden, it opens on the emotion picker and the keyboard
		// is hidden. If it already shows emotions, it closes. If it shows images, it switches to
		// emotions.
		if(mToolboxWidget.getVisibility() == View.GONE) {
			mToolboxWidget.setVisibility(View.VISIBLE);
			mToolboxWidget.showEmotionPickerLayout();
			
			InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusView = this.getCurrentFocus();
            if (focusView != null) {
                // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
                inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
		}
		else {
			if (mToolboxWidget.isEmotionLayoutShown()) {
				mToolboxWidget.setVisibility(View.GONE);
			}
			else {
				mToolboxWidget.showEmotionPickerLayout();
			}
		}
	}
	
	private void onPhotoPressed() {
	    // Same three-way toggle as onEmotionPressed, but for the selected-images view.
	    if (mToolboxWidget.getVisibility() == View.GONE) {
	        mToolboxWidget.setVisibility(View.VISIBLE);
	        mToolboxWidget.showSelectedImagesScrollView();
	        
	        // hide keyboard
	        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
	        View focusView = this.getCurrentFocus();
	        if (focusView != null) {
	            inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        }
	    }
	    else {
	        if (mToolboxWidget.isSelectImageLayoutShown()) {
	            mToolboxWidget.setVisibility(View.GONE);
	        }
	        else {
	            mToolboxWidget.showSelectedImagesScrollView();
	        }
	    }
	}
	
	private void onRepick(int forWhat) {
		Intent intent = new Intent(this, ForumSelectSectionActivity.class);
		// for_what is 1 for a section pick and 2 for a type pick. Only a type pick also sends the
		// current fid and forum name.
		intent.putExtra("for_what", forWhat);
		intent.putStringArrayListExtra("forum_list", mInfoStringList);
		if(forWhat == 2) {
			intent.putExtra("fid", mFid);
			intent.putExtra("forumname", mForumName);
		}
		startActivityForResult(intent, CODE_REPICK);
	}
	
	private void setSelectedImageCount() {
	    // show count
        int count = SelectImageAdapter.mSelectedImageList.size();
        // The badge is hidden when no images are selected, not shown as 0.
        if (count > 0) {
            mImageCountTextView.setVisibility(View.VISIBLE);
            mImageCountTextView.setText(String.valueOf(count));
        } else {
            mImageCountTextView.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Started only at the end of SendImageAndPostTask.doInBackground, after mImageUrlList has been
	 * filled.
	 */
	class PostArticleTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String subject = mTitleEditText.getText().toString();
	        String message = mBodyEditText.getText().toString();
	     // append image urls to message
	        message = ForumHelper.appendImageUrl(message, mImageUrlList);
	        // URL-encoding stops characters such as & or = in user text from splitting the form
	        // into extra fields.
	        subject = Tools.getURLCode(subject, "UTF-8");
	        message = Tools.getURLCode(message, "UTF-8");
	        StringBuilder sbPostParam = new StringBuilder();
	        // Example: fid 12 with typeid 3 gives
	        // "...&fid=12&subject=<enc>&message=<enc>&formhash=<hash>&typeid=3".
	        sbPostParam.append("request_name=post&action=newthread&topicsubmit=1&attention_add=1")
                .append("&fid=").append(mFid).append("&subject=").append(subject)
                .append("&message=").append(message).append("&formhash=")
                .append(mFormHash);
		        
	        // typeid is left out entirely when the section has no types.
	        if(-1 != mTypeId) {
	            sbPostParam.append("&typeid=").append(mTypeId);
	        }
	        
	        // The form body is posted to the forum host URL. A null result is reported as a failed
	        // post in onPostExecute.
	        String result = ForumUrlHelper.doHttpWithCookieAndTry(ForumPostArticleActivity.this,
                    ForumHelper.getHostUrl(ForumPostArticleActivity.this), sbPostParam.toString(), 1);
            return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
		    try {
		        // Wrapped in try so that an exception while cancelling the dialog does not stop
		        // the result from being reported.
		        mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
		    if(null == result) {
                // post failed, use toast to notify
                ToastNormal resultToast = new ToastNormal(ForumPostArticleActivity.this, "发帖失败", Toast.LENGTH_SHORT);
                resultToast.show();
            }
            else {
                LogHelper.i(TAG, result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject innerResultObject = jsonObject.optJSONObject("result");
                    
                    // optInt returns 0 when "code" is absent, so such a reply falls to the failure
                    // branch.
                    int code = innerResultObject.optInt("code");
                    // Both 200 and 201 count as success. 200 shows a fixed toast, and 201 shows
                    // the server's "desc" text.
                    if(code == 200) {
                        // success, clear the temp data
                        mImageUrlList.clear();
                        SelectImageAdapter.mSelectedImageList.clear();
                        // toast, back to section
                        ToastNormal resultToast = new ToastNormal(ForumPostArticleActivity.this, "发帖成功", Toast.LENGTH_SHORT);
                        resultToast.show();
                        // pass fid to ForumActivity
                        ForumActivity.mPostFid = mFid;
                        // Leaves this screen once the post has been accepted.
                        onBackPressed();
                    }
                    else if(code == 201) {
                        // success, clear the temp data
                        mImageUrlList.clear();
                        SelectImageAdapter.mSelectedImageList.clear();
                        // toast, back to section
                        ToastNormal resultToast = new ToastNormal(ForumPostArticleActivity.this, innerResultObject.optString("desc"), Toast.LENGTH_SHORT);
                        resultToast.show();
                        // pass fid to ForumActivity
                        ForumActivity.mPostFid = mFid;
                        // Same as 429: leaves this screen once the 201 post has been accepted.
                        onBackPressed();
                    }
                    else {
                        // post failed, use toast show description
                        ToastNormal resultToast = new ToastNormal(ForumPostArticleActivity.this, innerResultObject.optString("desc"), Toast.LENGTH_SHORT);
                        // On failure the screen stays open with the text and images kept, so the
                        // user can press post again.
                        resultToast.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
		}
	}
	
	/**
	 * Runs the image uploads one after another in the background, then starts PostArticleTask.
	 */
	private class SendImageAndPostTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// image list
			mImageUrlList.clear();
			for(String imagePath : SelectImageAdapter.mSelectedImageList) {
                // get url token
                String getTokenUrl = mAppDataHelper.getString("nos_token_url", "");
                String resultString = HttpHelper.doGetRequest(getTokenUrl);
                
                try {
                    JSONObject resultObject = new JSONObject(resultString);
                    // An image whose token reply is not code 200 is neither uploaded nor listed.
                    // The post continues without it.
                    if(resultObject.optInt("code") == 200) {
                        String token = resultObject.optString("token");
                        String bucketname = resultObject.optString("bucketName");
                        String objectname = resultObject.optString("objectName");
                        // save image url, combine image url
                        mImageUrlList.add(resultObject.optString("host") + resultObject.optString("objectName"));
                        // upload image
                        ForumHelper.doUpload(ForumPostArticleActivity.this, imagePath, token, bucketname, objectname, true);
                    }
                } catch (Exception e) {
                    // A failure on one image is only logged, and the loop moves on to the next
                    // image.
                    e.printStackTrace();
                }
            }
			// after all images uploaded, send post request
			new PostArticleTask().execute();
			return null;
		}
		
	}
}
