/*
 * Holds a status code and headers set once in the constructor; the headers are stored as passed,
 * and may be null.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

/**
 * The status and header fields a server answered for a URL.
 */
public class URLResponse {
	private int statusCode;
	private Dictionary allHeaderFields;

	public URLResponse(int statusCode, Dictionary allHeaderFields) {
		this.statusCode = statusCode;
		this.allHeaderFields = allHeaderFields;
	}

	public Dictionary allHeaderFields() {
		return allHeaderFields;
	}

	public int statusCode() {
		return statusCode;
	}
}
