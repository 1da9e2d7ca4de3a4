package com.ralleno.jinguanjia.utils;

import com.ralleno.jinguanjia.bean.DateAttendListData;

import java.util.Comparator;

/**
 * Sorts DateAttendListData ascending by getDate(). Any other element type fails the cast.
 */
public class MyDateSort implements Comparator{
	 
	    public int compare(Object o1, Object o2) {
	    	DateAttendListData user0 = (DateAttendListData)o1;
	    	DateAttendListData user1 = (DateAttendListData)o2;
	        int flag = user0.getDate().compareTo(user1.getDate());
	            return flag;
	    }
}
