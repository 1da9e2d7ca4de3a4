package com.ralleno.jinguanjia.utils;

import com.ralleno.jinguanjia.bean.AttendListData;

import java.util.Comparator;

/**
 * Sorts AttendListData ascending by getOrderTime(). Any other element type fails the cast.
 */
public class MyTimeSort implements Comparator{
	 
	    public int compare(Object o1, Object o2) {
	    	AttendListData user0 = (AttendListData)o1;
	    	AttendListData user1 = (AttendListData)o2;
	        int flag = user0.getOrderTime().compareTo(user1.getOrderTime());
	            return flag;
	    }
}
