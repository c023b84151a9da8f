/*
 * Builds and animates a picture captcha view. getCodeBitmapList downloads one captcha image for a
 * session id and cuts it into a 30-pixel title strip plus a 3×3 grid of 30×30 tiles. getVerifyView
 * creates a SecurityCodeView that fills its parent. showVerifyView slides the view's center in
 * from below; hideVerifyView slides the whole view down and then makes it invisible.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.SecurityCodeView;

import java.util.ArrayList;
import java.util.List;

public class VerifyUtils {

	/**
	 * Tile size in pixels of the downloaded image; the slicing needs an image at least 90 wide and
	 * 120 high.
	 */
	private static final int ROW_HEIGHT = 30;
	private static final int COLUMN_WIDTH = 30;

	/**
	 * Returns null for a null sid, a URL that fails verification, a failed download or any slicing
	 * error, such as an image smaller than 90×120. Otherwise it returns exactly ten bitmaps.
	 */
	public static List<Bitmap> getCodeBitmapList(Context context, String sid) {
		List<Bitmap> bitmapList = null;
		if (sid == null) {
			return bitmapList;
		}
		try {
			AppDataHelper mAppDataHelper = AppDataHelper.getInstance(context);
			String imageUrlString = mAppDataHelper.getString("codeImageUrl", "") + "sid=" + sid;
			
			if (Commons.verifyURL(imageUrlString)) {
				Bitmap mainBitmap = Commons.downloadImage(imageUrlString);

				if (mainBitmap != null) {
					bitmapList = new ArrayList<Bitmap>();

					// Index 0 is the full-width top row, 30 pixels high.
					Bitmap mTitleBitmap = Bitmap.createBitmap(mainBitmap, 0, 0, mainBitmap.getWidth(), ROW_HEIGHT);
					bitmapList.add(mTitleBitmap);

					// Indexes 1 to 9 are rows 1 to 3 by columns 0 to 2, filled row by row. For
					// example, index 5 is row 2, column 1, at x=30, y=60.
					for (int i = 1; i < 4; i++) {
						for (int j = 0; j < 3; j++) {
							Bitmap mItemBitmap = Bitmap.createBitmap(mainBitmap, j * COLUMN_WIDTH, i * ROW_HEIGHT,
									COLUMN_WIDTH, ROW_HEIGHT);
							bitmapList.add(mItemBitmap);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmapList = null;
		}
		return bitmapList;
	}

	public static SecurityCodeView getVerifyView(Context context) {
		SecurityCodeView mVerifyView = new SecurityCodeView(context);
		RelativeLayout.LayoutParams mMatchParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mVerifyView.setLayoutParams(mMatchParams);

		return mVerifyView;
	}

	public static void showVerifyView(final SecurityCodeView securityCodeView, boolean isFadeIn, final Context context) {
		// Slides from one own-height below into place over 500 ms. setAnimation only attaches it
		// to the center view, which plays it when next drawn.
		Animation mAnimShow = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
		mAnimShow.setDuration(500);
		mAnimShow.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation paramAnimation) {
			}

			@Override
			public void onAnimationRepeat(Animation paramAnimation) {

			}

			@Override
			public void onAnimationStart(Animation paramAnimation) {

			}

		});

		// Cleared before the view is made visible, so a running hide animation, whose end handler
		// sets INVISIBLE, cannot hide the view once this call has shown it.
		securityCodeView.clearAnimation();
		securityCodeView.setVisibility(View.VISIBLE);
		securityCodeView.setBackgroundColor(context.getResources().getColor(R.color.share_background));

		securityCodeView.getCenterView().setAnimation(mAnimShow);
	}

	public static void hideVerifyView(final SecurityCodeView securityCodeView, final Context context) {
		Animation mAnimHide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
		mAnimHide.setDuration(500);
		mAnimHide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation paramAnimation) {
				// INVISIBLE is set only when the slide ends, so the view stays on screen for the
				// 500 ms and keeps its layout space afterwards.
				securityCodeView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation paramAnimation) {

			}

			@Override
			public void onAnimationStart(Animation paramAnimation) {

			}
		});

		// The background turns transparent at once, while the whole view, not only its center,
		// slides down by its own height.
		securityCodeView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		securityCodeView.startAnimation(mAnimHide);
	}
}
