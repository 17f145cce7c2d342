/*
 * Writes debug log lines; when a format string does not fit its arguments, the raw text is logged
 * instead of throwing.
 */
package com.altero.pugpig.util;

/** The framework's log: printf-style messages to android.util.Log under the tag "Reader". */
public class PPLog {
	public static void Log(String fmt, Object... args) {
		android.util.Log.d("Reader", format(fmt, args));
	}

	/** Formats a message; one without arguments is kept as it is. */
	static String format(String fmt, Object... args) {
		if (fmt == null)
			return "null";
		// A message without arguments is not formatted, so a literal % such as in "100%" is logged
		// unchanged.
		if (args == null || args.length == 0)
			return fmt;
		try {
			return String.format(java.util.Locale.US, fmt, args);
		} catch (java.util.IllegalFormatException e) {
			return fmt;
		}
	}
}
