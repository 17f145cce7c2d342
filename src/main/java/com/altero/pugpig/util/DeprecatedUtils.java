/*
 * Gathers platform calls in one place: URL form encoding, drawable lookup and removal of a global
 * layout listener.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeprecatedUtils {
	/** UTF-8 form encoding; null stays null. */
	public static String urlEncode(String s) {
		if (s == null)
			return null;
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this exception does not occur in practice.
			throw new IllegalStateException(e);
		}
	}

	public static Drawable getDrawable(Context c, int id) {
		return c.getDrawable(id);
	}

	public static Drawable getDrawable(Resources r, int id, Resources.Theme theme) {
		return r.getDrawable(id, theme);
	}

	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener l) {
		v.getViewTreeObserver().removeOnGlobalLayoutListener(l);
	}
}
