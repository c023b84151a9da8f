/*
 * Draws text that wraps one character at a time into lines that fit the view width, and shows only
 * up to a maximum line count, which the constructor sets to 2. The outer LinearLayout creates a
 * single InnerView from the same XML attributes and passes text and color calls on to it. The
 * inner view reads color, size and initial text from the styled attributes, and re-splits the text
 * whenever its width is known. That happens on a size change or on setText. It then sets the outer
 * layout's height to fit the visible lines, and onDraw paints the stored lines. Text set before
 * the first layout is split only when onSizeChanged runs.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.netease.gameservice.R;

public class ChineseTextView extends LinearLayout {
	InnerView tfView = null;
	/**
	 * Shared with InnerView: lines after this count are neither counted toward the height nor
	 * drawn. A change takes effect at the next updateTextState or onDraw.
	 */
	private int mMaxLineNum = Integer.MAX_VALUE;

	public ChineseTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The inner view keeps a reference to this layout so it can later rewrite the layout's
		// height.
		tfView = new InnerView(context, attrs, this);
		addView(tfView);
		setMaxLineNum(2);
	}

	public void setText(CharSequence str) {
		tfView.setText(str);
	}

	public void setTextColor(int color) {
		tfView.setTextColor(color);
	}

	public void setMaxLineNum(int line) {
		mMaxLineNum = line;
	}

	public class InnerView extends View {
		private Paint mPaint = new Paint();
		private float mTextSize = 15;
		private int mTextColor = 0;
		private int mLines = 0;
		private String mText = "";
		private float mBaseLine, mFontLeading;

		public InnerView(Context context, AttributeSet attrs,
				LinearLayout layout) {
			super(context, attrs);
			lin = layout;
			init(context, attrs);
		}

		private void init(Context context, AttributeSet attrs) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.ChineseTextView);
			int n = a.getIndexCount();
			for (int i = 0; i < n; i++) {
				int attr = a.getIndex(i);
				// Indices are positions within the ChineseTextView styleable array. Index 0 is
				// read as a color, 1 as a dimension in pixels, and 2 as a string; any other index
				// is ignored.
				switch (attr) {
				case 0: // 文字颜色
					mTextColor = a.getColor(attr, mTextColor);
					mPaint.setColor(mTextColor);
					break;
				case 1: // 文字大小
					mTextSize = a.getDimension(attr, mTextSize);
					mPaint.setTextSize(mTextSize);
					break;
				case 2: // 文字内容
					mText = a.getString(attr);
					break;
				default:
					break;
				}
			}
			mPaint.setAntiAlias(true);
			mPaint.setStyle(Paint.Style.FILL);
			// The array must be recycled only after every attribute has been read from it.
			a.recycle();
		}

		public void setText(CharSequence str) {
			mText = str.toString();
			updateTextState();
			invalidate();
		}

		public void setTextColor(int color) {
			mPaint.setColor(color);
			invalidate();
		}

		String[] mDrawingTexts;

		private void updateTextState() {
			// Before the first layout pass the width is 0, so nothing is split; onSizeChanged
			// calls this again once the width is known.
			if (getWidth() == 0) {
				return;
			}
			mDrawingTexts = autoSplit(mText, mPaint, getWidth());
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			// Full line height, used both as the first baseline and as the step between lines.
			mBaseLine = fm.descent - fm.ascent;
			mFontLeading = fm.leading;
			// For example, with 3 lines and a maximum of 2, y ends as baseLine + 2 × (baseLine +
			// leading).
			float y = mBaseLine;
			int i = 0;
			for (String text : mDrawingTexts) {
				i++;
				if (i > mMaxLineNum) {
					break;
				}
				// The array from autoSplit can end in null slots when its line estimate is higher
				// than the real count; those slots are skipped.
				if (text != null) {
					y += mBaseLine + mFontLeading;
				}
			}
			// This runs only after a size has been assigned, by which time the outer layout holds
			// layout params from its parent.
			ViewGroup.LayoutParams param = lin.getLayoutParams();
			param.height = (int) y;
			lin.setLayoutParams(param);

		}

		LinearLayout lin = null;

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			updateTextState();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mDrawingTexts != null) {
				float x = 0, y = mBaseLine;
				int i = 0;
				for (String text : mDrawingTexts) {
					i++;
					if (i > mMaxLineNum) {
						break;
					}
					if (text != null) {
						canvas.drawText(text, x, y, mPaint);
						y += mBaseLine + mFontLeading;
					}
				}
			}
		}

		/**
		 * If the whole text fits, it becomes one line. Otherwise each line grows by one character
		 * until it exceeds width minus the first character's width, and the line keeps the
		 * character that crossed that limit. Example: width 100 and first char 20 give a lineWidth
		 * of 80; a total width of 250 sizes the array to ceil(250/80) = 4.
		 */
		private String[] autoSplit(String content, Paint p, float width) {
			int length = content.length();
			float textWidth = p.measureText(content);
			if (textWidth <= width) {
				String[] lines = new String[1];
				lines[0] = content;
				return lines;
			} else {
				float singleTextWidth = p.measureText(content, 0, 1);
				float lineWidth = width - singleTextWidth;
				int start = 0, end = 1, i = 0;
				mLines = (int) Math.ceil(textWidth / lineWidth);
				String[] lines = new String[mLines];
				while (start < length) {
					if (p.measureText(content, start, end) > lineWidth) { // 文本宽度超出控件宽度时
						lines[i++] = (String) content.subSequence(start, end);
						start = end;
					}
					// The remainder shorter than a full line goes into the current slot, ending
					// the split.
					if (end == length) { // 不足一行的文本
						lines[i] = (String) content.subSequence(start, end);
						break;
					}
					end += 1;
				}
				return lines;
			}
		}

		/**
		 * 按给定单位把尺寸换算为像素
		 */
		public float getRawSize(int unit, float size) {
			Context c = getContext();
			Resources r;
			// With no context, the system resources are used, so density comes from the default
			// display metrics.
			if (c == null)
				r = Resources.getSystem();
			else
				r = c.getResources();
			// For example, COMPLEX_UNIT_DIP with size 10 at density 2.0 returns 20 pixels.
			return TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
		}
	}
}
