package com.altero.pugpig.util;


public class PPStringUtils {
	public static String get(int resId) {
		return null;
	}
	public static Dictionary dictionaryFromPugpigPropertyString(String s) {
		return null;
	}
	public static String machineFormat(String fmt, Object... args) {
		return null;
	}
	public static String userFormat(String fmt, Object... args) {
		return null;
	}
}
