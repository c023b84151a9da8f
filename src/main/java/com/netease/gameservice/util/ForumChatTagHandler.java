/*
 * Turns each non-GIF image in forum chat HTML into a tappable span that opens ImagePagerActivity
 * on its full-size URL. It reads the ImageSpan just added at the end of the output, rewrites its
 * source and appends it to a list shared by every span this handler creates, so a tap pages
 * through all images this handler has seen, starting at the tapped one.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.netease.gameservice.third.imageviewer.ImagePagerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.XMLReader;

public class ForumChatTagHandler implements Html.TagHandler {
    private WeakReference<Context> mContextReference;
    private ArrayList<String> mUrlList;
    /**
     * False once an image has been handled; each later image gets a newline before it.
     */
    private boolean mFirst = true;

    public ForumChatTagHandler(Context context) {
        mContextReference = new WeakReference<>(context);
        mUrlList = new ArrayList<>();
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.toLowerCase(Locale.getDefault()).equals("img")) {
            int len = output.length();
            // Expects the last character of output to carry an ImageSpan; the opening flag is not
            // checked, so this runs on every call for an img tag.
            ImageSpan[] images = output.getSpans(len-1, len, ImageSpan.class);
            String imgURL = images[0].getSource();
            if (imgURL.contains("gif")) {
                return;
            }
            // Same full-size rule as the image getters: drop .thumb.jpg, or scale nosdn URLs with
            // 262144.
            if (imgURL.contains(".thumb.jpg")) {
                imgURL = imgURL.replace(".thumb.jpg","");
            } else if (imgURL.contains("nosdn")) {
                imgURL = Commons.convertToScaledImgUrl(imgURL, 262144);
            }
            mUrlList.add(imgURL);
            output.setSpan(new ClickableImage(mContextReference.get(), imgURL), len-1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (mFirst) {
                mFirst = false;
            } else {
                // Inserting before the image character shifts its spans right, so the image stays
                // covered by its ClickableImage.
                output.insert(len-1, "\n");
            }
        }
    }

    private class ClickableImage extends ClickableSpan {
        private WeakReference<Context> contextReference;
        private String url;

        public ClickableImage(Context context, String url) {
            contextReference = new WeakReference<>(context);
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            if (contextReference.get() != null){
                if (mUrlList.size()>0) {
                    // indexOf finds the first match, so a repeated URL opens at its first
                    // position; a URL not in the list opens at 0.
                    int index = mUrlList.indexOf(url);

                    if (index<0) {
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
}
