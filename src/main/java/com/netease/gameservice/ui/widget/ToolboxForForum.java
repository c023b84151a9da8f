/*
 * A tool strip for a forum or chat input box, with voice input, an emoji picker, a picture panel
 * and fast-reply panels. Each constructor calls initView, initData and initListener in that order;
 * initView must run first because the other two use the views it looks up. The show* methods make
 * one of four panels VISIBLE (menu, emoji picker, fast reply, selected images) and set the others
 * GONE. Selected images come from the static list SelectImageAdapter.mSelectedImageList, which
 * this class also prunes and removes from. Voice text, fast-reply text, emoji keys and image
 * deletions go out through four optional listeners that the host sets.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.activity.SelectImageActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.FileUtils;
import com.netease.gameservice.util.ImageNativeLoader;
import com.netease.gameservice.util.JsonParser;
import com.netease.share.sticker.util.ScreenUtil;
import com.netease.share.sticker.view.EmoticonPickerView;
import com.netease.share.sticker.view.IEmojiSelectedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ToolboxForForum extends LinearLayout implements View.OnClickListener {
	
    private SpeechRecognizer mSpeechRecognizer;
    private RecognizerDialog mRecognizerDialog;//创建RecognizerDialog对象
	/**
	 * Holds the status returned by the last startListening call; any non-zero value is shown to
	 * the user as a tip with the code.
	 */
	private int mRecognizeReturnCode = 0;
	private InitListener mInitListener;
	private RecognizerListener mRecognizerListener;
	private RecognizerDialogListener mRecognizerDialogListener;
	/**
	 * Chooses the recognition path in startRecognize: true shows the recognizer dialog, false
	 * records without UI through mSpeechRecognizer.
	 */
	boolean mIsShowDialog = true;
	
	private Context mContext;
	private RelativeLayout mVoiceInputLayout;
	private RelativeLayout mEmojiLayout;
	private RelativeLayout mPictureLayout;
	private RelativeLayout mFastReplyLayout;
	private LinearLayout mMenuLayout;
	private EmoticonPickerView mEmoticonPickerView;
	private LinearLayout mFastReplyContentLayout;
	private LinearLayout mSelectedImagesMainLayout;
	private LinearLayout mSelectedImagesLayout;
	private TextView mImageCountTextView;
	private HorizontalScrollView mSelectedImagesScrollView;
	
	/**
	 * These listeners stay null until the setters below are called; every dispatch checks for
	 * null, so events raised before then are dropped.
	 */
	private OnVoiceInputListener mOnVoiceInputListener = null;
	private OnFastInputListener mOnFastInputListener = null;
	private OnEmotionSelectedListener mOnEmotionSelectedListener = null;
	private OnImageDeleteListener mOnImageDeleteListener = null;
	
	public interface OnVoiceInputListener {
		public void onVoiceInput(String content);
	}
	
	public interface OnFastInputListener {
		public void onFastInput(String content);
	}
	
	public interface OnEmotionSelectedListener {
		public void onEmotionSelected(String resId);
		public void onEmotionDelete();
	}
	
	public interface OnImageDeleteListener {
		public void onImageDelete(String imageUri);
	}
	
	public ToolboxForForum(Context context) {
		super(context);
		mContext = context;
		
	    initView();
	    initData();
	    initListener();
	}
	
	public ToolboxForForum(Context context, AttributeSet attrs) {
		super(context, attrs);
        mContext = context;
        
	    initView();
	    initData();
	    initListener();
	}
	
	/**
	 * Passing this as the root attaches the inflated children straight to this LinearLayout, so
	 * the findViewById calls below and in initListener resolve against them.
	 */
	private void initView() {
		LayoutInflater.from(mContext).inflate(R.layout.widget_toolbox_for_forum, this);
		mVoiceInputLayout = (RelativeLayout) findViewById(R.id.voice_input_tool_layout);
		mEmojiLayout = (RelativeLayout) findViewById(R.id.emoji_tool_layout);
		mPictureLayout = (RelativeLayout) findViewById(R.id.picture_tool_layout);
		mFastReplyLayout = (RelativeLayout) findViewById(R.id.fast_reply_tool_layout);
		mMenuLayout = (LinearLayout) findViewById(R.id.menu_layout);
		mEmoticonPickerView = (EmoticonPickerView) findViewById(R.id.emoticon_picker_view);
		mFastReplyContentLayout = (LinearLayout) findViewById(R.id.fast_reply_content_layout);
		mSelectedImagesMainLayout = (LinearLayout) findViewById(R.id.selected_images_main_layout);
		mSelectedImagesScrollView = (HorizontalScrollView) findViewById(R.id.selected_images_scrollview);
		mSelectedImagesLayout = (LinearLayout) findViewById(R.id.selected_images_layout);
		mImageCountTextView = (TextView) findViewById(R.id.image_count_textview);
	}
	
	private void initData() {
	    // The speech utility is registered with an app id read from AppDataHelper under
	    // "xunfei_app_id" before the recognizer and dialog are created from it.
	    SpeechUtility.createUtility(mContext, "appid=" + AppDataHelper.getInstance(mContext).getString("xunfei_app_id", ""));
	    mSpeechRecognizer = SpeechRecognizer.createRecognizer(mContext, mInitListener);
	    mRecognizerDialog = new RecognizerDialog(mContext, mInitListener);
	    Commons.setSpeechParams(mContext, mSpeechRecognizer);
	}
	
	/**
	 * The voice button gets a touch listener further down instead of a click listener; the other
	 * tool buttons, the add-image button and the five fast-reply items all go through onClick.
	 */
	private void initListener() {
		mEmojiLayout.setOnClickListener(this);
		mPictureLayout.setOnClickListener(this);
		mFastReplyLayout.setOnClickListener(this);
		findViewById(R.id.fast_reply_item1).setOnClickListener(this);
		findViewById(R.id.fast_reply_item2).setOnClickListener(this);
		findViewById(R.id.fast_reply_item3).setOnClickListener(this);
		findViewById(R.id.fast_reply_item4).setOnClickListener(this);
		findViewById(R.id.fast_reply_item5).setOnClickListener(this);
		((ImageView) findViewById(R.id.add_imageview)).setOnClickListener(this);
		// Registers the emoji callback with the picker; sticker selections are ignored.
		mEmoticonPickerView.show(new IEmojiSelectedListener() {
			@Override
			public void onStickerSelected(String identifer, String url, String desc) {
				
			}
			
			@Override
			public void onEmojiSelected(final String key) {
				if (mOnEmotionSelectedListener != null) {
					// The "/DEL" constant goes to onEmotionDelete; any other key is passed on as a
					// selected emotion.
					if (key != "/DEL") {
						mOnEmotionSelectedListener.onEmotionSelected(key);
					} else {
						mOnEmotionSelectedListener.onEmotionDelete();
					}
				}
			}
		});
		
		mInitListener = new InitListener() {
			@Override
			public void onInit(int errorCode) {
				
			}
		};
		
		/**
		 * 听写监听器。
		 */
		mRecognizerListener = new RecognizerListener() {
			@Override
			public void onBeginOfSpeech() {
				// 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
				Commons.showTips(mContext, "开始说话");
			}

			@Override
			public void onError(SpeechError error) {
			}

			@Override
			public void onEndOfSpeech() {
				// 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
				Commons.showTips(mContext, "结束说话");
			}

			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
				// isLast is not checked, so each result segment is parsed and sent to the voice
				// listener on its own, and one utterance can reach it as several strings.
				String text = JsonParser.parseIatResult(results.getResultString());
                if (mOnVoiceInputListener != null) {
                	mOnVoiceInputListener.onVoiceInput(text);
                }
			}

			@Override
			public void onVolumeChanged(int volume, byte[] data) {
				
			}

			@Override
			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			}
		};
		
		// Used on the dialog path; results are handled the same way as in mRecognizerListener, and
		// errors are shown as a tip with the SDK's plain description.
		mRecognizerDialogListener = new RecognizerDialogListener() {
			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
				String text = JsonParser.parseIatResult(results.getResultString());
                if (mOnVoiceInputListener != null) {
                	mOnVoiceInputListener.onVoiceInput(text);
                }
			}

			@Override
			public void onError(SpeechError error) {
				Commons.showTips(mContext, error.getPlainDescription(true));
			}
		};
		
		// Recognition starts on ACTION_DOWN and ACTION_UP does nothing, so when recording ends is
		// decided by the recognizer or its dialog. Returning true consumes every touch event, so
		// this layout never receives clicks.
		mVoiceInputLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    	startRecognize();
                        break;

                    case MotionEvent.ACTION_UP:
                        break;

                    default:
                        break;
                }
                return true;
            }
		});	
	}
	
    @Override
	public void onClick(View v) {
		// Dispatches on view id: the three tool buttons switch panels, the add button opens
		// SelectImageActivity, and each fast-reply item sends its own string resource to the
		// fast-input listener.
		switch (v.getId()) {
        case R.id.emoji_tool_layout:
        	showEmotionPickerLayout();
			break;
		case R.id.picture_tool_layout:
			showSelectedImagesScrollView();
			break;
		case R.id.fast_reply_tool_layout:
			showFastReplyLayout();
			break;
		case R.id.add_imageview:
			Intent intent = new Intent(mContext, SelectImageActivity.class);
			mContext.startActivity(intent);
			break;
		case R.id.fast_reply_item1:
			if (mOnFastInputListener != null) {
				mOnFastInputListener.onFastInput(mContext.getString(R.string.fast_input_content1));
			}
			break;
		case R.id.fast_reply_item2:
			if (mOnFastInputListener != null) {
				mOnFastInputListener.onFastInput(mContext.getString(R.string.fast_input_content2));
			}
			break;
		case R.id.fast_reply_item3:
			if (mOnFastInputListener != null) {
				mOnFastInputListener.onFastInput(mContext.getString(R.string.fast_input_content3));
			}
			break;
		case R.id.fast_reply_item4:
			if (mOnFastInputListener != null) {
				mOnFastInputListener.onFastInput(mContext.getString(R.string.fast_input_content4));
			}
			break;
		case R.id.fast_reply_item5:
			if (mOnFastInputListener != null) {
				mOnFastInputListener.onFastInput(mContext.getString(R.string.fast_input_content5));
			}
			break;
		default:
			break;
		}
	}
    
    /**
     * Public so the host can start voice input directly; the touch handler on the voice button
     * calls it as well.
     */
    public void startRecognize() {
        if (mIsShowDialog) {
            //显示听写对话框
        	mRecognizerDialog.setListener(mRecognizerDialogListener);
        	mRecognizerDialog.show();
        } else {
            // 开始听写
        	mRecognizeReturnCode = mSpeechRecognizer.startListening(mRecognizerListener);
            if (mRecognizeReturnCode != 0) {
            	Commons.showTips(mContext, "听写失败,错误码：" + mRecognizeReturnCode);
            }
        }
    }
    
    /**
     * These checks compare only with VISIBLE, so INVISIBLE and GONE both count as not shown.
     */
    public boolean isMenuLauoutShown() {
    	return mMenuLayout.getVisibility() == View.VISIBLE;
    }
    
    public boolean isEmotionLayoutShown() {
    	return mEmoticonPickerView.getVisibility() == View.VISIBLE;
    }
    
    public boolean isSelectImageLayoutShown() {
    	return mSelectedImagesMainLayout.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Like the other show* methods, this makes exactly one of the four panels VISIBLE and sets the
     * rest GONE; it also refreshes the image-count badge, since the selection may have changed
     * while the menu was hidden.
     */
    public void showMenuLayout() {
    	mMenuLayout.setVisibility(View.VISIBLE);
    	mEmoticonPickerView.setVisibility(View.GONE);
    	mFastReplyContentLayout.setVisibility(View.GONE);
    	mSelectedImagesMainLayout.setVisibility(View.GONE);
        setSelctedImageCount();
    }
    
    /**
     * Also hides the fast-reply tool button; showMenuLayout does not set it back to VISIBLE.
     */
    public void showMenuWithoutFastReply() {
    	mMenuLayout.setVisibility(View.VISIBLE);
    	mEmoticonPickerView.setVisibility(View.GONE);
    	mFastReplyContentLayout.setVisibility(View.GONE);
    	mSelectedImagesMainLayout.setVisibility(View.GONE);
    	mFastReplyLayout.setVisibility(View.GONE);
        setSelctedImageCount();
    }
    
    /**
     * Hides both the fast-reply and picture tool buttons, and unlike the two menu methods above it
     * leaves the image-count badge as it is.
     */
    public void showMenuInChat() {
    	mMenuLayout.setVisibility(View.VISIBLE);
    	mEmoticonPickerView.setVisibility(View.GONE);
    	mFastReplyContentLayout.setVisibility(View.GONE);
    	mSelectedImagesMainLayout.setVisibility(View.GONE);
    	mFastReplyLayout.setVisibility(View.GONE);
    	mPictureLayout.setVisibility(View.GONE);
    }
    
    public void showEmotionPickerLayout() {
    	mMenuLayout.setVisibility(View.GONE);
    	mEmoticonPickerView.setVisibility(View.VISIBLE);
    	mFastReplyContentLayout.setVisibility(View.GONE);
    	mSelectedImagesMainLayout.setVisibility(View.GONE);
    }
    
    public void showSelectedImagesScrollView() {
    	mMenuLayout.setVisibility(View.GONE);
    	mEmoticonPickerView.setVisibility(View.GONE);
    	mFastReplyContentLayout.setVisibility(View.GONE);
    	mSelectedImagesMainLayout.setVisibility(View.VISIBLE);
    	
        // The thumbnails are rebuilt from the shared selection list every time this panel is
        // opened.
        setSelectedImages();
    }
    
    private void showFastReplyLayout() {
    	mMenuLayout.setVisibility(View.GONE);
    	mEmoticonPickerView.setVisibility(View.GONE);
    	mFastReplyContentLayout.setVisibility(View.VISIBLE);
    	mSelectedImagesMainLayout.setVisibility(View.GONE);
    }
    
    /**
     * An empty selection hides the badge; for example, 3 selected paths show the text "3".
     */
    private void setSelctedImageCount() {
    	int count = SelectImageAdapter.mSelectedImageList.size();
    	if (count == 0) {
    		mImageCountTextView.setVisibility(View.GONE);
    	} else {
    		mImageCountTextView.setVisibility(View.VISIBLE);
    		mImageCountTextView.setText("" + count);
    	}
    }
    
    /**
     * Clears the strip, drops paths whose files no longer exist, builds one thumbnail cell with a
     * delete button for each remaining path, and then scrolls to the end.
     */
    public void setSelectedImages() {
    	mSelectedImagesLayout.removeAllViews();
    	
        // 检查是否有图片已经被删除
		List<String> mInexistentImageList = new ArrayList<String>();
		for (String imagePath : SelectImageAdapter.mSelectedImageList) {
			File imageFile = new File(imagePath);
    		if (!imageFile.exists()) {
    			mInexistentImageList.add(imagePath);
    		}
		}
		
		for (String inexistentImagePath : mInexistentImageList) {
			SelectImageAdapter.mSelectedImageList.remove(inexistentImagePath);
		}
		
    	// These three LayoutParams objects are shared by every cell: each cell is 117dp wide and
    	// 108.5dp tall, and the image is inset 8.5dp on the left, right and top so the delete
    	// button sits over its top-right corner.
    	LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	mainLayoutParams.height = ScreenUtil.dip2px(108.5f);
    	mainLayoutParams.width = ScreenUtil.dip2px(117.0f);
    	
    	RelativeLayout.LayoutParams selectedImageLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	selectedImageLayoutParams.leftMargin = ScreenUtil.dip2px(8.5f);
    	selectedImageLayoutParams.rightMargin = ScreenUtil.dip2px(8.5f);
    	selectedImageLayoutParams.topMargin = ScreenUtil.dip2px(8.5f);
    	
    	RelativeLayout.LayoutParams deleteImageLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	deleteImageLayoutParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.forum_delete_image_size);
    	deleteImageLayoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.forum_delete_image_size);
    	deleteImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	deleteImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP); 
    	
    	
    	for (String imageUri : SelectImageAdapter.mSelectedImageList) {
    		RelativeLayout mainLayout = new RelativeLayout(mContext);
    		mainLayout.setLayoutParams(mainLayoutParams);
    		
    		ImageView selectedImageView = new ImageView(mContext);
    		selectedImageView.setLayoutParams(selectedImageLayoutParams);
    		selectedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		ImageNativeLoader.getInstance(3, ImageNativeLoader.Type.LIFO).loadImage(imageUri, selectedImageView);
    		mainLayout.addView(selectedImageView);
    		
    		ImageView deleteImageview = new ImageView(mContext);
    		deleteImageview.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.toolbox_delete_image_selector));
    		deleteImageview.setLayoutParams(deleteImageLayoutParams);
    		// The tag carries the path so the shared click listener can tell which entry to
    		// remove.
    		deleteImageview.setTag(imageUri);
    		deleteImageview.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the path from the shared list and the cell (the button's parent)
					// from the strip. The file is deleted from disk only if its path contains
					// FileUtils.getForumCameraImageFile(); other images are just deselected. The
					// delete listener is notified last.
					String imagePath = (String) v.getTag();
					SelectImageAdapter.mSelectedImageList.remove(imagePath);
					mSelectedImagesLayout.removeView((View) v.getParent());
					
					if (imagePath.contains(FileUtils.getForumCameraImageFile())) {
						FileUtils.delete(new File(imagePath));
					}
					
					if (mOnImageDeleteListener != null) {
						mOnImageDeleteListener.onImageDelete(imagePath);
					}
				}
    		});
    		mainLayout.addView(deleteImageview);
    		
    		mSelectedImagesLayout.addView(mainLayout);
    	}
    	
    	// Delayed by 500 ms so the new cells can be laid out first; smoothScrollTo clamps
    	// Integer.MAX_VALUE to the widest scroll position, which brings the last thumbnail into
    	// view.
    	new Handler().postDelayed(new Runnable() {
    	    @Override
    	    public void run() {
    	       mSelectedImagesScrollView.smoothScrollTo(Integer.MAX_VALUE, 0);
    	    }
    	}, 500);
    }
    
    /**
     * Each setter replaces any earlier listener; passing null turns that callback off.
     */
    public void setOnVoiceInputListener(OnVoiceInputListener onVoiceInputListener) {
    	mOnVoiceInputListener = onVoiceInputListener;
    }
    
    public void setOnEmotionSelectedListener(OnEmotionSelectedListener onEmotionSelectedListener) {
    	mOnEmotionSelectedListener = onEmotionSelectedListener;
    }

    public void setOnFastInputListener(OnFastInputListener onFastInputListener) {
    	mOnFastInputListener = onFastInputListener;
    }
    
    public void setOnImageDeleteListener(OnImageDeleteListener onImageDeleteListener) {
    	mOnImageDeleteListener = onImageDeleteListener;
    }
}
