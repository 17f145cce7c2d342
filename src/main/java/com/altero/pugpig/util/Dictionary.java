/*
 * A string-keyed map that keeps insertion order and never stores a null value, because setting
 * null removes the key.
 */
package com.altero.pugpig.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered, mutable dictionary in the manner of an NSMutableDictionary: setObject takes the value
 * first and the key second, and keys keep the order they were first set in.
 */
public class Dictionary {
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public Object objectForKey(String key) {
		return map.get(key);
	}

	/**
	 * An exact match is tried first, then a linear scan; with keys "Etag" and "ETag", a lookup of
	 * "ETAG" returns whichever was set first.
	 */
	public Object objectForCaseInsensitiveStringKey(String key) {
		if (map.containsKey(key))
			return map.get(key);
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(key))
				return entry.getValue();
		}
		return null;
	}

	/** Sets the value for the key; a null value removes the key. */
	public void setObject(Object o, String key) {
		if (o == null)
			map.remove(key);
		else
			map.put(key, o);
	}

	public void setBool(boolean b, String key) {
		setObject(Boolean.valueOf(b), key);
	}

	public void setURLString(URL url, String key) {
		// The URL is stored as its string, so objectForKey later returns a String; a null URL
		// removes the key.
		setObject(url == null ? null : url.toString(), key);
	}

	public ArrayList allKeys() {
		// A copy, so callers may change the dictionary while they iterate the keys.
		return new ArrayList<String>(map.keySet());
	}

	/**
	 * The live backing map: changes made through it go straight into this dictionary.
	 */
	public Map map() {
		return map;
	}

	public int count() {
		return map.size();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
