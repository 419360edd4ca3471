/*
 * Turns epoch milliseconds into text by a SimpleDateFormat pattern, building a new formatter on
 * each call in the default zone.
 */
package com.zs.appstatistics.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtils {

	/**
	 * e.g. formatDate(t, "yyyyMMddHHmmss") gives "20240105093012".
	 */
	public static String formatDate(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
