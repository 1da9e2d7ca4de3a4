package com.ralleno.jinguanjia.utils;

/**
 * Tests on text that may be null.
 */
public class StringUtils {

	/** Null, empty or only white space. */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** Null or empty. */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
