/*
 * Callback that receives the confirmed year-month text from the popup.
 */
package com.ralleno.jinguanjia.widgets.wheel;

public interface RefreshTimeInterface {
	public void refreshTime(String time);
}
