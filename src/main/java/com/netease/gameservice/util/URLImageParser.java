package com.netease.gameservice.util;

import android.content.Context;
import android.widget.TextView;

/**
 * Image getter for a TextView's Html text, sized to the TextView: the thread-detail image getter
 * under the name the forum post lists use.
 */
public class URLImageParser extends ThreadDetailImageGetter {

	public URLImageParser(TextView textView, Context context) {
		// The width is read once, here. Before layout, getWidth() returns 0.
		super(context, textView, textView.getWidth());
	}
}
