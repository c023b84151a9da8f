/*
 * Shows one message either as formatted text or as a web page, chosen by the "type" extra, and
 * shows only the matching container. The title bar button and the system back key both go through
 * onBackPressed. In page mode, tapped images open ImageViewerActivity with the address string the
 * web view reports.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.GSWebView;

/**
 * 消息详情: one message of MyMessageActivity. Type 0 messages show their text (lines marked by
 * "<br>"), any other type shows the page at its url.
 */
public class MessageDetailActivity extends BaseActivity implements View.OnClickListener {

	private GSWebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail_layout);
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		TextView titleTextView = (TextView) findViewById(R.id.titlebar_title);
		TextView contentTextView = (TextView) findViewById(R.id.message_detail_text);
		View textLayout = findViewById(R.id.message_detail_text_layout);
		mWebView = (GSWebView) findViewById(R.id.message_detail_webview);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		// A missing type counts as 0, the text mode.
		int type = intent.getIntExtra("type", 0);
		titleTextView.setText(title != null ? title : "消息详情");

		if (type == 0) {
			mWebView.setVisibility(View.GONE);
			textLayout.setVisibility(View.VISIBLE);
			String text = intent.getStringExtra("text");
			// Html.fromHtml turns the markup, such as "<br>", into styled text; missing text shows
			// empty.
			contentTextView.setText(text != null ? Html.fromHtml(text) : "");
		} else {
			textLayout.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
			mWebView.setImageClickListener(new GSWebView.ImageClickListener() {
				@Override
				public void onImageClick(String imgUrl) {
					Intent intent = new Intent(MessageDetailActivity.this, ImageViewerActivity.class);
					// The reported string is passed unchanged; ImageViewerActivity splits it into
					// the tapped image and the page's list itself.
					intent.putExtra("url", imgUrl);
					startActivity(intent);
				}
			});
			String url = intent.getStringExtra("url");
			// Without a url the web view stays blank.
			if (url != null) {
				mWebView.loadUrl(url);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The visibility check keeps text messages from consulting the hidden web view; in page
		// mode back steps through the page history first and leaves only from the first page.
		if (mWebView.getVisibility() == View.VISIBLE && mWebView.getWebView().canGoBack()) {
			mWebView.getWebView().goBack();
		} else {
			super.onBackPressed();
		}
	}
}
