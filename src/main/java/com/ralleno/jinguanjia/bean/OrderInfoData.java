package com.ralleno.jinguanjia.bean;

/**
 * The details of an order: its times, place and employee.
 */
public class OrderInfoData {

	private String employeeName;
	private String orderStartTime;
	private String orderOverTime;
	private String orderAddressArea;
	private String orderAddressType;
	private String employeeStore;
	private String employeeNum;
	private String employeeType;

	public String getEmployeeName() {
		return employeeName;
	}

	public String getOrderStartTime() {
		return orderStartTime;
	}

	public String getOrderOverTime() {
		return orderOverTime;
	}

	public String getOrderAddressArea() {
		return orderAddressArea;
	}

	public String getOrderAddressType() {
		return orderAddressType;
	}

	public String getEmployeeStore() {
		return employeeStore;
	}

	public String getEmployeeNum() {
		return employeeNum;
	}

	public String getEmployeeType() {
		return employeeType;
	}
}
