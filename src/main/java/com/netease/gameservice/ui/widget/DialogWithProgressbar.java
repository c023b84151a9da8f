package com.netease.gameservice.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.netease.gameservice.R;

/**
 * A small spinner with a message, shown while something loads or is sent.
 */
public class DialogWithProgressbar {

	/** A dialog (not yet shown) with a spinner and msg; touching outside does not close it. */
	public static Dialog createLoadingDialog(Context context, String msg) {
		// Inflated without a parent, so layout params on the root of the layout file are dropped.
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_with_progressbar, null);
		((TextView) view.findViewById(R.id.dialog_progressbar_text)).setText(msg);
		Dialog dialog = new Dialog(context);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// Transparent, so only the layout's own background shows. The back key can still cancel
		// the dialog.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
