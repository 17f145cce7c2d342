package com.altero.pugpig.util;


public class PPColorUtils {
	public static int disabledColorForColor(int c) {
		return 0;
	}
	public static int highlightColorForColor(int c) {
		return 0;
	}
	public static int colorWithAlpha(int c, int a) {
		return 0;
	}
	public static int textColorForBackgroundColor(int c) {
		return 0;
	}
	public static int colorFromString(String s) {
		return 0;
	}
	public static int colorWith(float r, float g, float b, float a) {
		return 0;
	}
}
