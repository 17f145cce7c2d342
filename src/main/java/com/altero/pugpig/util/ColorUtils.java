/*
 * Picks a text colour for a background, treating a fully transparent background as light.
 */
package com.altero.pugpig.util;

import android.graphics.Color;

public class ColorUtils {
	/** A transparent background shows the light list behind it, so its text is black. */
	public static int textColorForBackgroundColor(int c) {
		return Color.alpha(c) == 0 ? Color.BLACK : PPColorUtils.textColorForBackgroundColor(c);
	}
}
