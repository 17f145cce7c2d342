/*
 * The header dictionary is never null: it starts empty, and setAllHTTPHeaderFields replaces null
 * with a new empty one. allHTTPHeaderFields returns the live dictionary, so changes made through
 * it change the request.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import java.net.URL;

/**
 * A request for a URL with the HTTP header fields to send with it.
 */
public class URLRequest {
	private URL url;
	private Dictionary allHTTPHeaderFields = new Dictionary();

	public URLRequest(URL url) {
		this.url = url;
	}

	public URL URL() {
		return url;
	}

	public Dictionary allHTTPHeaderFields() {
		return allHTTPHeaderFields;
	}

	public void setAllHTTPHeaderFields(Dictionary d) {
		allHTTPHeaderFields = (d != null) ? d : new Dictionary();
	}

	public void setValueForHTTPHeaderField(String value, String field) {
		allHTTPHeaderFields.setObject(value, field);
	}
}
