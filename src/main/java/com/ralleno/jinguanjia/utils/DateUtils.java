package com.ralleno.jinguanjia.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates written as "yyyy-MM-dd".
 */
public class DateUtils {

	/** The day at midnight, or null when the text is no such day. */
	public static Date stringToDate(String day) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(day);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
}
