/*
 * Static string helpers for resources, slash-separated paths, leading-integer parsing and
 * measuring laid-out text. Nothing is shared between calls except the precompiled leading-integer
 * pattern. The path helpers only look at '/' characters and never touch the file system. The two
 * sizing methods chain: the label one takes the label's paint and hands it to the paint one.
 */
package com.altero.pugpig.util;

import android.content.Context;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	private static final Pattern LEADING_INTEGER = Pattern.compile("^\\s*([-+]?\\d+)");

	/** The string resource of that name, else the fallback. */
	public static String getLocalizedString(String key, String def) {
		Context context = Application.context();
		// getIdentifier gives 0 when no string has that name, and 0 is also used when there is no
		// context, so both cases return the fallback.
		int id = context == null ? 0 : context.getResources().getIdentifier(key, "string", context.getPackageName());
		return id == 0 ? def : context.getString(id);
	}
	public static String stringByAppendingPathComponent(String path, String component) {
		// Drops one trailing slash from the path and one leading slash from the component so
		// exactly one joins them: "a/" and "/b" give "a/b".
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path + "/" + (component.startsWith("/") ? component.substring(1) : component);
	}
	public static ArrayList<String> componentsSeparatedByString(String s, String sep) {
		// The separator is quoted so it matches literally, and the limit -1 keeps trailing empty
		// pieces: "a,b," split on "," gives [a, b, ""].
		return new ArrayList<String>(Arrays.asList(s.split(Pattern.quote(sep), -1)));
	}
	public static String stringByTrimmingWhitespaceCharacters(String s) {
		return s.trim();
	}
	/** The integer that the string starts with (after white space), 0 when none. */
	public static int stringIntegerValue(String s) {
		Matcher m = LEADING_INTEGER.matcher(s);
		if (!m.find())
			return 0;
		try {
			return Integer.parseInt(m.group(1));
		} catch (NumberFormatException e) {
			// A run of digits too long for an int clamps to the bound of its sign instead of
			// failing, so "99999999999" gives Integer.MAX_VALUE.
			return m.group(1).startsWith("-") ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		}
	}
	public static String stringPathExtension(String s) {
		// Only the last path component is searched for a dot, so "dir.v2/file" gives "" rather
		// than "v2/file".
		String name = s.substring(s.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
	public static String stringByDeletingLastPathComponent(String s) {
		// A single trailing slash is dropped first, except for "/" itself, so "a/b/" gives "a"; no
		// slash gives "" and a lone leading slash gives "/".
		if (s.length() > 1 && s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		int slash = s.lastIndexOf('/');
		return slash < 0 ? "" : slash == 0 ? "/" : s.substring(0, slash);
	}
	/** The size the text takes in the label's paint, wrapped to the constraint's width. */
	public static Size stringSizeWithLabel(String text, Label label, Size constraint) {
		return stringSizeWithPaint(text, label.getPaint(), constraint);
	}
	/** The size the text takes, wrapped to the constraint's width and at most its height. */
	public static Size stringSizeWithPaint(CharSequence text, android.graphics.Paint paint, Size constraint) {
		android.text.TextPaint textPaint = (paint instanceof android.text.TextPaint) ? (android.text.TextPaint)paint : new android.text.TextPaint(paint);
		// The width is clamped to 0 so a negative constraint cannot reach the builder; the widest
		// line is measured because the layout itself is always the full wrap width, and both
		// results are then capped to the constraint.
		android.text.StaticLayout layout = android.text.StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, Math.max(0, (int)constraint.width)).build();
		float width = 0;
		for (int i = 0; i < layout.getLineCount(); i++)
			width = Math.max(width, layout.getLineWidth(i));
		return new Size(Math.min(width, constraint.width), Math.min(layout.getHeight(), constraint.height));
	}
}
