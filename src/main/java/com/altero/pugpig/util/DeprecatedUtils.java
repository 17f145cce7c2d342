package com.altero.pugpig.util;


public class DeprecatedUtils {
	public static String urlEncode(String s) {
		return null;
	}
	public static android.graphics.drawable.Drawable getDrawable(android.content.Context c, int id) {
		return null;
	}
	public static android.graphics.drawable.Drawable getDrawable(android.content.res.Resources r, int id, android.content.res.Resources.Theme theme) {
		return null;
	}
	public static void removeOnGlobalLayoutListener(android.view.View v, android.view.ViewTreeObserver.OnGlobalLayoutListener l) {
	}
}
