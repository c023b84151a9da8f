/*
 * A popup menu with a title and up to three rows. Each setData overload fills the title and the
 * given rows, and the one- and two-item overloads hide the unused rows together with the divider
 * shown above each. Clicking any row calls the single OnItemClickListener with its zero-based
 * position, 0 to 2. No row click dismisses the dialog here; the listener decides what happens.
 */
package com.netease.gameservice.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameservice.R;

/**
 * 自定义菜单
 *
 */
public class DialogMenu extends Dialog {
	private TextView mTitleTextView;
	private TextView mItem1TextView;
	private TextView mItem2TextView;
	private TextView mItem3TextView;
	private RelativeLayout mItem1Layout;
	private RelativeLayout mItem2Layout;
	private RelativeLayout mItem3Layout;
	/**
	 * Each divider is hidden together with the row of the same number, so no stray line is left
	 * under the last visible row.
	 */
	private View mDivider2;
	private View mDivider3;

	/**
	 * 初始化
	 */
	public DialogMenu(Context context) {
		super(context, R.style.NoTitleDialog);
		setContentView(R.layout.dialog_menu_layout);
		mTitleTextView = (TextView) findViewById(R.id.title_textview);
		mItem1TextView = (TextView) findViewById(R.id.menu_item1_textview);
		mItem2TextView = (TextView) findViewById(R.id.menu_item2_textview);
		mItem3TextView = (TextView) findViewById(R.id.menu_item3_textview);
		mItem1Layout = (RelativeLayout) findViewById(R.id.menu_item1_layout);
		mItem2Layout = (RelativeLayout) findViewById(R.id.menu_item2_layout);
		mItem3Layout = (RelativeLayout) findViewById(R.id.menu_item3_layout);
		mDivider2 = findViewById(R.id.divider2);
		mDivider3 = findViewById(R.id.divider3);
	}

	/**
	 * 设置弹出菜单指定显示内容
	 * 
	 * @param title
	 *            顶部标题文字
	 * @param item1
	 *            第一个菜单文字
	 * @param onItemClickListener
	 */
	public void setData(String title, String item1,
			final OnItemClickListener onItemClickListener) {
		mTitleTextView.setText(title);
		mItem1TextView.setText(item1);
		// Rows 2 and 3 and their dividers are hidden. No overload here makes them visible again,
		// so a dialog reused for more items keeps them hidden.
		mItem2Layout.setVisibility(View.GONE);
		mDivider2.setVisibility(View.GONE);
		mItem3Layout.setVisibility(View.GONE);
		mDivider3.setVisibility(View.GONE);

		// The listener is captured as a final local and is not null-checked, so a null listener
		// fails only when a row is clicked.
		mItem1Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClickListener.OnItemClick(0);
			}
		});
	}

	/**
	 * 设置弹出菜单指定显示内容
	 * 
	 * @param title
	 *            顶部标题文字
	 * @param item1
	 *            第一个菜单文字
	 * @param item2
	 *            第二个菜单文字
	 * @param onItemClickListener
	 */
	public void setData(String title, String item1, String item2,
			final OnItemClickListener onItemClickListener) {
		mTitleTextView.setText(title);
		mItem1TextView.setText(item1);
		mItem2TextView.setText(item2);
		// Only row 3 is hidden here; row 2 keeps whatever visibility it had before this call.
		mItem3Layout.setVisibility(View.GONE);
		mDivider3.setVisibility(View.GONE);

		mItem1Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClickListener.OnItemClick(0);
			}
		});
		mItem2Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClickListener.OnItemClick(1);
			}
		});
	}

	/**
	 * 设置弹出菜单指定显示内容
	 * 
	 * @param title
	 *            顶部标题文字
	 * @param item1
	 *            第一个菜单文字
	 * @param item2
	 *            第二个菜单文字
	 * @param item3
	 *            第三个菜单文字
	 * @param onItemClickListener
	 */
	public void setData(String title, String item1, String item2, String item3,
			final OnItemClickListener onItemClickListener) {
		// Sets all three rows but does not change visibility, so the rows appear only if no
		// earlier overload hid them on this dialog.
		mTitleTextView.setText(title);
		mItem1TextView.setText(item1);
		mItem2TextView.setText(item2);
		mItem3TextView.setText(item3);

		mItem1Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClickListener.OnItemClick(0);
			}
		});
		mItem2Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClickListener.OnItemClick(1);
			}
		});
		mItem3Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClickListener.OnItemClick(2);
			}
		});
	}

	/**
	 * 设置弹出菜单指定显示内容
	 * 
	 * @param title
	 *            顶部标题文字
	 * @param item1
	 *            第一个菜单文字
	 * @param item2
	 *            第二个菜单文字
	 * @param item3
	 *            第三个菜单文字
	 * @param onItemClickListener
	 */
	public void setData(Spannable title, Spannable item1, Spannable item2,
			Spannable item3, final OnItemClickListener onItemClickListener) {
		// Takes Spannable values so the title and items keep their spans, such as colored or
		// styled parts, which TextView.setText renders.
		mTitleTextView.setText(title);
		mItem1TextView.setText(item1);
		mItem2TextView.setText(item2);
		mItem3TextView.setText(item3);

		mItem1Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClickListener.OnItemClick(0);
			}
		});
		mItem2Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClickListener.OnItemClick(1);
			}
		});
		mItem3Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClickListener.OnItemClick(2);
			}
		});
	}

	/**
	 * 菜单项监听接口
	 * 
	 */
	public interface OnItemClickListener {
		/**
		 * Receives 0, 1 or 2 for the first, second or third row.
		 */
		public void OnItemClick(int position);
	}
}
