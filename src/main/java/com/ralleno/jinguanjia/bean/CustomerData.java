package com.ralleno.jinguanjia.bean;

/**
 * A day of the month with the fixed customers of its first and second order.
 */
public class CustomerData {

	private String orderDay;
	private String orderAddressName1;
	private String orderAddressName2;

	public String getOrderDay() {
		return orderDay;
	}

	public String getOrderAddressName1() {
		return orderAddressName1;
	}

	public String getOrderAddressName2() {
		return orderAddressName2;
	}
}
