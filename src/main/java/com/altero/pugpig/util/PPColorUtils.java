/*
 * Derives text, highlight and disabled colours from ARGB ints, and parses theme colour strings.
 */
package com.altero.pugpig.util;

import android.graphics.Color;

/**
 * Colour helpers for the theme. 65793 is the theme's "no colour" value: it passes through
 * textColorForBackgroundColor and is what colorFromString gives for a string it cannot parse.
 */
public class PPColorUtils {
	public static final int NO_COLOR = 65793;

	/** The colour at half its alpha. */
	public static int disabledColorForColor(int c) {
		// Alpha is halved with integer division, so 255 becomes 127.
		return colorWithAlpha(c, Color.alpha(c) / 2);
	}

	/** A light colour darkened by a quarter, a dark one lightened by a quarter. */
	public static int highlightColorForColor(int c) {
		// Each channel moves a quarter of the way toward black or white: white's 255 becomes 191,
		// black's 0 becomes 64.
		int target = isLight(c) ? 0 : 255;
		return Color.argb(Color.alpha(c), mix(Color.red(c), target), mix(Color.green(c), target), mix(Color.blue(c), target));
	}

	/** The colour with alpha a (0..255). */
	public static int colorWithAlpha(int c, int a) {
		// Keeps the RGB bits and replaces the top byte; a is masked first, so 256 becomes 0.
		return (c & 0x00ffffff) | ((a & 0xff) << 24);
	}

	/** Black on a light background, white on a dark one. */
	public static int textColorForBackgroundColor(int c) {
		// The sentinel is checked first; judged as a colour it would count as dark and give white.
		if (c == NO_COLOR)
			return NO_COLOR;
		return isLight(c) ? Color.BLACK : Color.WHITE;
	}

	/** "#RRGGBB", "#AARRGGBB" or a colour name (red, white, clear, ...); 65793 when not a colour. */
	public static int colorFromString(String s) {
		if (s == null)
			return NO_COLOR;
		// Trimmed and lower-cased, so " #FF0000 " and "Red" both parse.
		String name = s.trim().toLowerCase(java.util.Locale.ROOT);
		if (name.equals("clear"))
			return Color.TRANSPARENT;
		// These names are handled here before Color.parseColor is tried.
		if (name.equals("orange"))
			return colorWith(1, 0.5f, 0, 1);
		if (name.equals("brown"))
			return colorWith(0.6f, 0.4f, 0.2f, 1);
		try {
			return Color.parseColor(name);
		} catch (IllegalArgumentException e) {
			PPLog.Log("Not a colour: %s", s);
			return NO_COLOR;
		}
	}

	/** Components in 0..1. */
	public static int colorWith(float r, float g, float b, float a) {
		// Each component is scaled and rounded, so 0.5 becomes 128.
		return Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
	}

	private static boolean isLight(int c) {
		// Weighted luma: pure red scores 0.299 × 255 ≈ 76, which is dark, so it gets white text.
		return 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c) > 127.5;
	}

	private static int mix(int v, int target) {
		return Math.round(v + (target - v) * 0.25f);
	}
}
