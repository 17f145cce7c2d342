package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

public class URLResponse {
	public Dictionary allHeaderFields() {
		return null;
	}
	public int statusCode() {
		return 0;
	}
}
