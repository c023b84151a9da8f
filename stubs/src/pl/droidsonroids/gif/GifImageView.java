/*
 * Stand-in for the android-gif-drawable library's pl.droidsonroids.gif.GifImageView, served
 * only with Android-only native code. The app uses it only as an ImageView (from XML
 * layouts), so it is a plain ImageView.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * GIFs stay still here, unlike the library.
 */
public class GifImageView extends ImageView {

	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
