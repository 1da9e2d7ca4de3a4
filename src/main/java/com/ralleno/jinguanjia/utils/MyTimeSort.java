/*
 * Orders AttendListData items ascending by getOrderTime().compareTo; the raw Comparator casts, so
 * other element types throw ClassCastException.
 */
package com.ralleno.jinguanjia.utils;

import com.ralleno.jinguanjia.bean.AttendListData;

import java.util.Comparator;

public class MyTimeSort implements Comparator{
	 
	    public int compare(Object o1, Object o2) {
	    	AttendListData order0 = (AttendListData)o1;
	    	AttendListData order1 = (AttendListData)o2;
	        return order0.getOrderTime().compareTo(order1.getOrderTime());
	    }
}
