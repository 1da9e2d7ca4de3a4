package com.ralleno.jinguanjia.widgets.wheel;

/**
 * DateMonthPopup reads the selected value back by passing getCurrentItem() to getItem.
 */
public interface AbWheelAdapter {
	
	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
	int getItemsCount();
	
	
	int getMaximumLength();

	/**
	 * Gets a wheel item by index.
	 * 
	 * @param index the item index
	 * @return the wheel item text
	 */
	String getItem(int index);
	
}
