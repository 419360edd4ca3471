/*
 * Formats millisecond times as local date text with two lazily built SimpleDateFormat objects.
 * SimpleDateFormat is not thread-safe, so every method synchronizes on the class and only one
 * thread uses the shared formats at a time. reset nulls both, so the next call rebuilds them.
 */
package com.melvera.redkangaroo.family.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date text for times in ms. The formats are made on first use, with the time zone of that moment.
 */
public final class DateFormatter {

	private static SimpleDateFormat timeFormat;
	private static SimpleDateFormat dateFormat;

	private DateFormatter() {
	}

	/**
	 * e.g. "2024-01-05 09:30".
	 */
	public static synchronized String formatTime(long time) {
		if (timeFormat == null) {
			// Built with the default locale and time zone current at this moment.
			timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}
		return timeFormat.format(new Date(time));
	}

	/**
	 * e.g. "2024-01-05".
	 */
	public static synchronized String formatDate(long time) {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		}
		return dateFormat.format(new Date(time));
	}

	/**
	 * Drops the formats so the next call uses the current time zone.
	 */
	public static synchronized void reset() {
		timeFormat = null;
		dateFormat = null;
	}
}
