package com.ralleno.jinguanjia.widgets.wheel;

/**
 * Shared by the year and month wheels in DateMonthPopup.
 */
public interface AbOnWheelChangedListener {

	/**
	 * Callback method to be invoked when current item changed
	 * @param wheel the wheel view whose state has changed
	 * @param oldValue the old value of current item
	 * @param newValue the new value of current item
	 */
	void onChanged(MyWheelView wheel, int oldValue, int newValue);
	
}
