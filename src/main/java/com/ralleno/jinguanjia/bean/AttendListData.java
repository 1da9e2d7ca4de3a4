package com.ralleno.jinguanjia.bean;

/**
 * An order as the server sends it.
 */
public class AttendListData {

	private int id;
	private String orderId;
	private String orderDay;
	private String orderTime;
	private String orderStatus;
	private String orderName;
	private String orderAddress;
	private String orderAddressName;
	private String orderAddressCall;
	private String orderLat;
	private String orderLong;

	public int getId() {
		return id;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOrderDay() {
		return orderDay;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public String getOrderName() {
		return orderName;
	}

	public String getOrderAddress() {
		return orderAddress;
	}

	public String getOrderAddressName() {
		return orderAddressName;
	}

	public String getOrderAddressCall() {
		return orderAddressCall;
	}

	public String getOrderLat() {
		return orderLat;
	}

	public String getOrderLong() {
		return orderLong;
	}
}
