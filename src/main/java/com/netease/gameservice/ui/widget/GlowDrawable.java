/*
 * Paints an oval of a fixed pixel size with a radial gradient shader set on the shape's paint.
 * Gradient centre and radius are given as fractions of that size. The constructor applies a gray
 * default, and the color-based setGradient builds a 20-stop fade from a base color and hands it to
 * the general setGradient.
 */
package com.netease.gameservice.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class GlowDrawable extends ShapeDrawable {
	private RadialGradient mGradient;
	private int mSize;

	/**
	 * The oval is resized to size by size, and the same size scales every gradient coordinate.
	 */
	public static GlowDrawable getInst(int size) {
		OvalShape ov = new OvalShape();
		ov.resize(size, size);
		return new GlowDrawable(size, ov);
	}

	private GlowDrawable(int size, OvalShape oval) {
		super(oval);
		mSize = size;
		setDefaultGradient();
	}

	/**
	 * 设置渐变模式
	 * 
	 * @param cx
	 *            %
	 * @param cy
	 *            %
	 * @param radius
	 *            %
	 * @param colors
	 *            颜色,必须>=2
	 * @param proportions
	 *            颜色比例[0,1] 长度要和colors一致
	 */
	public GlowDrawable setGradient(float cx, float cy, float radius, int[] colors,
			float[] proportions, Shader.TileMode tileMode) {

		// E.g. with size 200, cx 0.5 and radius 0.45, the gradient centres at 100 and reaches out
		// 90 pixels.
		mGradient = new RadialGradient(cx * mSize, cy * mSize, radius * mSize, colors,
				proportions, tileMode);
		updateShader(mGradient);
		return this;
	}

	private GlowDrawable setDefaultGradient() {
		int[] colors = new int[] {
				0xFF808080, 0x80808080, 0x00808080
		};
		float[] proportions = new float[] {
				0, 0.8f, 1
		};
		setGradient(0.5f, 0.5f, 0.45f, colors, proportions, Shader.TileMode.CLAMP);
		invalidateSelf();
		return this;
	}

	public static interface GradientInterpolator {
		/**
		 * 
		 * @param rel
		 *            0~1
		 */
		public float interpolate(double rel);
	}

	/**
	 * 设定梯度基准颜色
	 * 
	 * @param baseColor
	 *            基准颜色
	 * @param initialAlpha
	 *            0~1
	 * @param innerRadiusRatio
	 *            <=1
	 * @param interpolator
	 *            null则使用(cos(x*PI)+1)/2
	 */
	public GlowDrawable setGradient(int baseColor, double initialAlpha, double innerRadiusRatio,
			GradientInterpolator interpolator) {
		// Stop 0 is the base color fully opaque at the centre. Stops 1 to 19 fade from
		// initialAlpha to 0 along the interpolator and are placed from just past innerRadiusRatio
		// out to 1. With ratio 0.8 and alpha 0.7, stop 1 sits at about 0.81 with alpha 178 and
		// stop 19 sits at 1 with alpha 0.
		int g = baseColor & 0xFFFFFF;
		int[] colors = new int[20];
		colors[0] = g | 0xFF000000;
		float[] proportions = new float[colors.length];
		proportions[0] = 0;
		if (interpolator == null) {
			interpolator = new GradientInterpolator() {

				@Override
				public float interpolate(double rel) {
					return (float) ((Math.cos(rel * Math.PI) + 1) / 2);
				}
			};

		}
		for (int i = 1; i < colors.length; ++i) {
			double a = initialAlpha
					* interpolator.interpolate((i - 1) / (double) (colors.length - 2));
			// The alpha is built in a long and shifted into the top byte; casting back to int
			// keeps those 32 bits.
			colors[i] = (int) (g | ((long) (a * 255) << 24));
			proportions[i] = Math.min(1f,
					(float) (innerRadiusRatio + (i / (double) (colors.length - 1)) * (1 - innerRadiusRatio)));
		}

		// Radius 0.5 makes the last stop touch the oval's edge.
		return setGradient(0.5f, 0.5f, 0.5f, colors, proportions, Shader.TileMode.CLAMP);
	}

	private void updateShader(RadialGradient shader) {
		Paint paint = getPaint();
		paint.setShader(shader);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
}
