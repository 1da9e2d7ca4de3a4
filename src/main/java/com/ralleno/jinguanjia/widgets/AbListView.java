package com.ralleno.jinguanjia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that measures to the height of all its rows, so it shows them all inside a scroll
 * view or another list.
 */
public class AbListView extends ListView {

	public AbListView(Context context) {
		super(context);
	}

	public AbListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
