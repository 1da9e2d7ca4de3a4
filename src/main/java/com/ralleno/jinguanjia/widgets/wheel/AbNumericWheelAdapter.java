/*
 * Adapter exposing a consecutive integer range as strings; index 0 is minValue.
 */
package com.ralleno.jinguanjia.widgets.wheel;

/**
 * The numbers from min to max, both included, as wheel items.
 */
public class AbNumericWheelAdapter implements AbWheelAdapter {

	private int minValue;
	private int maxValue;

	public AbNumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		// Both ends count: 5 to 12 gives 8 items.
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// Widest number in characters, sign included: -5 to 10 gives 2.
		return Math.max(String.valueOf(minValue).length(), String.valueOf(maxValue).length());
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return String.valueOf(minValue + index);
		}
		return null;
	}
}
