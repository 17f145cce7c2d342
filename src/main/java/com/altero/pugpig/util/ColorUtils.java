package com.altero.pugpig.util;

public class ColorUtils {
	public static int textColorForBackgroundColor(int c) {
		return PPColorUtils.textColorForBackgroundColor(c);
	}
}
