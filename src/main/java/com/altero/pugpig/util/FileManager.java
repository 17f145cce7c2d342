package com.altero.pugpig.util;


public class FileManager {
	public static String cachesDirectoryPath() {
		return null;
	}
	public static boolean removeItemAtPath(String p) {
		return false;
	}
	public static boolean createDirectoryAtPath(String p, boolean intermediates) {
		return false;
	}
	public static boolean fileExistsAtPath(String p) {
		return false;
	}
	public static boolean moveItemAtPath(String from, String to) {
		return false;
	}
}
