/*
 * Turns strings into URLs, answering null instead of throwing for null or malformed input. A
 * string whose scheme has no registered handler, when no base is given, is parsed a second time
 * with a handler whose openConnection always throws IOException, so such a URL can be read but
 * never opened.
 */
package com.altero.pugpig.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** URLs from strings: null for a bad string, never an exception. */
public class URLUtils {
	/** Parses URLs of schemes the platform cannot open, such as the app's own pugpig: links. */
	private static final URLStreamHandler UNOPENABLE = new URLStreamHandler() {
		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			throw new IOException("Cannot open " + u);
		}
	};

	public static URL URLWithString(String s) {
		return URLWithString(s, null);
	}

	public static URL URLWithString(String s, URL base) {
		if (s == null)
			return null;
		try {
			return new URL(base, s);
		} catch (MalformedURLException e) {
			if (base != null || e.getMessage() == null || !e.getMessage().startsWith("unknown protocol"))
				return null;
			try {
				return new URL(null, s, UNOPENABLE);
			} catch (MalformedURLException e2) {
				return null;
			}
		}
	}
}
