/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library): hands label
 * changes on to the chosen loading layouts (header, footer or both).
 */
package com.handmark.pulltorefresh.library;

import java.util.ArrayList;
import java.util.List;

class LoadingLayoutProxy implements ILoadingLayout {
	/**
	 * A list here, where the library keeps a HashSet, so the same layout added twice is set twice.
	 */
	private final List<LoadingLayout> mLayouts = new ArrayList<LoadingLayout>();

	void add(LoadingLayout layout) {
		if (layout != null) {
			mLayouts.add(layout);
		}
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		for (LoadingLayout l : mLayouts) {
			l.setLastUpdatedLabel(label);
		}
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		for (LoadingLayout l : mLayouts) {
			l.setPullLabel(pullLabel);
		}
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		for (LoadingLayout l : mLayouts) {
			l.setRefreshingLabel(refreshingLabel);
		}
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		for (LoadingLayout l : mLayouts) {
			l.setReleaseLabel(releaseLabel);
		}
	}
}
