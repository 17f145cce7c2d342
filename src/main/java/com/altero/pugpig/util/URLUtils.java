package com.altero.pugpig.util;

import java.net.URL;

public class URLUtils {
	public static URL URLWithString(String s) {
		return null;
	}
	public static URL URLWithString(String s, URL base) {
		return null;
	}
}
