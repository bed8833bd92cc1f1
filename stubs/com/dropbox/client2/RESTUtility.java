/*
 * Stand-in for the Dropbox SDK, working on a local folder: reads the dates its entries carry.
 */
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RESTUtility {

	/**
	 * The form of Entry.modified, e.g. "Mon, 07 Jul 2014 10:20:30 +0000".
	 */
	static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss ZZZZZ";

	/**
	 * Null when the string is not in DATE_FORMAT.
	 */
	public static Date parseDate(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
