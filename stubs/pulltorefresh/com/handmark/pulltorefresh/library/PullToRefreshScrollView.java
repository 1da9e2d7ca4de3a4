/*
 * Stand-in for the pull-to-refresh library, written for this project.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.extras.AbScrollView;

/**
 * Pull-to-refresh around a scroll view: pull down when it is at its top, pull up when it can
 * scroll no further down.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<AbScrollView> {

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected AbScrollView createRefreshableView(Context context) {
		return new AbScrollView(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		return mRefreshableView.getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		return !mRefreshableView.canScrollVertically(1);
	}
}
