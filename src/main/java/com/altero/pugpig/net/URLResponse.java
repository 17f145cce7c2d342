package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * The status and header fields a server answered for a URL.
 */
public class URLResponse {
	private URL url;
	private int statusCode;
	private Dictionary allHeaderFields;

	public URLResponse(URL url, int statusCode, Dictionary allHeaderFields) {
		this.url = url;
		this.statusCode = statusCode;
		this.allHeaderFields = allHeaderFields;
	}

	public URL URL() {
		return url;
	}

	public Dictionary allHeaderFields() {
		return allHeaderFields;
	}

	public int statusCode() {
		return statusCode;
	}
}
