/*
 * Makes a link in text open the app's news viewer for its URL, in place of the default URLSpan
 * click handling, using a weakly held context.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.content.Intent;
import android.text.style.URLSpan;
import android.view.View;

import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.activity.NewsViewerWithTitleBarActivity;

import java.lang.ref.WeakReference;

public class ClickableURLSpan extends URLSpan {
	
	private WeakReference<Context> mContextReference;
	
	public ClickableURLSpan(Context context, String url) {
		super(url);
		mContextReference = new WeakReference<Context>(context);
	}

	/**
	 * Wraps the URL in a new NewsItem passed with mode 2; if the context has been collected, the
	 * click does nothing.
	 */
	@Override
	public void onClick(View widget) {
		// to news content activity
		String url = getURL();
		if (mContextReference.get() != null) {
			Intent i = new Intent(mContextReference.get(), NewsViewerWithTitleBarActivity.class);
			NewsItem item = new NewsItem();
			item.url = url;
			i.putExtra("news_item", item);
			i.putExtra("key_for_mode", 2);
			mContextReference.get().startActivity(i);
		}
	}
}
