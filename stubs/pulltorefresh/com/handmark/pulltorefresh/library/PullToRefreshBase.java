/*
 * Stand-in for the pull-to-refresh library, written for this project: only the members the app
 * calls, with a plain text header and footer instead of the library's animated ones.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout holding a header, the refreshable view and a footer. Pulling the refreshable
 * view down at its top, or up at its bottom, further than THRESHOLD pixels and letting go calls
 * the listener, in the directions the mode allows. Children added from a layout go into the
 * refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Sets the text shown under the pull hint. */
	public class LoadingLayoutProxy {
		public void setLastUpdatedLabel(CharSequence label) {
			mLabelTV.setText(label);
			mLabelTV.setVisibility(VISIBLE);
		}
	}

	/** How far, in pixels, a pull must go before letting go refreshes. */
	private static final int THRESHOLD = 100;

	protected T mRefreshableView;
	private LinearLayout mHeader;
	private TextView mHeaderTV, mLabelTV, mFooterTV;
	private OnRefreshListener<T> mListener;
	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	/** Direction of the pull under way. */
	private Mode mPullMode;
	private boolean mRefreshing, mDragging;
	private float mStartY, mPull;
	private int mTouchSlop;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new LinearLayout(context);
		mHeader.setOrientation(VERTICAL);
		mHeader.setVisibility(GONE);
		mHeaderTV = newHint(context);
		mLabelTV = newHint(context);
		mLabelTV.setVisibility(GONE);
		mHeader.addView(mHeaderTV);
		mHeader.addView(mLabelTV);
		super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context);
		super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		mFooterTV = newHint(context);
		mFooterTV.setVisibility(GONE);
		super.addView(mFooterTV, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	private TextView newHint(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(14);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		return tv;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mRefreshableView instanceof ViewGroup) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	/** The direction of the latest refresh; PULL_FROM_START before any. */
	public Mode getCurrentMode() {
		return mCurrentMode;
	}

	public LoadingLayoutProxy getLoadingLayoutProxy() {
		return new LoadingLayoutProxy();
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
		mFooterTV.setVisibility(GONE);
	}

	private boolean allows(Mode direction) {
		return mMode == Mode.BOTH || mMode == direction;
	}

	/** Starts a pull once the finger has moved dy pixels from where it went down at an edge. */
	private void checkPull(float dy) {
		if (!mDragging && dy > mTouchSlop && allows(Mode.PULL_FROM_START) && isReadyForPullStart()) {
			mPullMode = Mode.PULL_FROM_START;
			mDragging = true;
		} else if (!mDragging && dy < -mTouchSlop && allows(Mode.PULL_FROM_END) && isReadyForPullEnd()) {
			mPullMode = Mode.PULL_FROM_END;
			mDragging = true;
		}
		if (mDragging) {
			boolean start = mPullMode == Mode.PULL_FROM_START;
			mPull = Math.max(0, start ? dy : -dy);
			(start ? mHeader : mFooterTV).setVisibility(VISIBLE);
			(start ? mHeaderTV : mFooterTV).setText(mPull >= THRESHOLD
					? (start ? "松开刷新" : "松开加载更多") : (start ? "下拉刷新" : "上拉加载更多"));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkPull(ev.getY() - mStartY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			mDragging = false;
			return (allows(Mode.PULL_FROM_START) && isReadyForPullStart())
					|| (allows(Mode.PULL_FROM_END) && isReadyForPullEnd());
		case MotionEvent.ACTION_MOVE:
			checkPull(ev.getY() - mStartY);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging && ev.getAction() == MotionEvent.ACTION_UP && mPull >= THRESHOLD) {
				mDragging = false;
				mRefreshing = true;
				mCurrentMode = mPullMode;
				(mCurrentMode == Mode.PULL_FROM_START ? mHeaderTV : mFooterTV)
						.setText(mCurrentMode == Mode.PULL_FROM_START ? "正在刷新..." : "正在加载...");
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			} else {
				mDragging = false;
				onRefreshComplete();
			}
			return true;
		}
		return false;
	}
}
