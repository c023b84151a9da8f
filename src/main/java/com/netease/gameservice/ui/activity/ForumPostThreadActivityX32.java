/*
 * Lets the user write and publish a new forum thread: it loads the posting form for a forum id,
 * lets the user pick a section and thread type, add voice text, emotions and images, then uploads
 * the images and submits the thread. onCreate starts GetDataTask, which fills the form hash, the
 * security-code flag and the thread type, and then unlocks the edit fields. The post button
 * validates the input and then runs GetSecurityCodeTask (a code dialog) or goes straight to
 * SendImageAndPostTask, which uploads each image and chains PostArticleTask. The tasks share
 * mDialog, mForbidPost and the section fields, and the selected images live in
 * SelectImageAdapter's static list, which is cleared on back and after a successful post.
 */
package com.netease.gameservice.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogForSecurityCode;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.SelectImageAdapter;
import com.netease.gameservice.ui.widget.ToolboxForForum;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnEmotionSelectedListener;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnVoiceInputListener;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表帖子
 */
public class ForumPostThreadActivityX32 extends BaseActivity implements OnClickListener {
	
	/**
	 * Request code for ForumSelectSectionActivityX32; onActivityResult only acts on results that
	 * carry this code.
	 */
	public static final int CODE_REPICK = 0;

	/**
	 * Loading dialog shared by GetDataTask and SendImageAndPostTask; each of their constructors
	 * replaces it, and GetDataTask or PostArticleTask cancels it when finished.
	 */
	private Dialog mDialog;
	
	/**
	 * Public URLs of uploaded images, filled by SendImageAndPostTask and appended to the body by
	 * PostArticleTask; cleared before each upload round and after a successful post.
	 */
	private List<String> mImageUrlList;
	/**
	 * Forum list handed to the section picker on every repick and replaced by the list the picker
	 * returns.
	 */
	private ArrayList<String> mInfoStringList;
	

	private ImageView mVoiceImageView, mEmotionImageView, mPhotoImageView;
	private EditText mTitleEditText, mBodyEditText;
	private TextView mForumNameTextView, mTypeNameTextView;
	private TextView mImageCountTextView;
	private TextView mPostButton;
	private String mForumName, mTypeName;
	
	/**
	 * Form hash read from the form response or from the picker result, sent as formhash with the
	 * thread.
	 */
	private String mFormHash;
	/**
	 * Chooses between the security-code path and the direct upload path in onPostPressed, and adds
	 * the code fields in PostArticleTask.
	 */
	private boolean mNeedSecurityCode;
	/**
	 * sechash from GetSecurityCodeTask, sent as seccodehash.
	 */
	private String mSecurityHash;
	private String mSecurityCode;	//用户输入的验证码
	private String mCookies;	//验证码对话框的cookie
	
	/**
	 * Forum id; -1 means no section is chosen, which blocks posting and makes a cancelled picker
	 * close this screen.
	 */
	private int mFid;
	/**
	 * Thread type id; -1 hides the type row and leaves typeid out of the post.
	 */
	private int mTypeId = -1;
	
	private static final String TAG = ForumPostThreadActivityX32.class.getSimpleName();
	
	private ToolboxForForum mToolboxWidget;
	private AppDataHelper mAppDataHelper;
	
	//为true时不允许发帖
	private boolean mForbidPost = false;

	/**
	 * initView must run before initData, because the GetDataTask started there later writes into
	 * the views that initView finds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_post_artical_layout);
		
		initView();
		initData();
		initListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-reads the static selected image list on every resume, so the preview and the counter
		// badge match it.
		mToolboxWidget.setSelectedImages();
		setSelectedImageCount();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A confirmed pick replaces all section state from the picker's extras, including the form
		// hash and the security-code flag, and then unlocks the edit fields.
		if ((requestCode == CODE_REPICK) && (resultCode == RESULT_OK) && (data != null)) {
			getDataFromIntent(data);
			setSectionData();
			enableFocus();
			// The keyboard request is posted 300 ms later instead of at once, after enableFocus
			// has given the title field focus.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					//显示键盘
					InputMethodManager imm = (InputMethodManager) 
							mTitleEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.showSoftInput(mTitleEditText, InputMethodManager.SHOW_FORCED);
				}
			}, 300);
		} else if ((requestCode == CODE_REPICK) && (resultCode == RESULT_CANCELED) && (mFid == -1)) {
			// Cancelling the picker while no section is chosen (mFid is -1, for example after a
			// nopermission reset) leaves this screen.
			onBackPressed();
		}
	}
	
	private void initView() {
		//标题栏
		((TextView) findViewById(R.id.titlebar_title)).setText("发表帖子");
		mPostButton = (TextView) findViewById(R.id.titlebar_right_textview1);
		LinearLayout.LayoutParams layoutParams = 
				(LinearLayout.LayoutParams) mPostButton.getLayoutParams();
		// Sizes go through ScreenUtil.dip2px, so the height and right margin are given in dp.
		layoutParams.height = ScreenUtil.dip2px(30);
		layoutParams.weight = ScreenUtil.dip2px(60);
		layoutParams.rightMargin = ScreenUtil.dip2px(10);
		mPostButton.setLayoutParams(layoutParams);
		mPostButton.setBackgroundResource(R.drawable.forum_publish_button_selector);
		mPostButton.setText("发表");
		mPostButton.setTextColor(getResources().getColor(R.color.forum_main_text_black));
		mPostButton.setVisibility(View.VISIBLE);
		
		//编辑文本
		mTitleEditText = (EditText) findViewById(R.id.title_edittext);
		mBodyEditText = (EditText) findViewById(R.id.body_edittext);
		// Both fields stay unfocusable until GetDataTask succeeds or the picker returns, the only
		// two places that call enableFocus.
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
		mImageUrlList = new ArrayList<String>();
		getData();
	}
	
	private void getData() {
		//由于获取数据过快，会出现页面先显示内容，然后显示加载的加载进度条的现象
		//300ms是使页面显示加载进度条后再加载数据的较合适的时间
		Intent intent = getIntent();
		if (intent != null) {
			// fid defaults to -1 when the caller passes none, and GetDataTask still uses that
			// value.
			mFid = intent.getIntExtra("fid", -1);
			mForumName = intent.getStringExtra("forumname");
			mInfoStringList = intent.getStringArrayListExtra("forum_list");
		}
		
		// Runs even when fid is -1; the response decides whether the form is filled or the picker
		// opens.
		new GetDataTask(mFid).execute();
	}
	
	/**
	 * Unlike getData, reads the full picker result; a missing typeid gives -1, which hides the
	 * type row, and a missing needSecurityCode gives false.
	 */
	private void getDataFromIntent(Intent intent) {
		if (intent != null) {
			mFid = intent.getIntExtra("fid", -1);
			mForumName = intent.getStringExtra("forumname");
			mTypeId = intent.getIntExtra("typeid", -1);
			mTypeName = intent.getStringExtra("typename");
			mFormHash = intent.getStringExtra("formhash");
			mNeedSecurityCode = intent.getBooleanExtra("needSecurityCode", false);
			mInfoStringList = intent.getStringArrayListExtra("forum_list");
		}
	}
	
	private void setSectionData() {
		mForumNameTextView.setText(mForumName);
		//有板块而没有类型时，隐藏类型布局
		if (-1 != mTypeId) {
			findViewById(R.id.type_layout).setVisibility(View.VISIBLE);
			mTypeNameTextView.setText(mTypeName);
		} else {
			findViewById(R.id.type_layout).setVisibility(View.GONE);
		}
	}
	
	private void initListener() {
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		findViewById(R.id.type_layout).setOnClickListener(this);
		findViewById(R.id.section_layout).setOnClickListener(this);
		mPostButton.setOnClickListener(this);
		mVoiceImageView.setOnClickListener(this);
		mEmotionImageView.setOnClickListener(this);
		mPhotoImageView.setOnClickListener(this);
		mTitleEditText.setOnClickListener(this);
		mBodyEditText.setOnClickListener(this);
		
		//标题和正文焦点变化时隐藏表情/选图布局
		mTitleEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Fires when a field gains or loses focus, so any focus move between the fields
				// closes the toolbox.
				if (mToolboxWidget.isShown()) {
					mToolboxWidget.setVisibility(View.GONE);
				}
			}
		});
		mBodyEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (mToolboxWidget.isShown()) {
					mToolboxWidget.setVisibility(View.GONE);
				}
			}
		});
		
		//语音输入时会调用
		mToolboxWidget.setOnVoiceInputListener(new OnVoiceInputListener() {
			
			@Override
			public void onVoiceInput(String speech) {
				// Speech goes to the title only when it has focus; otherwise, even when neither
				// field is focused, it goes to the body.
				if (mTitleEditText.hasFocus()) {
					mTitleEditText.append(speech);
				} else {
					mBodyEditText.append(speech);
				}
			}
		});
		
		//选择一个表情时会调用
		mToolboxWidget.setOnEmotionSelectedListener(new OnEmotionSelectedListener() {
			
			@Override
			public void onEmotionSelected(String text) {
				if (mTitleEditText.hasFocus()) {
					// The emotion text is inserted at the selection start; for example, inserting
					// "X" into "ab" with the cursor after "a" gives "aXb".
					int index = mTitleEditText.getSelectionStart();
					Editable editable = mTitleEditText.getText();
					editable.insert(index, text);
				} else {
					int index = mBodyEditText.getSelectionStart();
					Editable editable = mBodyEditText.getText();
					editable.insert(index, text);
				}
			}

			@Override
			public void onEmotionDelete() {
				if (mTitleEditText.hasFocus()) {
					// Deletion is left to ForumHelper and acts on the title when it has focus, or
					// else on the body.
					ForumHelper.deleteEmotionInEditText(mTitleEditText);
				} else {
					ForumHelper.deleteEmotionInEditText(mBodyEditText);
				}
			}
		});
		
		//删除预览图片时会调用
		mToolboxWidget.setOnImageDeleteListener(new ToolboxForForum.OnImageDeleteListener() {
			
			@Override
			public void onImageDelete(String imageUrl) {
				// Only the counter is refreshed; setSelectedImageCount reads the size of the
				// static list again.
				setSelectedImageCount();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_back_btn:	//返回
			onBackPressed();
			break;
		case R.id.titlebar_right_textview1:	//发表
			onPostPressed();
			break;
		case R.id.voice_imageview:	//语音输入
			mToolboxWidget.startRecognize();
			break;
		case R.id.emotion_imageview:	//表情
			onEmotionPressed();
			break;
		case R.id.photo_imageview:	//选择图片
			onPhotoPressed();
			break;
		case R.id.title_edittext:	//标题栏弹出键盘时收起表情/选图布局
			// Tapping a field that already has focus does not fire the focus listeners, so this
			// click case also closes the toolbox.
			if (mToolboxWidget.getVisibility() == View.VISIBLE) {
				mToolboxWidget.setVisibility(View.GONE);
			}
			break;
		case R.id.body_edittext:	//正文弹出键盘时收起表情/选图布局
			if (mToolboxWidget.getVisibility() == View.VISIBLE) {
				mToolboxWidget.setVisibility(View.GONE);
			}
			break;
		case R.id.section_layout:	//选择板块
			// 1 opens the picker for a section and 2 for a type; see onRepick.
			onRepick(1);
			break;
		case R.id.type_layout:	//选择类型
			onRepick(2);
			break;
		}
	}

	//发表
	private void onPostPressed() {
		//之前的请求回来之前不允许点击发表按钮
		if (mForbidPost) {
			return;
		}
		
		//空标题不允许发表
		int titleLen = mTitleEditText.getText().length();
		if (titleLen == 0) {
			new GSToast(this, "标题不能为空", 0).show();
			return;
		}
		//正文和图片全部为空时，不允许发表
		int bodyLen = mBodyEditText.getText().length();
		// Images are counted from SelectImageAdapter's static list; for example, an empty body
		// with 2 images passes, while an empty body with 0 images is rejected.
		int imageCount = SelectImageAdapter.mSelectedImageList.size();
		if (bodyLen == 0 && imageCount == 0) {
			new GSToast(this, "请输入正文或者选择图片", 0).show();
			return;
		}
		
		//没有选择板块时，提示选择板块
		if (mFid == -1) {
			new GSToast(this, "请选择板块", 0).show();
			return;
		}
		
		//根据是否需要验证码开始不同的发表流程
		if (mNeedSecurityCode){
			// GetSecurityCodeTask sets mForbidPost before its request; the branch below starts the
			// upload directly behind the loading dialog.
			new GetSecurityCodeTask().execute();
		} else {
			//不需要验证码，上传所有选中的图片并发帖
			new SendImageAndPostTask().execute();
		}
	}
	
	//选择表情
	private void onEmotionPressed() {
		//若已隐藏整个布局，则显示布局并显示相应的页面，同时隐藏软键盘
		if (mToolboxWidget.getVisibility() == View.GONE) {
			// Three cases: hidden shows the toolbox on the emotion page; shown on the emotion page
			// hides it; shown on another page switches to the emotion page.
			mToolboxWidget.setVisibility(View.VISIBLE);
			mToolboxWidget.showEmotionPickerLayout();
			//点击表情按钮时要隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The decor view's token is used because getCurrentFocus() may be null when neither
			// edit field has focus, for example before enableFocus runs.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			//显示整个布局的情况下，如果已经在显示表情页面则隐藏整个布局，反之显示表情页面
			if (mToolboxWidget.isEmotionLayoutShown()) {
				mToolboxWidget.setVisibility(View.GONE);
			} else {
				mToolboxWidget.showEmotionPickerLayout();
			}
		}
	}
	
	//选择图片
	private void onPhotoPressed() {
		//若已隐藏整个布局，则显示布局并显示相应的页面，同时隐藏键盘
		if (mToolboxWidget.getVisibility() == View.GONE) {
			// Same three cases as onEmotionPressed, applied to the selected-images page.
			mToolboxWidget.setVisibility(View.VISIBLE);
			mToolboxWidget.showSelectedImagesScrollView();
			//点击图片按钮时要隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			//显示整个布局的情况下，如果已经在显示选择图片页面则隐藏整个布局，反之显示选择图片页面
			if (mToolboxWidget.isSelectImageLayoutShown()) {
				mToolboxWidget.setVisibility(View.GONE);
			} else {
				mToolboxWidget.showSelectedImagesScrollView();
			}
		}
	}
	
	//点击选择板块或者选择类别时调用
	private void onRepick(int forWhat) {
		InputMethodManager imm = (InputMethodManager) 
				mTitleEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden with the title field's window token before the picker opens.
		imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), 0);
		
		Intent intent = new Intent(this, ForumSelectSectionActivityX32.class);
		intent.putExtra("for_what", forWhat);	//1表示选择版块，其他值表示选择类别
		// The forum list goes to the picker in both modes, but fid and forumname go only with a
		// type pick.
		intent.putStringArrayListExtra("forum_list", mInfoStringList);
		//只有重新选择类别时才需要传fid和forumname参数，重新选择板块时不需要
		if (forWhat == 2) {
			intent.putExtra("fid", mFid);
			intent.putExtra("forumname", mForumName);
		}

		// The result comes back to onActivityResult under CODE_REPICK.
		startActivityForResult(intent, CODE_REPICK);
	}
	
	//设置选择的图片数目
	private void setSelectedImageCount() {
		int count = SelectImageAdapter.mSelectedImageList.size();
		// A count of 0 hides the badge; for example, 3 selected images show "3".
		if (count > 0) {
			mImageCountTextView.setVisibility(View.VISIBLE);
			mImageCountTextView.setText(String.valueOf(count));
		} else {
			mImageCountTextView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// After finishing, it hides the keyboard and empties the static image list, so the next
		// time this screen opens no images are selected. It also runs after a successful post and
		// after a picker is cancelled with no section.
		super.onBackPressed();
		//关闭输入法
		InputMethodManager imm = (InputMethodManager) 
				mTitleEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), 0);
		//清空选图
		SelectImageAdapter.mSelectedImageList.clear();
	}
	
	private void enableFocus() {
		// Focus goes to the title, so voice and emotion input land there first.
		mTitleEditText.setFocusable(true);
		mTitleEditText.setFocusableInTouchMode(true);
		mBodyEditText.setFocusable(true);
		mBodyEditText.setFocusableInTouchMode(true);
		mTitleEditText.requestFocus();
	}
	
	private void disableFocus() {
		// Makes both fields unfocusable, so voice and emotion input fall through to the body's
		// branch in the listeners.
		mTitleEditText.setFocusable(false);
		mTitleEditText.setFocusableInTouchMode(false);
		mBodyEditText.setFocusable(false);
		mBodyEditText.setFocusableInTouchMode(false);
		mTitleEditText.clearFocus();
		mBodyEditText.clearFocus();
	}
	
	//获取发表界面初始化所需数据
	private class GetDataTask extends AsyncTask<Integer, Void, String> {
		
		/**
		 * A copy of the fid at construction time, used for the request even if mFid changes while
		 * the task runs.
		 */
		private int mFidInTask;
		
		/**
		 * The dialog is built and shown in the constructor, so it appears on the calling UI thread
		 * before execute.
		 */
		public GetDataTask(int fid) {
			mFidInTask = fid;
			mDialog = DialogWithProgressbar.createLoadingDialog(ForumPostThreadActivityX32.this, "正在加载...");
			mDialog.show();
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			String url = ForumUrlHelperX32.postThreadFormUrl(ForumPostThreadActivityX32.this, mFidInTask);
			// The form is fetched with a null body, while PostArticleTask passes its parameters
			// through this same helper.
			return ForumUrlHelperX32.doHttpWithCookieAndTry(ForumPostThreadActivityX32.this, url, null, 0);
		}
		
		@Override
		protected void onPostExecute(String result) {
			try{
				// Any exception from cancel is printed and ignored, so the response is still
				// handled.
				mDialog.cancel();
			}catch(Exception e){
				e.printStackTrace();
			}
			if (result == null) {
				Commons.showTips(ForumPostThreadActivityX32.this, "加载数据失败");
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject resultObject = new JSONObject(result);
					JSONObject messageObject = resultObject.optJSONObject("Message");
					//无权限发表时重新选择板块，其他情况显示服务器返回的提示
					if (messageObject != null) {
						String messageval = messageObject.optString("messageval");
						// A messageval containing "nopermission" clears the section and reopens
						// the picker in section mode; cancelling it then closes the screen, since
						// mFid is -1.
						if (messageval.contains("nopermission")) {
							//当前用户在当前板块没有发表权限，重新选择板块
							mFid = -1;
							mForumName = "";
							onRepick(1);
						} else {
							String messagestr = messageObject.optString("messagestr");
							Commons.showTips(ForumPostThreadActivityX32.this, messagestr);
						}
					} else {
						JSONObject variablesObject = resultObject.optJSONObject("Variables");
						// If Variables is absent, this line throws a NullPointerException, which
						// is caught below and shown as a load failure.
						mFormHash = variablesObject.optString("formhash");
						// seccodecheck "1" gives true; any other value, including an absent key
						// (optString returns ""), gives false.
						mNeedSecurityCode = variablesObject.optString("seccodecheck").equals("1");
						JSONObject typesObject = variablesObject.optJSONObject("threadtypes");
						if (typesObject == null) {
							mTypeId = -1;
						} else {
							JSONObject innerTypesObject = typesObject.optJSONObject("types");
							JSONObject moderatorsObject = typesObject.optJSONObject("moderators");
							
							if (innerTypesObject != null) {
								// Each pass overwrites mTypeId and mTypeName. getString either
								// returns a value or throws, so the loop runs until the keys run
								// out and leaves the last key's id and name. A key missing from
								// moderators, or a null moderators object, throws and ends in the
								// load-failure tip.
								Iterator<?> iterator = innerTypesObject.keys();
								String key;
								String jsonMessage;
								do {
									if (!iterator.hasNext())
										break;
									key = iterator.next().toString();
									mTypeId = Integer.valueOf(key);
									mTypeName = innerTypesObject.getString(key);
									jsonMessage = moderatorsObject.getString(key);
								} while (jsonMessage != null);
							} else {
								mTypeId = -1;
							}
						}
						
						// Only a response without Message fills the section row and unlocks the
						// fields; message responses leave the fields disabled.
						setSectionData();
						enableFocus();
					}
				} catch (Exception e) {
					Commons.showTips(ForumPostThreadActivityX32.this, "加载数据失败");
					e.printStackTrace();
				}
			}
		}
	}

	//获取验证码
	private class GetSecurityCodeTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String sec = null;
			// Set on the worker thread before the request; it stays true until the code dialog is
			// dismissed or the post finishes, and onPostPressed ignores taps meanwhile.
			mForbidPost = true;
			String url = ForumUrlHelperX32.securityCodeHashUrl(ForumPostThreadActivityX32.this);
			String codeResult = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumPostThreadActivityX32.this, url, null, 0);
			try {
				// A null or unparsable response or missing Variables throws here; the exception is
				// printed, sec stays null, and mSecurityHash keeps its earlier value.
				JSONObject varialesObject = new JSONObject(codeResult).optJSONObject("Variables");
				mSecurityHash = varialesObject.optString("sechash");
				// optString returns "" rather than null for an absent key, so the result is null
				// only when the try block fails first.
				sec = varialesObject.optString("seccode");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return sec;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// If the code request returns nothing, no dialog is shown, and posting is allowed
			// again.
			if (result == null) {
				mForbidPost = false;
			} else {
				final DialogForSecurityCode dialog = new DialogForSecurityCode(ForumPostThreadActivityX32.this, result);
				dialog.setOnConfirmClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cookies and input are read before dismiss; dismiss then runs the
						// listener below, which clears mForbidPost before the upload task starts.
						mCookies = dialog.getCookies();
						mSecurityCode = dialog.getUserInput();
						dialog.dismiss();
						new SendImageAndPostTask().execute();
					}
				});
				dialog.setOnDismissListener(new OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Runs on a confirm and on any other dismissal, so closing the dialog
						// without confirming allows posting again.
						mForbidPost = false;
					}
				});
				dialog.show();
			}
		}
	}
	
	private class SendImageAndPostTask extends AsyncTask<Void, Void, Void> {
		public SendImageAndPostTask() {
			// Runs on the UI thread that calls execute and replaces mDialog, which PostArticleTask
			// later cancels.
			mDialog = DialogWithProgressbar.createLoadingDialog(ForumPostThreadActivityX32.this, "正在发表...");
			mDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			//依次上传所有图片到nos，并记录图片链接
			mImageUrlList.clear();
			for (String path : SelectImageAdapter.mSelectedImageList) {
				// The token URL is read from AppDataHelper for each image, with "" as the default.
				String getTokenUrl = mAppDataHelper.getString("nos_token_url", "");
				String tokenString = HttpHelper.doHttpGet(getTokenUrl);
				try {
					JSONObject resultObject = new JSONObject(tokenString);
					// Only replies with code 200 add the image; other replies and parse errors
					// skip that image, and the loop goes on, so the post goes out with fewer
					// images.
					if (resultObject.optInt("code") == 200) {
						String token = resultObject.optString("token");
						String bucketName = resultObject.optString("bucketName");
						String objectName = resultObject.optString("objectName");
						// The URL joins host and objectName directly; for example, "h/" and
						// "a.jpg" give "h/a.jpg".
						String imageUrl = resultObject.optString("host") + resultObject.optString("objectName");
						
						
						//上传至nos,需要以下信息:所需图片路径，必要的信息验证信息，桶的名字，上传的名字，是不是缩略图
						mImageUrlList.add(imageUrl);
						ForumHelper.doUpload(ForumPostThreadActivityX32.this, path, token, bucketName, objectName, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The post starts from this worker thread after every image is handled, and the
			// loading dialog stays up until PostArticleTask finishes.
			new PostArticleTask().execute();
			return null;
		}
	}
	
	//真正发表帖子
	private class PostArticleTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String subject = mTitleEditText.getText().toString();
			String message = mBodyEditText.getText().toString();
			// Image URLs are appended to the body through ForumHelper before both fields are UTF-8
			// URL-encoded as form values.
			message = ForumHelper.appendImageUrl(message, mImageUrlList);
			subject = Commons.getURLCode(subject, "UTF-8");
			message = Commons.getURLCode(message, "UTF-8");
			
			String url = ForumHelper.getHostUrl(ForumPostThreadActivityX32.this) + "module=newthread&topicsubmit=yes&version=163&charset=utf-8";
			StringBuilder postParams = new StringBuilder();
			// The fields are sent form-encoded: fixed notice, feed and signature flags, then fid,
			// the encoded subject and body, and the form hash.
			postParams.append("allownoticeauthor=1&addfeed=1&usesig=1")
				.append("&fid=").append(mFid)
				.append("&subject=").append(subject)
				.append("&message=").append(message)
				.append("&formhash=").append(mFormHash);

			if (-1 != mTypeId) {
				// typeid is added only when a type was set; -1 leaves it out.
				postParams.append("&typeid=").append(mTypeId);
			}

			//需要验证码时，要带上验证码和验证码对话框获取到的cookie
			String result;
			if (mNeedSecurityCode) {
				postParams.append("&seccodehash=").append(mSecurityHash)
					.append("&seccodeverify=").append(mSecurityCode);
				// With a security code, the hash, the user's input and the cookies taken from the
				// code dialog all go with the request.
				result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumPostThreadActivityX32.this, url, postParams.toString(), mCookies, 1);
			} else {
				result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumPostThreadActivityX32.this, url, postParams.toString(), 1);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Cleared first, so posting is allowed again whatever the outcome.
			mForbidPost = false;
			try{
				mDialog.cancel();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			if (result == null) {
				new GSToast(ForumPostThreadActivityX32.this, "发帖失败", 0).show();
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject messageObject = new JSONObject(result).optJSONObject("Message");
					// A response without Message throws a NullPointerException, which is caught
					// and printed without a toast.
					String message = messageObject.optString("messageval");
					// On success both image lists are cleared, ForumActivityX32.mPostFid records
					// the forum, and onBackPressed closes the screen and hides the keyboard.
					if (message != null && message.contains("succeed")) {
						mImageUrlList.clear();
						SelectImageAdapter.mSelectedImageList.clear();
						new GSToast(ForumPostThreadActivityX32.this, "发帖成功", 0).show();
						ForumActivityX32.mPostFid = mFid;
						onBackPressed();
					} else {
						// Otherwise the server's messagestr is shown, and the typed text stays in
						// place for another attempt.
						new GSToast(ForumPostThreadActivityX32.this, messageObject.optString("messagestr"), 0).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
