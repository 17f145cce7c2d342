/*
 * String helpers: resource lookup through the application context, property-string parsing, and
 * formatting in a fixed or the user's locale.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.util.Locale;

/** String resources and formatting. */
public class PPStringUtils {
	public static String get(int resId) {
		return Application.context().getString(resId);
	}

	/** "url=…,icon=…,requirescontent=yes" → a Dictionary of the key=value pairs. */
	public static Dictionary dictionaryFromPugpigPropertyString(String s) {
		Dictionary dict = new Dictionary();
		if (s == null)
			return dict;
		// Pairs with no '=' or an empty key are dropped, values keep any later '=', and a repeated
		// key keeps its last value: "a=1,b,=2,a=3" gives {a=3}.
		for (String pair : s.split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				dict.setObject(pair.substring(eq + 1).trim(), pair.substring(0, eq).trim());
		}
		return dict;
	}

	/** Formats for machines: numbers with a dot, whatever the user's locale. */
	public static String machineFormat(String fmt, Object... args) {
		return String.format(Locale.US, fmt, args);
	}

	/** Formats for the user, in the user's locale. */
	public static String userFormat(String fmt, Object... args) {
		return String.format(Locale.getDefault(), fmt, args);
	}
}
