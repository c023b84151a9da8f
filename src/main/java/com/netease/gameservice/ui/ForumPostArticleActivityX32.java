/*
 * An Android screen for composing a forum thread: a title, a body, the chosen forum section and
 * optional type, plus images picked elsewhere and held in the static
 * SelectImageAdapter.mSelectedImageList. onCreate binds the views, reads the forum data from the
 * launching Intent and wires the click, focus and toolbox listeners. Pressing post checks the
 * input. It then either fetches a security code and asks the user for it, or goes straight to
 * SendImageAndPostTask. That task uploads each image, collects the image urls and then starts
 * PostArticleTask, which builds the form body, submits it and reports the result. mForbidPost is
 * shared by the tasks to ignore repeated post presses while a security-code request or dialog is
 * in progress.
 */
package com.netease.gameservice.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogForSecurityCode;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.SelectImageAdapter;
import com.netease.gameservice.ui.widget.ToastNormal;
import com.netease.gameservice.ui.widget.ToolboxForForum;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnEmotionSelectedListener;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnImageDeleteListener;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnVoiceInputListener;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumPostArticleActivityX32 extends BaseActivity implements OnClickListener
{
	/**
	 * Used only as the log tag for the raw server reply after posting.
	 */
	private static final String TAG = ForumPostArticleActivityX32.class.getSimpleName();
	
	/**
	 * Request code for the section selector; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	public static final int CODE_REPICK = 0;
	
	private int mFid;
	private String mForumName;
	/**
	 * -1 means no thread type is chosen: setSectionData hides the type row and PostArticleTask
	 * leaves out the typeid parameter.
	 */
	private int mTypeId = -1;
	private String mTypeName;
	private String mFormHash;
	/**
	 * Filled by GetSecurityCodeTask from the reply's sechash and sent as seccodehash.
	 */
	private String mSecurityHash;
	/**
	 * The text the user typed into the security-code dialog, sent as seccodeverify.
	 */
	private String mSecurityCode;
	/**
	 * Taken from the security-code dialog and passed to the post request only on the security-code
	 * path.
	 */
	private String mCookies;
	
	private TextView mPostButton;
	private EditText mTitleEditText;
	private EditText mBodyEditText;
	private TextView mForumNameTextView;
	private TextView mTypeNameTextView;
	private ImageView mVoiceImageView;
	private ImageView mEmotionImageView;
	private ImageView mPhotoImageView;
	private TextView mImageCountTextView;
	
	private ToolboxForForum mToolboxWidget;
	
	private AppDataHelper mAppDataHelper;
	
	/**
	 * Chooses the posting path: true routes through GetSecurityCodeTask and adds the seccode
	 * fields and cookies to the post.
	 */
	private boolean mNeedSecurityCode;
	
	/**
	 * Rebuilt on each upload run, with one entry for each image whose token reply had code 200;
	 * appended to the message body.
	 */
	private List<String> mImageUrlList;
	
	/**
	 * Received from the Intent and forwarded unchanged to the section selector.
	 */
	private ArrayList<String> mInfoStringList;
	
	/**
	 * Loading dialog shown when SendImageAndPostTask is constructed and cancelled in
	 * PostArticleTask.onPostExecute.
	 */
	private Dialog mDialog;
	
	/**
	 * While true, onPostPressed does nothing.
	 */
	private boolean mForbidPost = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_post_artical_layout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The order matters: setSectionData inside initData writes to views that initView looks
		// up, and initListener uses those same views and the toolbox.
		initView();
		
		initData();
		
		initListener();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The selected-image list is static, so the toolbox and the count badge are refreshed from
		// it each time the screen comes back to the front.
		mToolboxWidget.setSelectedImages();
		setSelectedImageCount();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == CODE_REPICK && resultCode == RESULT_OK)
		{
			if(data != null)
			{
				// The selector's result is read with the same keys as the launching Intent. Any
				// key it leaves out falls back to -1, null or false. For example, a result without
				// "typeid" sets mTypeId to -1 and hides the type row, and one without
				// "needSecurityCode" switches off the security-code path.
				getDataFromIntent(data);
				setSectionData();
			}
		}
	}
	
	private void initView()
	{
		((TextView) findViewById(R.id.titlebar_title)).setText("发表帖子");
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
	
	private void initData()
	{
		Intent intent = getIntent();
		getDataFromIntent(intent);
		
		setSectionData();
		
		mAppDataHelper = AppDataHelper.getInstance(this);
		
		mImageUrlList = new ArrayList<String>();
	}
	
	private void getDataFromIntent(Intent intent)
	{
		if(intent != null)
		{
			mFid = intent.getIntExtra("fid", -1);
			mForumName = intent.getStringExtra("forumname");
			mTypeId = intent.getIntExtra("typeid", -1);
			mTypeName = intent.getStringExtra("typename");
			mFormHash = intent.getStringExtra("formhash");
			mNeedSecurityCode = intent.getBooleanExtra("needSecurityCode", false);
			mInfoStringList = intent.getStringArrayListExtra("forum_list");
		}
	}
	
	/**
	 * Called again after every repick, so both branches set the type row's visibility explicitly.
	 */
	private void setSectionData()
	{
		mForumNameTextView.setText(mForumName);
		if(-1 != mTypeId)
		{
			((LinearLayout) findViewById(R.id.type_layout)).setVisibility(View.VISIBLE);
			mTypeNameTextView.setText(mTypeName);
		}
		else
		{
			((LinearLayout) findViewById(R.id.type_layout)).setVisibility(View.GONE);
		}
	}
	
	private void initListener()
	{
		((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.type_layout)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.section_layout)).setOnClickListener(this);
		mPostButton.setOnClickListener(this);
		mVoiceImageView.setOnClickListener(this);
		mEmotionImageView.setOnClickListener(this);
		mPhotoImageView.setOnClickListener(this);
		
		mTitleEditText.setOnClickListener(this);
		mBodyEditText.setOnClickListener(this);
		
		// Any focus change on either field, whether gaining or losing, closes an open toolbox so
		// the keyboard and the panel do not both show.
		mTitleEditText.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(mToolboxWidget.getVisibility() == View.VISIBLE)
				{
					mToolboxWidget.setVisibility(View.GONE);
				}
			}
		});
		
		mBodyEditText.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(mToolboxWidget.getVisibility() == View.VISIBLE)
				{
					mToolboxWidget.setVisibility(View.GONE);
				}
			}
		});
		
		// Recognised speech goes to the end of the title if it has focus, and otherwise to the
		// body.
		mToolboxWidget.setOnVoiceInputListener(new OnVoiceInputListener()
		{
			@Override
			public void onVoiceInput(String result) 
			{
				if(mTitleEditText.hasFocus())
				{
					mTitleEditText.append(result);
				}
				else
				{
					mBodyEditText.append(result);
				}
			}
		});
		
		// Unlike voice input, an emotion is inserted at the cursor of the focused field.
		mToolboxWidget.setOnEmotionSelectedListener(new OnEmotionSelectedListener()
		{
			@Override
			public void onEmotionSelected(String result) 
			{
				if(mTitleEditText.hasFocus())
				{
					int index = mTitleEditText.getSelectionStart();
					Editable editable = mTitleEditText.getText();
					editable.insert(index, result);
				}
				else
				{
					int index = mBodyEditText.getSelectionStart();
					Editable editable = mBodyEditText.getText();
					editable.insert(index, result);
				}
			}

			@Override
			public void onEmotionDelete() 
			{
				if(mTitleEditText.hasFocus())
				{
					ForumHelper.deleteEmotionInEditText(mTitleEditText);
				}
				else
				{
					ForumHelper.deleteEmotionInEditText(mBodyEditText);
				}
			}
		});
		
		// Removing an image from the toolbox changes the static list, so the badge count is
		// recomputed.
		mToolboxWidget.setOnImageDeleteListener(new OnImageDeleteListener()
		{
			@Override
			public void onImageDelete(String url) 
			{
				setSelectedImageCount();
			}
		});
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.titlebar_right_textview1:
			onPostPressed();
			break;
		case R.id.section_layout:
			// Both rows open the same selector: the section row passes 1, and the type row passes
			// 2 together with the current forum.
			onRepick(1);
			break;
		case R.id.type_layout:
			onRepick(2);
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
			if(mToolboxWidget.getVisibility() == View.VISIBLE)
			{
				mToolboxWidget.setVisibility(View.GONE);
			}
			break;
		case R.id.body_edittext:
			if(mToolboxWidget.getVisibility() == View.VISIBLE)
			{
				mToolboxWidget.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}
	
	private void onPostPressed()
	{
		// The checks run in order: the title must not be empty, then there must be body text or at
		// least one image. For example, title "a" with an empty body and two images passes, while
		// an empty body with no images shows a toast.
		if(!mForbidPost)
		{					
			int titleLength = mTitleEditText.getText().length();
			if(titleLength == 0)
			{
				new ToastNormal(this, "标题不能为空", Toast.LENGTH_SHORT).show();
			}
			else
			{
				int bodyLength = mBodyEditText.getText().length();
				int imageCount = SelectImageAdapter.mSelectedImageList.size();
				if(bodyLength == 0 && imageCount == 0)
				{
					new ToastNormal(this, "请输入正文或者选择图片", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if(mNeedSecurityCode)
					{
						// The security-code path posts only after the user confirms the dialog;
						// otherwise images are uploaded and the post is sent at once.
						new GetSecurityCodeTask().execute();
					}
					else
					{
						new SendImageAndPostTask().execute();
					}
				}
			}
		}
	}
	
	private void onEmotionPressed()
	{
		// The emotion button toggles. If the toolbox is hidden, it opens on the emotion panel. If
		// it already shows emotions, it closes. If it shows images, it switches to emotions.
		if(mToolboxWidget.getVisibility() == View.GONE)
		{
			mToolboxWidget.setVisibility(View.VISIBLE);
			mToolboxWidget.showEmotionPickerLayout();
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        // Hides the soft keyboard so the toolbox panel takes its place.
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else
		{
			if(mToolboxWidget.isEmotionLayoutShown())
			{
				mToolboxWidget.setVisibility(View.GONE);
			}
			else
			{
				mToolboxWidget.showEmotionPickerLayout();
			}
		}
	}
	
	private void onPhotoPressed()
	{
		// Mirrors onEmotionPressed, but for the selected-image panel.
		if(mToolboxWidget.getVisibility() == View.GONE)
		{
			mToolboxWidget.setVisibility(View.VISIBLE);
			mToolboxWidget.showSelectedImagesScrollView();
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else
		{
			if(mToolboxWidget.isSelectImageLayoutShown())
			{
				mToolboxWidget.setVisibility(View.GONE);
			}
			else
			{
				mToolboxWidget.showSelectedImagesScrollView();
			}
		}
	}
	
	private void onRepick(int forWhat)
	{
		Intent intent = new Intent(this, ForumSelectSectionActivityX32.class);
		intent.putExtra("for_what", forWhat);
		intent.putStringArrayListExtra("forum_list", mInfoStringList);
		// For a type repick the current forum id and name are sent as well.
		if(forWhat == 2)
		{
			intent.putExtra("fid", mFid);
			intent.putExtra("forumname", mForumName);
		}
		startActivityForResult(intent, CODE_REPICK);
	}
	
	private void setSelectedImageCount()
	{
		int count = SelectImageAdapter.mSelectedImageList.size();
		// The badge is hidden when no image is selected and otherwise shows the count, for example
		// "3".
		if(count > 0)
		{
			mImageCountTextView.setVisibility(View.VISIBLE);
			mImageCountTextView.setText(String.valueOf(count));
		}
		else
		{
			mImageCountTextView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Clearing the static list after leaving means the next compose starts with no images; a
		// successful post also leaves through here.
		SelectImageAdapter.mSelectedImageList.clear();
	}
	
	private class GetSecurityCodeTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params) 
		{
			// Set at the start of the fetch so post presses are ignored until the dialog is
			// dismissed or the fetch returns no code.
			mForbidPost = true;
			
			String securityCode = null;
			
			String url = ForumUrlHelperX32.securityCodeHashUrl(ForumPostArticleActivityX32.this);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumPostArticleActivityX32.this, url, null, 0);
			// If the request gives no result or the JSON fails to parse, securityCode stays null
			// and onPostExecute only clears mForbidPost.
			if(result != null)
			{
				try
				{
					JSONObject jsonObject = new JSONObject(result);
					JSONObject varialesObject = jsonObject.optJSONObject("Variables");
					// optString gives an empty string, not null, for a missing key. So if the JSON
					// parses and holds Variables, securityCode is non-null and the dialog is shown.
					if(varialesObject != null)
					{
						mSecurityHash = varialesObject.optString("sechash");
						securityCode = varialesObject.optString("seccode");
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			
			return securityCode;
		}
		
		@Override
		protected void onPostExecute(String securityCode)
		{
			if(securityCode != null)
			{
				final DialogForSecurityCode dialog = new DialogForSecurityCode(ForumPostArticleActivityX32.this, securityCode);
				dialog.setOnConfirmClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Cookies and input are read before dismiss. The dismiss listener below
						// clears mForbidPost on every dismissal, whether confirmed or cancelled.
						mCookies = dialog.getCookies();
						mSecurityCode = dialog.getUserInput();
						
						dialog.dismiss();
						
						new SendImageAndPostTask().execute();
					}
				});
				
				dialog.setOnDismissListener(new OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						mForbidPost = false;
					}
				});
				
				dialog.show();
			}
			else
			{
				mForbidPost = false;
			}
		}
	}
	
	// Uploads every selected image, then submits the post with the uploaded image urls
	private class SendImageAndPostTask extends AsyncTask<Void, Void, Void>
	{
		public SendImageAndPostTask()
		{
			// Building the task shows the dialog at once, so both callers create it on the UI
			// thread.
			mDialog = DialogWithProgressbar.createLoadingDialog(ForumPostArticleActivityX32.this, "正在发表...");
			mDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Cleared first so urls from an earlier attempt are not posted again.
			mImageUrlList.clear();
			for(String path : SelectImageAdapter.mSelectedImageList)
			{
				// A fresh upload token is requested for each image, from the url stored under
				// "nos_token_url".
				String url = mAppDataHelper.getString("nos_token_url", "");
				String result = HttpHelper.doGetRequest(url);
				if(result != null)
				{
					try 
					{
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.optInt("code");
						if(code == 200)
						{
							String token = jsonObject.optString("token");
			    			String bucketName = jsonObject.optString("bucketName");
			    			String objectName = jsonObject.optString("objectName");
			    			
			    			// The public url is built as host followed by objectName and recorded
			    			// before doUpload runs. Replies with a code other than 200, or that
			    			// fail to parse, add no url for that image.
			    			mImageUrlList.add(jsonObject.optString("host")+jsonObject.optString("objectName"));
			    			ForumHelper.doUpload(ForumPostArticleActivityX32.this, path, token, bucketName, objectName, true);
						}
					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			
			// Started only after the loop has handled every image, so the post request always
			// follows the uploads.
			new PostArticleTask().execute();
			
			return null;
		}
	}
	
	private class PostArticleTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params) 
		{
			String subject = mTitleEditText.getText().toString();
			String content = mBodyEditText.getText().toString();
			
			// The image urls are added to the body before encoding, and both fields are
			// URL-encoded as UTF-8 so that characters such as & or = in the text cannot split the
			// form fields.
			content = ForumHelper.appendImageUrl(content, mImageUrlList);
			
			subject = Tools.getURLCode(subject, "UTF-8");
			content = Tools.getURLCode(content, "UTF-8");
			
			// Fixed query parameters for the thread module are appended to the forum host url.
			String url = ForumHelper.getHostUrl(ForumPostArticleActivityX32.this) 
						+ "module=newthread&topicsubmit=yes&version=163&charset=utf-8";
	    	StringBuilder postParams = new StringBuilder();
	    	postParams.append("allownoticeauthor=1&addfeed=1&usesig=1")
	    	.append("&fid=").append(mFid)
	    	.append("&subject=").append(subject)
	    	.append("&message=").append(content)
	    	.append("&formhash=").append(mFormHash);
	    	if(-1 != mTypeId)
	    	{
	    		postParams.append("&typeid=").append(mTypeId);	
	    	}
	    	
	    	String result = null;
	    	
	    	if(mNeedSecurityCode)
	    	{
	    		postParams.append("&seccodehash=").append(mSecurityHash)
	    		.append("&seccodeverify=").append(mSecurityCode);
	    		// Only this branch sends mCookies from the dialog along with the security hash and
	    		// the user's code.
	    		result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumPostArticleActivityX32.this, url, postParams.toString(), mCookies, 1);
	    	}
	    	else
	    	{
	    		result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumPostArticleActivityX32.this, url, postParams.toString(), 1);
	    	}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Runs before any result check, so every outcome re-enables posting. The cancel is
			// wrapped because the loading dialog's window may no longer be attached.
			mForbidPost = false;
			
			try
			{
				mDialog.cancel();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// A null reply, or a reply without a Message object, gives the generic failure toast.
			if(result == null)
			{
				new ToastNormal(ForumPostArticleActivityX32.this, "发帖失败", Toast.LENGTH_SHORT).show();
			}
			else
			{
				LogHelper.i(TAG, result);
				
				try 
				{
					JSONObject jsonObject = new JSONObject(result);
					JSONObject messageObject = jsonObject.optJSONObject("Message");
					if(messageObject == null)
					{
						new ToastNormal(ForumPostArticleActivityX32.this, "发帖失败", Toast.LENGTH_SHORT).show();
						return;
					}
					String message = messageObject.optString("messageval");
					// Success is detected by "succeed" in messageval. On success the lists are
					// cleared, mFid is stored in ForumActivityX32.mPostFid and the screen closes.
					// Otherwise the server's messagestr is shown.
					if(message != null && message.contains("succeed"))
					{
						mImageUrlList.clear();
						SelectImageAdapter.mSelectedImageList.clear();
						
						new ToastNormal(ForumPostArticleActivityX32.this, "发帖成功", Toast.LENGTH_SHORT).show();
						ForumActivityX32.mPostFid = mFid;
						onBackPressed();
					}
					else
					{
						new ToastNormal(ForumPostArticleActivityX32.this, messageObject.optString("messagestr"), Toast.LENGTH_SHORT).show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
