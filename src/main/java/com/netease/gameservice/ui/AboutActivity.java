/*
 * Shows the About screen: a title bar with a back button, a slogan styled in bold-italic
 * monospace, and an underlined protocol label that opens PROTOCOL_URL in a browser. onCreate calls
 * initView first because setListener and setSpannableStr use the views it looks up.
 */
package com.netease.gameservice.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

public class AboutActivity extends BaseActivity implements OnClickListener{
	
	private static final String TAG = "AboutActivity";
	private LinearLayout mBackBtn;
	private TextView mSloganTv;
	private static final String PROTOCOL_URL = "http://gamehelper.example/law_protocol.html";
	private TextView mProtocolTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		initView();
		setListener();
		setSpannableStr();
		LogHelper.i(TAG, "=============>onCreate"); 	
	}
	
	private void initView(){		
		((TextView)findViewById(R.id.titlebar_title)).setText(R.string.about);
		mBackBtn = (LinearLayout)findViewById(R.id.titlebar_back_btn);
		mSloganTv = (TextView)findViewById(R.id.tv_about_slogan);
		mProtocolTv = (TextView)findViewById(R.id.tv_about_protocol);

	}
	
	private void setListener(){		
		mBackBtn.setOnClickListener(this);
		mProtocolTv.setOnClickListener(this);

	}
	
	private void setSpannableStr(){
		String text = getString(R.string.slogan);
		SpannableString mSpannableStr = new SpannableString(text);   
		//为标语设置等宽字体及粗斜体样式
		mSpannableStr.setSpan(new TypefaceSpan("monospace"), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Both spans cover the whole slogan, from 0 to its length, so they combine into
		// bold-italic monospace text.
		mSpannableStr.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mSloganTv.setText(mSpannableStr);
		
		// The protocol name is wrapped in "<<" and ">>" before Tools.setUnderline styles it with
		// the offsets 2 and 14.
		mProtocolTv.setText(Tools.setUnderline("<<" + getString(R.string.protocol) + ">>", 2, 14));
	}

	@Override
	public void onClick(View v) {
		// Views are told apart by id, since the activity is the single click listener for both the
		// back button and the protocol label.
		switch (v.getId()) {
		case R.id.tv_about_protocol:
			openProtocol();
			break;
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	private void openProtocol(){
		Intent mIntent = new Intent(Intent.ACTION_VIEW);
		mIntent.setData(Uri.parse(PROTOCOL_URL));
		// When no app can handle the VIEW intent, startActivity throws. The error is caught,
		// logged and reported to the user with a short toast rather than crashing the screen.
		try {
			startActivity(mIntent);
		} catch (Exception e) {
			LogHelper.e(TAG, e.toString());
			Tools.toast(AboutActivity.this, "打开浏览器失败", Toast.LENGTH_SHORT);
		}
		
	}

}
