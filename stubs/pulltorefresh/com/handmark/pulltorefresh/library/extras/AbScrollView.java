/*
 * Stand-in for the pull-to-refresh library, written for this project.
 */
package com.handmark.pulltorefresh.library.extras;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view inside PullToRefreshScrollView.
 */
public class AbScrollView extends ScrollView {

	public AbScrollView(Context context) {
		super(context);
	}

	public AbScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
