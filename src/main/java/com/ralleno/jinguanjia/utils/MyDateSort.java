/*
 * Orders DateAttendListData items ascending by getDate().compareTo; the raw Comparator casts, so
 * other element types throw ClassCastException.
 */
package com.ralleno.jinguanjia.utils;

import com.ralleno.jinguanjia.bean.DateAttendListData;

import java.util.Comparator;

public class MyDateSort implements Comparator{
	 
	    public int compare(Object o1, Object o2) {
	    	DateAttendListData day0 = (DateAttendListData)o1;
	    	DateAttendListData day1 = (DateAttendListData)o2;
	        return day0.getDate().compareTo(day1.getDate());
	    }
}
