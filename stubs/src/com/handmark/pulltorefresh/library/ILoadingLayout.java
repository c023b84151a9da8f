/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library), served only
 * as an apklib that lacks members the app calls: the labels of a loading layout (the header
 * shown when pulling from the start, the footer when pulling from the end).
 */
package com.handmark.pulltorefresh.library;

/**
 * The library's interface also has setLoadingDrawable and setTextTypeface.
 */
public interface ILoadingLayout {
	void setLastUpdatedLabel(CharSequence label);

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
}
