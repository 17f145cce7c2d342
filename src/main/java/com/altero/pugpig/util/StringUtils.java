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
	/** The size the text takes in the label's paint, wrapped to the constraint's width. */
	public static Size stringSizeWithLabel(String text, Label label, Size constraint) {
		return stringSizeWithPaint(text, label.getPaint(), constraint);
	}
	/** The size the text takes, wrapped to the constraint's width and at most its height. */
	public static Size stringSizeWithPaint(CharSequence text, android.graphics.Paint paint, Size constraint) {
		android.text.TextPaint textPaint = (paint instanceof android.text.TextPaint) ? (android.text.TextPaint)paint : new android.text.TextPaint(paint);
		android.text.StaticLayout layout = android.text.StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, Math.max(0, (int)constraint.width)).build();
		float width = 0;
		for (int i = 0; i < layout.getLineCount(); i++)
			width = Math.max(width, layout.getLineWidth(i));
		return new Size(Math.min(width, constraint.width), Math.min(layout.getHeight(), constraint.height));
	}
}
