package com.altero.pugpig.util;

import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;
import java.util.ArrayList;

public class StringUtils {
	public static String getLocalizedString(String key, String def) {
		return null;
	}
	public static String stringByAppendingPathComponent(String a, String b) {
		return null;
	}
	public static ArrayList<String> componentsSeparatedByString(String s, String sep) {
		return null;
	}
	public static String stringByTrimmingWhitespaceCharacters(String s) {
		return null;
	}
	public static int stringIntegerValue(String s) {
		return 0;
	}
	public static String stringPathExtension(String s) {
		return null;
	}
	public static String stringByDeletingLastPathComponent(String s) {
		return null;
	}
	public static Size stringSizeWithLabel(String text, Label label, Size constraint) {
		return null;
	}
	public static Size stringSizeWithPaint(CharSequence text, android.graphics.Paint paint, Size constraint) {
		return null;
	}
}
