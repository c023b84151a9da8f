/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library): the header or
 * footer shown while pulling. It is built in code (no resources): a label that reads the
 * pull, release or refreshing text for the current state, and an optional "last updated"
 * line. Its height follows the pull; it is hidden (height 0) at rest.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Text only, without the library's arrow or progress image; default labels are fixed English text,
 * not string resources.
 */
class LoadingLayout extends FrameLayout implements ILoadingLayout {

	static final int STATE_RESET = 0;
	static final int STATE_PULL = 1;
	static final int STATE_RELEASE = 2;
	static final int STATE_REFRESHING = 3;

	private final TextView mLabel;
	private final TextView mSubLabel;
	private CharSequence mPullLabel = "Pull to refresh";
	private CharSequence mReleaseLabel = "Release to refresh";
	private CharSequence mRefreshingLabel = "Loading...";
	private int mState = STATE_RESET;

	LoadingLayout(Context context) {
		super(context);
		LinearLayout inner = new LinearLayout(context);
		inner.setOrientation(LinearLayout.VERTICAL);
		inner.setGravity(Gravity.CENTER);
		mLabel = new TextView(context);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mLabel.setTextColor(Color.GRAY);
		mLabel.setGravity(Gravity.CENTER);
		mSubLabel = new TextView(context);
		mSubLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		mSubLabel.setTextColor(Color.GRAY);
		mSubLabel.setGravity(Gravity.CENTER);
		mSubLabel.setVisibility(View.GONE);
		inner.addView(mLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		inner.addView(mSubLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(inner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setState(STATE_RESET);
	}

	int getState() {
		return mState;
	}

	void setState(int state) {
		mState = state;
		switch (state) {
		case STATE_PULL:
			mLabel.setText(mPullLabel);
			break;
		case STATE_RELEASE:
			mLabel.setText(mReleaseLabel);
			break;
		case STATE_REFRESHING:
			mLabel.setText(mRefreshingLabel);
			break;
		default:
			mLabel.setText(mPullLabel);
			break;
		}
	}

	CharSequence getLabelText() {
		return mLabel.getText();
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		mSubLabel.setText(label);
		mSubLabel.setVisibility(label == null || label.length() == 0 ? View.GONE : View.VISIBLE);
	}

	// Each setter rewrites the label only when it is on show: the app also sets labels from a
	// worker thread (ForumRemindListView's RefreshTask), where touching the view stops the
	// window's later layouts.
	@Override
	public void setPullLabel(CharSequence pullLabel) {
		// The library only stores the text; here the label on show also changes at once.
		mPullLabel = pullLabel;
		if (mState == STATE_PULL || mState == STATE_RESET) {
			setState(mState);
		}
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
		if (mState == STATE_REFRESHING) {
			setState(mState);
		}
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
		if (mState == STATE_RELEASE) {
			setState(mState);
		}
	}
}
