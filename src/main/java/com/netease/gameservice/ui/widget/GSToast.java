/*
 * Builds a toast with a custom content layout and sets its text and duration; the caller still has
 * to show it.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.R;

public class GSToast extends Toast {
	TextView mContentTextView;

	public GSToast(Context context, String content, int duration) {
		super(context);
		try {
			View v = LayoutInflater.from(context).inflate(R.layout.toast_normal, null);
			mContentTextView = (TextView) v.findViewById(R.id.content_textview);
			setView(v);
			mContentTextView.setText(content);
			setDuration(duration);
		} catch (Exception e) {
			Toast.makeText(context, content, duration).show();
		}

	}
}
