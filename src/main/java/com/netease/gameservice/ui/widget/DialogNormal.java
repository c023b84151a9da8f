/*
 * A general two-button dialog with a title, body text and an optional check box row. Every child
 * view is a public field, so callers attach click listeners straight to mLeftButton and
 * mRightButton and can change any view directly. setData fills the title, content and both button
 * labels in one call, hiding the title when it is empty. The check box row's visibility and its
 * checked state are set and read separately.
 */
package com.netease.gameservice.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameservice.R;

/**
 * 正常弹出窗口
 * 
 */
public class DialogNormal extends Dialog {
	/**
	 * Public so callers can reach the views directly; these fields are assigned only after
	 * setContentView in the constructor.
	 */
	public TextView mTitleTextView; // 标题
	public TextView mContentTextView;// 内容
	public RelativeLayout mCheckLayout; // 勾选栏
	public CheckBox mCheckBox; // 勾选框
	public LinearLayout mButtonLayout;
	public RelativeLayout mLeftButton;
	public TextView mLeftButtonTextView;
	public RelativeLayout mRightButton;
	public TextView mRightButtonTextView;

	public DialogNormal(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_normal);
		mTitleTextView = (TextView) findViewById(R.id.title_textview);
		mContentTextView = (TextView) findViewById(R.id.content_textview);
		mLeftButton = (RelativeLayout) findViewById(R.id.rlayout_left);
		mRightButton = (RelativeLayout) findViewById(R.id.rlayout_right);
		mCheckLayout = (RelativeLayout) findViewById(R.id.check_layout);
		mCheckBox = (CheckBox) findViewById(R.id.check_nomore_notice);
		mLeftButtonTextView = (TextView) findViewById(R.id.tv_left);
		mRightButtonTextView = (TextView) findViewById(R.id.tv_right);
		mButtonLayout = (LinearLayout) findViewById(R.id.llayout_button);
	}

	/**
	 * Overrides Dialog.setTitle so the text goes to the layout's title view rather than the window
	 * title. It does not make a title hidden by setData visible again.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitleTextView.setText(title);
	}

	/**
	 * 设置Dialog的内容区域提示文字
	 * 
	 * @param content
	 */
	public void setContent(String content) {
		mContentTextView.setText(content);
	}

	/**
	 * 设置内容区域的对齐方式
	 * 
	 * @param gravity
	 *            遵循TextView.setGravity方法
	 */
	public void setContentGravity(int gravity) {
		mContentTextView.setGravity(gravity);
	}

	/**
	 * 设置数据
	 * 
	 * @param title
	 * @param content
	 * @param leftButtonText
	 * @param rightButtonText
	 */
	public void setData(String title, String content, String leftButtonText,
			String rightButtonText) {
		// A null title throws here. An empty title hides the title view, and nothing in this class
		// shows it again.
		if (title.isEmpty()) {
			mTitleTextView.setVisibility(View.GONE);
		} else {
			mTitleTextView.setText(title);
		}
		mContentTextView.setText(content);
		mLeftButtonTextView.setText(leftButtonText);
		mRightButtonTextView.setText(rightButtonText);
	}

	/**
	 * 设置勾选栏的显示与隐藏
	 * 
	 * @param visible
	 */
	public void setCheckVisibility(boolean visible) {
		// Uses GONE rather than INVISIBLE so the hidden row takes no space and the dialog shrinks.
		if (visible) {
			mCheckLayout.setVisibility(View.VISIBLE);
		} else {
			mCheckLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置左侧按钮的文字
	 * 
	 * @param string
	 *            左侧按钮的文字
	 */
	public void setLeftButtonText(String string) {
		mLeftButtonTextView.setText(string);
	}

	/**
	 * 设置右侧按钮的文字
	 * 
	 * @param string
	 *            右侧按钮的文字
	 */
	public void setRightButtonText(String string) {
		mRightButtonTextView.setText(string);
	}

	/**
	 * 获取勾选框状态
	 * 
	 * @return 勾选框状态
	 */
	public boolean getCheckState() {
		// Reflects the box even while its row is hidden, returning whatever state it last held.
		return mCheckBox.isChecked();
	}
}
