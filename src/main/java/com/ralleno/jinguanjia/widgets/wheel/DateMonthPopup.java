/*
 * Shows a popup with year and month wheels and reports the confirmed choice as text. The
 * constructor inflates the layout, looks up the wheels and the button, and configures the window.
 * It then fills the wheels from the given month string or the current date, and wires the confirm
 * button to build the text, pass it to the RefreshTimeInterface and dismiss. Both wheels share one
 * change listener and one scroll listener, which coordinate through the timeScrolled and
 * timeChanged flags.
 */
package com.ralleno.jinguanjia.widgets.wheel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralleno.jinguanjia.Constants;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.utils.StringUtils;

import java.util.Calendar;

public class DateMonthPopup extends PopupWindow {

	private Context mContext;

	private boolean timeScrolled = false;
	private boolean timeChanged = false;

	private MyWheelView mYearView = null;

	private MyWheelView mMonthView = null;

	private MyWheelView mDayView = null;

	private TextView mOkBtn = null;

	private View mContentView = null;

	private RefreshTimeInterface listener;
	private String monthString;
	public DateMonthPopup(Context context,RefreshTimeInterface listener,String month){
		mContext = context;
		this.listener=listener;
		monthString=month;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContentView = inflater.inflate(R.layout.dialog_select_date, null);

		// Must run before initWheelContainer and initEvents, which use the views it finds.
		initViews();

		this.setContentView(mContentView);
		this.setWidth(Constants.Screen.width);
		// Full screen width, one third of the screen height.
		this.setHeight(Constants.Screen.height / 3);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setTouchable(true);
		// 实例化一个灰色的ColorDrawable作为背景
		ColorDrawable dw = new ColorDrawable(Color.GRAY);
		this.setBackgroundDrawable(dw);

		this.setAnimationStyle(R.style.popup_Animation);

		initWheelContainer();
		initEvents();

	}

	private void initWheelContainer() {
		// 年
		mYearView.setAdapter(new AbNumericWheelAdapter(1900, 2100));
		mYearView.setLabel("年");
		mYearView.setCyclic(true);

		mMonthView.setAdapter(new AbNumericWheelAdapter(1, 12));
		mMonthView.setLabel("月");
		mMonthView.setCyclic(true);

		Calendar calendar = Calendar.getInstance();
		int currYear ;
		int currMonth ;

		// A blank string falls back to the current date; Calendar.MONTH is already zero-based, so
		// no minus one is needed here.
		if(StringUtils.isBlank(monthString)) {
			currYear = calendar.get(Calendar.YEAR) + 110;
			currMonth = calendar.get(Calendar.MONTH);
		}else{
			// Reads characters 0–3 as the year and 5–6 as the month, so a string with "07" at
			// positions 5–6 selects month index 6; a string shorter than seven characters makes
			// substring throw.
			currYear = Integer.parseInt(monthString.substring(0, 4)) + 110;
			currMonth = Integer.parseInt(monthString.substring(5, 7)) -1;
		}
        // 设置当前值
		mYearView.setCurrentItem(currYear);
		mMonthView.setCurrentItem(currMonth);

		initWheelView();
	}

	private void initViews() {
		mYearView = (MyWheelView) mContentView.findViewById(R.id.year);
		mMonthView = (MyWheelView) mContentView.findViewById(R.id.month);
		mDayView = (MyWheelView) mContentView.findViewById(R.id.day);
		mOkBtn = (TextView) mContentView.findViewById(R.id.now_date);
		// The day wheel is hidden, so only a year and a month are chosen.
		mDayView.setVisibility(View.GONE);
	}

	/**
	 * 确定按钮
	 * 
	 * @param onClickListener
	 */
	public void setPositiveListener(View.OnClickListener onClickListener) {
		// Replaces the listener set in initEvents, so the default refreshTime call and dismiss no
		// longer happen.
		mOkBtn.setOnClickListener(onClickListener);
	}

	/**
	 * 初始化滚轮视图
	 */
	private void initWheelView() {
		mYearView.setAdditionalItemHeight( (int) mContext.getResources().getDimension(R.dimen.width_9_160));
		mYearView.setLabelTextSize((int) mContext.getResources().getDimension(R.dimen.width_6_160));
		mYearView.setValueTextSize((int) mContext.getResources().getDimension(R.dimen.width_6_160));

		mMonthView.setAdditionalItemHeight( (int) mContext.getResources().getDimension(R.dimen.width_9_160));
		mMonthView.setLabelTextSize((int) mContext.getResources().getDimension(R.dimen.width_6_160));
		mMonthView.setValueTextSize((int) mContext.getResources().getDimension(R.dimen.width_6_160));

		// 添加change事件
		AbOnWheelChangedListener onWheelChangedListener = new AbOnWheelChangedListener() {

			@Override
			public void onChanged(MyWheelView wheel, int oldValue, int newValue) {
				// 这里判断是否不是滚动
				if (!timeScrolled) {
					timeChanged = true;
					timeChanged = false;
				}
			}

		};
		mYearView.addChangingListener(onWheelChangedListener);
		// 添加change事件
		mMonthView.addChangingListener(onWheelChangedListener);

		// 添加onWheelScrollListener事件
		AbOnWheelScrollListener mOnWheelScrollListener = new AbOnWheelScrollListener() {

			@Override
			public void onScrollingStarted(MyWheelView wheel) {
				timeScrolled = true;

			}

			@Override
			public void onScrollingFinished(MyWheelView wheel) {
				timeScrolled = false;
				timeChanged = true;
				timeChanged = false;
			}
		};
		mYearView.addScrollingListener(mOnWheelScrollListener);
		// 添加onWheelScrollListener事件
		mMonthView.addScrollingListener(mOnWheelScrollListener);
	}

	private void initEvents() {
		// 设置确定按钮监听事件
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String month;
				String year;
				int indexYear=mYearView.getCurrentItem();
				year=mYearView.getAdapter().getItem(indexYear);
				int indexMonth=mMonthView.getCurrentItem();
				// Indexes 0–8 get a leading zero, so index 3 gives "0" followed by its item text.
				if(indexMonth<9){
					month="0"+mMonthView.getAdapter().getItem(indexMonth);
				}else{
					month=mMonthView.getAdapter().getItem(indexMonth);
				}
				String date=year+"年"+month+"月";
				// Hands the text to the caller, then closes the popup.
				listener.refreshTime(date);
				dismiss();
			}
		});
	}


	public boolean check(int year) {
		// Gregorian leap-year test: 1900 gives false because it is divisible by 100 but not 400,
		// while 2000 gives true.
		return year % 4 == 0 && (year % 100 != 0 | year % 400 == 0);
	}
}
