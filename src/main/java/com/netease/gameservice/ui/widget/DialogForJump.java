/*
 * Asks for a page number to jump to. setData shows the current and total page and installs the
 * caller's confirm listener. getPageNumber parses the typed text into a page or a negative code.
 * showLoadingImage swaps the input row for an animated image while the jump is handled. The cancel
 * button dismisses the dialog, and the soft keyboard is asked to appear when the window is shown.
 */
package com.netease.gameservice.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameservice.R;

/**
 * 跳转页码的dialog
 *
 */
public class DialogForJump extends Dialog {
	/**
	 * Negative codes returned by getPageNumber in place of a page; checking a parsed page against
	 * totalPage is left to the caller.
	 */
	public static final int NUMBER_EMPTY = -1;
	public static final int NUMBER_ERROE = -2;
	
	private RelativeLayout mCanceLayout;
	private RelativeLayout mConfirmLayout;
	private EditText mPageNumberEditText;
	private TextView mPageTipsTextView;
	private LinearLayout mInputLayout;
	private ImageView mRollingImageView;
	
	private Context mContext; 
	
	/**
	 * 初始化
	 * @param context 
	 */
	public DialogForJump(Context context) {
		super(context, R.style.NoTitleDialog);
		setContentView(R.layout.dialog_for_jump_page);
		mContext = context;
		mConfirmLayout = (RelativeLayout) findViewById(R.id.rlayout_confirm);
		mCanceLayout = (RelativeLayout) findViewById(R.id.rlayout_cancel);
		mPageNumberEditText =  (EditText) findViewById(R.id.et_page_number);
		mPageTipsTextView = (TextView) findViewById(R.id.tv_page_tips);
		mRollingImageView = (ImageView) findViewById(R.id.iv_rolling);
		mInputLayout = (LinearLayout) findViewById(R.id.llayout_input);
		
		mCanceLayout.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				DialogForJump.this.dismiss();
			}
		});
		// Asks for the soft keyboard to be shown when the dialog window gains focus, so typing can
		// start at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/**
	 * 设置数据
	 * 
	 */
	public void setData(int currentPage, int totalPage, View.OnClickListener confirmOnClickListener){
		mConfirmLayout.setOnClickListener(confirmOnClickListener);
		// For example, currentPage 3 and totalPage 10 display 当前3/10页.
		mPageTipsTextView.setText("当前" + currentPage + "/" + totalPage + "页");
	}
	
	/**
	 * 获取页码
	 * 
	 * @return 页码
	 */
	public int getPageNumber(){
		int number = -1;
		try {
			String  mPageString = mPageNumberEditText.getText().toString();
			// An empty field returns NUMBER_EMPTY, as opposed to NUMBER_ERROE for text that cannot
			// be parsed.
			if (mPageString == null || mPageString.isEmpty()) {
				number = NUMBER_EMPTY;
			}else {
				 // Integer.valueOf throws for input such as "abc" or "99999999999" that does not
				 // fit an int; the catch turns that into NUMBER_ERROE.
				 number = Integer.valueOf(mPageString);
			}
		} catch (Exception e) {
			e.printStackTrace();
			number = NUMBER_ERROE;
		}
		return number;
	}
	
	/**
	 * 展示加载图片
	 * 
	 */
	public void showLoadingImage(){
		// Nothing here makes the input row visible again once it is hidden.
		mInputLayout.setVisibility(View.GONE);
		mRollingImageView.setVisibility(View.VISIBLE);
		Animation loadingAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.loading_animation);
		mRollingImageView.startAnimation(loadingAnimation);
	}
}
