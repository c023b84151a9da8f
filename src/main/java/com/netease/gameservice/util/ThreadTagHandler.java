/*
 * Handles img tags while post HTML is parsed into an Editable, turning each non-GIF image into a
 * clickable span and recording its full-size URL. Every span from one handler shares mUrlList, so
 * a click opens ImagePagerActivity with all the collected URLs and the index of the one tapped.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.netease.gameservice.third.imageviewer.ImagePagerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.XMLReader;

public class ThreadTagHandler implements Html.TagHandler {
	private WeakReference<Context> mContextReference;
	private ArrayList<String> mUrlList;

	public ThreadTagHandler(Context context) {
		mContextReference = new WeakReference<Context>(context);
		mUrlList = new ArrayList<String>();
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {

		// <img> and </img>
		if (tag.toLowerCase(Locale.getDefault()).equals("img")) {
			// use this to get latest added ImageSpan
			int len = output.length();

			// The image's ImageSpan sits on the last character of the output, so the span ending
			// at len belongs to the tag just handled.
			ImageSpan[] images = output.getSpans(len - 1, len, ImageSpan.class);
			String imgURL = images[0].getSource();
			// gif为表情，不作为可点击的图片
			if (!imgURL.contains("gif")) {

				// Asks for the full-size image: .../a.jpg.thumb.jpg becomes .../a.jpg, and nosdn
				// URLs are scaled with 262144.
				if (imgURL.contains(".thumb.jpg")) {
					imgURL = imgURL.replace(".thumb.jpg", "");
				} else if (imgURL.contains("nosdn")) {
					imgURL = Commons.convertToScaledImgUrl(imgURL, 262144);
				}
				mUrlList.add(imgURL);
				output.setSpan(new ClickableImage(mContextReference.get(),
						imgURL), len - 1, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The newline goes in before the image character and pushes both spans one place
				// forward, so each image starts on its own line.
				output.insert(len - 1, "\n");
			}

		}
	}

	private class ClickableImage extends ClickableSpan {
		private String url;
		private WeakReference<Context> contextReference;

		public ClickableImage(Context context, String url) {
			contextReference = new WeakReference<Context>(context);
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			if (contextReference.get() != null && mUrlList.size() > 0) {
                // indexOf returns the first match, so a repeated URL opens at its first position,
                // and an unknown URL falls back to 0.
                int index = mUrlList.indexOf(url);
                if (index < 0) {
                    index = 0;
                }
                Intent intent = new Intent(contextReference.get(), ImagePagerActivity.class);
				intent.putStringArrayListExtra("image_urls", mUrlList);
                intent.putExtra("image_index", index);
                contextReference.get().startActivity(intent);
			}

		}
	}
}
