/*
 * Makes a view pulse. Once the view has a nonzero size, it sets a GlowDrawable as its background
 * and runs an endless reversing alpha animation between two values with a cosine ease. The setters
 * return this for chaining, and their values are read only when the wait finishes, so settings
 * made before then take effect; stop cancels the current animator.
 */
package com.netease.gameservice.ui.widget;

import android.view.View;
import android.view.animation.Interpolator;

import com.netease.gameservice.util.TimeUtils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

public class GlowAnimator {
	protected ObjectAnimator mAni;

	protected long mGradientBaseColor = 0xFFFFFF0F;
	protected double mGradientInitAlpha = 0.7f;
	protected double mGradientInnerRadiusRatio = 0.8;
	/**
	 * mGlowAlpha2 defaults to 0 and the constructor raises mGlowAlpha1 to 0.9, so by default the
	 * view fades between 0.9 and fully transparent.
	 */
	protected double mGlowAlpha1 = 0.4d, mGlowAlpha2;
	protected long mPeriod;

	public GlowAnimator() {
		mGlowAlpha1 = 0.9d;
		mPeriod = 1600;
	}

	public void stop() {
		if (mAni == null)
			return;
		mAni.cancel();
		mAni = null;
	}

	public void animate(final View glowView) {
		new TimeUtils.WaitTill(10, 10000) {

			@Override
			public boolean checkIfDone() {
				return glowView != null && glowView.getWidth() != 0 && glowView.getHeight() != 0;
			}

			@Override
			public void onDone() {
				if (glowView == null) {
					return;
				}

				// The drawable is square, sized by the width alone.
				int size = glowView.getWidth();

				GlowDrawable d = GlowDrawable.getInst(size).setGradient((int) mGradientBaseColor,
						mGradientInitAlpha, mGradientInnerRadiusRatio, null);

				glowView.setBackgroundDrawable(d);

				GlowAnimator.this.stop();
				ObjectAnimator.clearAllAnimations();
				mAni = ObjectAnimator.ofFloat(glowView, "alpha",
						(float) mGlowAlpha1, (float) mGlowAlpha2);
				mAni.setDuration(mPeriod);
				mAni.setInterpolator(new GlowAnimation());
				mAni.setRepeatMode(ValueAnimator.REVERSE);
				// -1 repeats forever; with REVERSE each cycle runs alpha1 to alpha2 and back,
				// mPeriod milliseconds each way.
				mAni.setRepeatCount(-1);
				mAni.start();
			}
		};
	}

	/**
	 * base color
	 */
	public GlowAnimator setGradientBaseColor(long baseColor) {
		// Forces an opaque alpha byte, e.g. 0x00FF00 becomes 0xFF00FF00.
		this.mGradientBaseColor = 0xFF000000 | baseColor;
		return this;
	}

	/**
	 * 内圈透明度
	 */
	public GlowAnimator setInitalAlpha(double alpha) {
		this.mGradientInitAlpha = alpha;
		return this;
	}

	/**
	 * 内圈半径
	 */
	public GlowAnimator setGradientInnerRadiusRatio(double ratio) {
		this.mGradientInnerRadiusRatio = ratio;
		return this;
	}

	public GlowAnimator setGlowAlphas(double alpha1, double alpha2) {
		mGlowAlpha1 = alpha1;
		mGlowAlpha2 = alpha2;
		return this;
	}

	/**
	 * 动画周期 默认1.6s
	 */
	public GlowAnimator setAnimationPeriod(long t) {
		mPeriod = t;
		return this;
	}

	public static final class GlowAnimation implements Interpolator {
		@Override
		public float getInterpolation(float input) {
			// Eases in and out: inputs 0, 0.5 and 1 map to 0, 0.5 and 1, with slow change near
			// both ends.
			return (float) ((1.0 - Math.cos(input * Math.PI)) / 2.0);
		}
	}

}
