/*
 * Parses HTTP date headers by trying each accepted form strictly, in GMT, and returning the first
 * one that uses up the whole string.
 */
package com.altero.pugpig.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Dates of HTTP headers. */
public class DateUtils {
	/** RFC 1123, RFC 850 and asctime forms, in that order. */
	private static final String[] HTTP_FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEEE, dd-MMM-yy HH:mm:ss zzz",
		"EEE MMM d HH:mm:ss yyyy",
	};

	/** The date of an HTTP date string, or null when it is in none of the HTTP forms. */
	public static Date dateWithHTTPDTFString(String s) {
		if (s == null)
			return null;
		s = s.trim();
		for (String format : HTTP_FORMATS) {
			// A new parser on every try, as SimpleDateFormat is not thread-safe; Locale.US keeps
			// day and month names in English.
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setTimeZone(TimeZone.getTimeZone("GMT"));
			parser.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = parser.parse(s, pos);
			// The index check rejects trailing text, because a parse with a position stops at the
			// first character it cannot use.
			if (date != null && pos.getIndex() == s.length())
				return date;
		}
		return null;
	}
}
