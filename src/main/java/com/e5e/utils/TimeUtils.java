/*
 * Formats epoch milliseconds in the default time zone and locale, using one of the three patterns
 * or any pattern the caller passes.
 */
package com.e5e.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	public static final String DATE_FORMAT_DATE = "yyyy-MM-dd HH:mm";
	public static final String DATE_FORMAT_DATE1 = "yyyy-MM-dd";
	public static final String DATE_FORMAT_DATE2 = "HH:mm";

	public static String getDate(long timeInMillis, String format) {
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timeInMillis));
	}
}
