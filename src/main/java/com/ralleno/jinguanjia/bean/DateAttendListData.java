package com.ralleno.jinguanjia.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The orders of one day.
 */
public class DateAttendListData {

	private String date;
	private List<AttendListData> alist = new ArrayList<AttendListData>();

	public String getDate() {
		return date;
	}

	public List<AttendListData> getAlist() {
		return alist;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
