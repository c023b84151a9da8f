/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library), served only
 * as an apklib that lacks members the app calls (fakePullDownRefreshing,
 * fakePullDownRefreshingOver, and on the list setSelectionPosition, smoothScrollToPosition,
 * setOnItemLongClickListener).
 *
 * A vertical LinearLayout holding a header, the refreshable view and a footer. Dragging down
 * while the refreshable view is at its start (or up while at its end), as the Mode allows,
 * shows the header (or footer) with the pull label, then the release label once pulled far
 * enough; letting go there shows the refreshing label and calls the listener: an
 * OnRefreshListener's onRefresh for either end, an OnRefreshListener2's onPullDownToRefresh
 * (start) or onPullUpToRefresh (end). onRefreshComplete hides it again. It can be used from
 * XML layouts (constructor with Context and AttributeSet); children declared inside it in
 * XML go into the refreshable view.
 */
package com.handmark.pulltorefresh.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static enum Mode {
		/**
		 * Unlike the library's Mode, this one has no MANUAL_REFRESH_ONLY and no deprecated
		 * PULL_DOWN_TO_REFRESH or PULL_UP_TO_REFRESH names.
		 */
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public static interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The pulled distance is this many times the finger's travel. */
	private static final float FRICTION = 2.0f;
	private static final int PULL_NONE = 0;
	private static final int PULL_START = 1;
	private static final int PULL_END = 2;

	private T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private boolean mOverScrollEnabled = true;
	private boolean mConstructed;

	private int mTouchSlop;
	private int mRefreshHeight;
	private float mInitialY;
	private boolean mIsBeingDragged;
	private int mPullFrom = PULL_NONE;
	private boolean mRefreshing;
	private ValueAnimator mAnimator;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density + 0.5f);

		mRefreshableView = createRefreshableView(context, attrs);
		// the attributes went to the refreshable view; this layout keeps only its place
		mRefreshableView.setVisibility(View.VISIBLE);
		setPadding(0, 0, 0, 0);

		mHeaderLayout = new LoadingLayout(context);
		mFooterLayout = new LoadingLayout(context);
		super.addView(mHeaderLayout, -1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		super.addView(mFooterLayout, -1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mConstructed = true;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (!mConstructed) {
			super.addView(child, index, params);
			return;
		}
		if (mRefreshableView instanceof ViewGroup) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			throw new UnsupportedOperationException(
					"Refreshable View is not a ViewGroup so can't addView");
		}
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		if (mode != null && mode != mMode) {
			mMode = mode;
			if (!mRefreshing) {
				resetLayouts();
			}
		}
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public void setPullToRefreshOverScrollEnabled(boolean enabled) {
		// The flag is stored but read nowhere in this stub, so overscrolling never starts a pull;
		// in the library it lets an overscroll of the refreshable view show the loading layout.
		mOverScrollEnabled = enabled;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return getLoadingLayoutProxy(true, true);
	}

	public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		LoadingLayoutProxy proxy = new LoadingLayoutProxy();
		if (includeStart) {
			proxy.add(mHeaderLayout);
		}
		if (includeEnd) {
			proxy.add(mFooterLayout);
		}
		return proxy;
	}

	/** Ends the refreshing (or a pull) and hides the header and footer. */
	public final void onRefreshComplete() {
		mRefreshing = false;
		mIsBeingDragged = false;
		mPullFrom = PULL_NONE;
		// The header and footer drop to height 0 at once here, while the library scrolls them back
		// out of sight with an animation.
		resetLayouts();
	}

	/**
	 * Shows the header as refreshing, growing it over the given milliseconds, without calling
	 * the listener (the caller starts its own refresh).
	 */
	public void fakePullDownRefreshing(int duration) {
		mRefreshing = true;
		mIsBeingDragged = false;
		mPullFrom = PULL_START;
		setLayoutHeight(mFooterLayout, 0);
		mFooterLayout.setState(LoadingLayout.STATE_RESET);
		mHeaderLayout.setState(LoadingLayout.STATE_REFRESHING);
		animateHeight(mHeaderLayout, mHeaderLayout.getLayoutParams().height, mRefreshHeight,
				duration, false);
	}

	/** Hides the header shown by fakePullDownRefreshing, over the given milliseconds. */
	public void fakePullDownRefreshingOver(int duration) {
		mRefreshing = false;
		mPullFrom = PULL_NONE;
		animateHeight(mHeaderLayout, mHeaderLayout.getLayoutParams().height, 0, duration, true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isPullToRefreshEnabled()) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mRefreshing) {
				return false;
			}
			float dy = event.getY() - mInitialY;
			if (Math.abs(dy) > mTouchSlop) {
				if (dy > 0 && mMode.permitsPullFromStart() && isReadyForPullStart()) {
					mIsBeingDragged = true;
					mPullFrom = PULL_START;
					mInitialY = event.getY();
				} else if (dy < 0 && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
					mIsBeingDragged = true;
					mPullFrom = PULL_END;
					mInitialY = event.getY();
				}
			}
			break;
		default:
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isPullToRefreshEnabled() || mRefreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			return isReadyForPullStart() || isReadyForPullEnd();
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				float dy = event.getY() - mInitialY;
				if (dy > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) {
					mIsBeingDragged = true;
					mPullFrom = PULL_START;
				} else if (dy < -mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
					mIsBeingDragged = true;
					mPullFrom = PULL_END;
				}
				if (!mIsBeingDragged) {
					return false;
				}
				mInitialY = event.getY();
			}
			pullEvent(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				LoadingLayout layout = mPullFrom == PULL_START ? mHeaderLayout : mFooterLayout;
				// Letting go past the release point refreshes here even with no listener set; the
				// library refreshes only when one of its two listeners is set, and otherwise
				// resets.
				if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& layout.getState() == LoadingLayout.STATE_RELEASE) {
					startRefreshing();
				} else {
					onRefreshComplete();
				}
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	private void pullEvent(float y) {
		int distance = (int) (Math.abs(y - mInitialY) / FRICTION);
		LoadingLayout layout = mPullFrom == PULL_START ? mHeaderLayout : mFooterLayout;
		// The pull shows by growing the layout's height, whereas the library keeps the header and
		// footer off screen with negative padding and scrolls the whole view.
		setLayoutHeight(layout, distance);
		layout.setState(distance >= mRefreshHeight ? LoadingLayout.STATE_RELEASE
				: LoadingLayout.STATE_PULL);
	}

	private void startRefreshing() {
		mRefreshing = true;
		final boolean fromStart = mPullFrom == PULL_START;
		LoadingLayout layout = fromStart ? mHeaderLayout : mFooterLayout;
		layout.setState(LoadingLayout.STATE_REFRESHING);
		setLayoutHeight(layout, mRefreshHeight);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (fromStart) {
				mOnRefreshListener2.onPullDownToRefresh(this);
			} else {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}

	/**
	 * Here only the enabled state of this view and the refreshable view counts; the library's
	 * public isPullToRefreshEnabled asks whether the mode permits any pull.
	 */
	private boolean isPullToRefreshEnabled() {
		return isEnabled() && mRefreshableView.isEnabled();
	}

	private void resetLayouts() {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		mHeaderLayout.setState(LoadingLayout.STATE_RESET);
		mFooterLayout.setState(LoadingLayout.STATE_RESET);
		setLayoutHeight(mHeaderLayout, 0);
		setLayoutHeight(mFooterLayout, 0);
	}

	private void animateHeight(final LoadingLayout layout, int from, int to, int duration,
			final boolean resetAtEnd) {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		if (duration <= 0 || from == to) {
			setLayoutHeight(layout, to);
			if (resetAtEnd) {
				layout.setState(LoadingLayout.STATE_RESET);
			}
			return;
		}
		final ValueAnimator animator = ValueAnimator.ofInt(from, to);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setLayoutHeight(layout, (Integer) animation.getAnimatedValue());
				if (resetAtEnd && animation.getAnimatedFraction() >= 1f) {
					layout.setState(LoadingLayout.STATE_RESET);
				}
			}
		});
		mAnimator = animator;
		animator.start();
	}

	private static void setLayoutHeight(View layout, int height) {
		ViewGroup.LayoutParams lp = layout.getLayoutParams();
		if (lp != null && lp.height != height) {
			lp.height = height;
			layout.setLayoutParams(lp);
		}
	}
}
