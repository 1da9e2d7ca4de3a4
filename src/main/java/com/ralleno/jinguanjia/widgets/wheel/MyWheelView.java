/*
 * Custom view that draws adapter items as stacked rows around a shaded middle row holding
 * currentItem, with the label to the right of it. Vertical drags are cut into whole item heights
 * and passed to setCurrentItem, which wraps or clamps the index and tells the changing listeners;
 * scrolling listeners hear of touch down and of lift or cancel. Measuring and drawing both take
 * the row height from valueTextSize plus additionalItemHeight, so the size setters request a new
 * layout. With no adapter or an empty one nothing is drawn and the index stays put.
 */
package com.ralleno.jinguanjia.widgets.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel showing the current item in the middle with its neighbours above and below and the
 * label beside it. Dragging up or down by one item height moves to the next or previous item.
 */
public class MyWheelView extends View {

	/** Items drawn above and below the current one when measuring the height. */
	private static final int SIDE_ITEMS = 2;

	private AbWheelAdapter adapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private String label;
	private int valueTextSize;
	private int labelTextSize;
	private int additionalItemHeight;

	private Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint centerPaint = new Paint();

	private List<AbOnWheelChangedListener> changingListeners = new ArrayList<>();
	private List<AbOnWheelScrollListener> scrollingListeners = new ArrayList<>();

	private float lastY;

	public MyWheelView(Context context) {
		super(context);
		init();
	}

	public MyWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		// Sizes scale with density: at 2.0 the text is 36 px and one row 36 + 32 = 68 px.
		valueTextSize = (int) (18 * density);
		labelTextSize = valueTextSize;
		additionalItemHeight = (int) (16 * density);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setColor(Color.BLACK);
		centerPaint.setColor(0xFFE0E0E0);
	}

	public void setAdapter(AbWheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public AbWheelAdapter getAdapter() {
		return adapter;
	}

	/**
	 * A cyclic wheel wraps the index around the item count; otherwise it is kept in range.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (cyclic) {
			// Wraps negatives too: with 12 items, -1 gives 11 and 13 gives 1.
			index = ((index % count) + count) % count;
		} else {
			index = Math.max(0, Math.min(index, count - 1));
		}
		// Listeners are called only on a real change and get the old and new index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (AbOnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public void setLabelTextSize(int size) {
		labelTextSize = size;
		requestLayout();
		invalidate();
	}

	public void setValueTextSize(int size) {
		valueTextSize = size;
		requestLayout();
		invalidate();
	}

	public void setAdditionalItemHeight(int height) {
		additionalItemHeight = height;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(AbOnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(AbOnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemHeight() {
		return valueTextSize + additionalItemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		valuePaint.setTextSize(valueTextSize);
		labelPaint.setTextSize(labelTextSize);
		int length = adapter == null ? 0 : adapter.getMaximumLength();
		// Width fits the widest item as that many "0" glyphs plus twice the label width.
		float width = valuePaint.measureText("0") * length
				+ (label == null ? 0 : labelPaint.measureText(label) * 2);
		// Room for five rows: at 68 px a row that is 340 px before padding.
		int height = getItemHeight() * (SIDE_ITEMS * 2 + 1);
		setMeasuredDimension(
				resolveSize((int) width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		int itemHeight = getItemHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, centerPaint);

		valuePaint.setTextSize(valueTextSize);
		Paint.FontMetrics fm = valuePaint.getFontMetrics();
		// Ascent is negative, so this offset puts the text's visual middle on the row centre.
		float textOffset = -(fm.ascent + fm.descent) / 2;
		// Enough rows to reach past both edges: a 340 px view with 68 px rows gives 340/68/2+1 =
		// 3, drawing offsets -3 to 3.
		int sides = getHeight() / itemHeight / 2 + 1;
		for (int i = -sides; i <= sides; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			valuePaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(adapter.getItem(index), centerX, centerY + i * itemHeight + textOffset, valuePaint);
		}

		if (label != null) {
			labelPaint.setTextSize(labelTextSize);
			// Starts after the right half of the current item's text plus a quarter of the label
			// size.
			float x = centerX + valuePaint.measureText(adapter.getItem(currentItem)) / 2 + labelTextSize / 4f;
			canvas.drawText(label, x, centerY + textOffset, labelPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			for (AbOnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging up brings the following items to the middle.
			int steps = (int) ((lastY - event.getY()) / getItemHeight());
			// steps is truncated toward zero: a 150 px drag up with 68 px rows gives 2, and under
			// one row nothing moves.
			if (steps != 0) {
				// Only the used distance is taken off, so the leftover 14 px counts toward the
				// next step.
				lastY -= steps * getItemHeight();
				setCurrentItem(currentItem + steps);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (AbOnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
			break;
		}
		// Claims every event so the rest of the gesture keeps coming here.
		return true;
	}
}
