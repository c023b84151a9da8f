/*
 * Presents one layout in three modes: input, loading and result. Each show method records the mode
 * in mState and sets which of the tips label, edit text, loading image and result label are
 * visible. Callers attach confirm and cancel listeners and read the typed text with getUserInput.
 * They can read or overwrite the mode with getState and setState to decide what a click should do
 * next. DONE is never set by the methods here; only setState can store it.
 */
package com.netease.gameservice.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameservice.R;

public class DialogForInput extends Dialog {
	/**
	 * Values stored in mState by the show methods and by setState.
	 */
	public static final int INPUT = 0;
	public static final int LOADING = 1;
	public static final int TIPS = 2;
	public static final int DONE = 3;

	private Context mContext;
	private TextView mTipsTextView; // 输入框提示文字
	private EditText mContentEditText; // 输入框
	private ImageView mLoadingImageView; // 进度图片
	private TextView mResultTextView; // 结果显示文字
	private RelativeLayout mConfirmLayout; // 确认按钮
	private RelativeLayout mCancelLayout; // 取消按钮
	/**
	 * -1 until one of the show methods or setState runs.
	 */
	private int mState = -1;

	public DialogForInput(Context context, int theme) {
		super(context, theme);
		// The layout must be set before the findViewById calls below, or they find no views.
		setContentView(R.layout.dialog_for_forum_register);
		mContext = context;
		mTipsTextView = (TextView) findViewById(R.id.tips_textview);
		mContentEditText = (EditText) findViewById(R.id.content_edittext);
		mLoadingImageView = (ImageView) findViewById(R.id.loading_imageview);
		mResultTextView = (TextView) findViewById(R.id.result_textview);
		mConfirmLayout = (RelativeLayout) findViewById(R.id.rlayout_confirm);
		mCancelLayout = (RelativeLayout) findViewById(R.id.rlayout_cancel);
	}

	/**
	 * 输入结果状态
	 * 
	 * @param tips
	 *            结果提示
	 */
	public void showTips(String tips) {
		mState = TIPS;
		mTipsTextView.setVisibility(View.GONE);
		mContentEditText.setVisibility(View.GONE);
		mResultTextView.setVisibility(View.VISIBLE);
		mLoadingImageView.setVisibility(View.GONE);
		// Stops any loading animation that showLoadingImageView started, since hiding the view
		// alone leaves it running.
		mLoadingImageView.clearAnimation();
		mResultTextView.setText(tips);
	}

	/**
	 * 输入状态
	 * 
	 * @param title
	 *            输入的内容名称
	 */
	public void showInputLayout(String title) {
		mState = INPUT;
		mTipsTextView.setVisibility(View.VISIBLE);
		mContentEditText.setVisibility(View.VISIBLE);
		mResultTextView.setVisibility(View.GONE);
		mLoadingImageView.setVisibility(View.GONE);
		// Same cleanup as in showTips, so leaving the loading mode by either route stops the
		// animation.
		mLoadingImageView.clearAnimation();
		mTipsTextView.setText(title);
	}

	/**
	 * 加载中的状态
	 */
	public void showLoadingImageView() {
		mState = LOADING;
		mTipsTextView.setVisibility(View.GONE);
		mContentEditText.setVisibility(View.GONE);
		mResultTextView.setVisibility(View.GONE);
		mLoadingImageView.setVisibility(View.VISIBLE);
		// A new animation instance is loaded on each call and replaces any running one on the
		// image.
		Animation loadingAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.loading_animation);
		mLoadingImageView.startAnimation(loadingAnimation);
	}

	/**
	 * 设置状态
	 * 
	 * @param state
	 *            状态，取值TIPS/LOADING等
	 */
	public void setState(int state) {
		// Changes only the stored value; no views are shown or hidden.
		mState = state;
	}

	/**
	 * 获取状态
	 * 
	 * @return 当前dialog的状态
	 */
	public int getState() {
		return mState;
	}

	/**
	 * 获取用户输入
	 * 
	 * @return 返回EditText中的内容
	 */
	public String getUserInput() {
		// Returns the typed text even while the edit text is hidden in the loading or result
		// modes.
		return mContentEditText.getText().toString();
	}

	/**
	 * 确认按钮监听
	 * 
	 * @param onClickListener
	 *            确认按钮监听
	 */
	public void setOnConfirmClickListener(View.OnClickListener onClickListener) {
		mConfirmLayout.setOnClickListener(onClickListener);
	}

	/**
	 * 取消按钮监听
	 * 
	 * @param onClickListener
	 *            取消按钮监听
	 */
	public void setOnCancelClickListener(View.OnClickListener onClickListener) {
		mCancelLayout.setOnClickListener(onClickListener);
	}
}
