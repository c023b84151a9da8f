/*
 * Shows the about screen: a title, logo, slogan text and a protocol link, with a back button.
 * onCreate sets the layout, then initView looks up and fills the views, and then setListener wires
 * the clicks. The order matters because setListener uses fields that initView assigns. Tapping the
 * protocol text opens RegisterActivity with an int extra, and the back button behaves like the
 * system back key.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.LogHelper;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = AboutActivity.class.getSimpleName();
	private LinearLayout mBackBtn;
	private TextView mSloganTv;
	private TextView mProtocolTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		initView();
		setListener();
		LogHelper.i(TAG, "=============>onCreate");
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText(R.string.about);
		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mSloganTv = (TextView) findViewById(R.id.tv_about_slogan);
		mProtocolTv = (TextView) findViewById(R.id.tv_about_protocol);
		ImageView ivLogo = (ImageView) findViewById(R.id.iv_about_logo);
		ivLogo.setImageResource(R.drawable.app_name_yxzs);
		mProtocolTv.setText(getString(R.string.protocol_yxzs));
		mSloganTv.setText(R.string.app_name_yxzs);
	}

	private void setListener() {
		mBackBtn.setOnClickListener(this);
		mProtocolTv.setOnClickListener(this);
	}

	/**
	 * Styles the whole slogan as bold-italic monospace. It wraps the protocol name in "<<" and
	 * ">>" before handing it to Commons.setUnderline; offset 2 is the first character after the
	 * leading "<<".
	 */
	private void setSpannableStr() {
		String text = getString(R.string.slogan);
		SpannableString mSpannableStr = new SpannableString(text);
		mSpannableStr.setSpan(new TypefaceSpan("monospace"), 0, text.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mSpannableStr.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0,
				text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mSloganTv.setText(mSpannableStr);

		mProtocolTv.setText(Commons.setUnderline(
				"<<" + getString(R.string.protocol) + ">>", 2, 14));
	}

	@Override
	public void onClick(View v) {
		// Views other than the two wired in setListener fall through with no action.
		switch (v.getId()) {
		case R.id.tv_about_protocol:
			openProtocol();
			break;
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		}
	}
	
	private void openProtocol(){
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		intent.putExtra("type", 2);
		startActivity(intent);
	}

}
