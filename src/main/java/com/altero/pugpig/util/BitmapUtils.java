package com.altero.pugpig.util;

import com.altero.pugpig.ui.Rect;

public class BitmapUtils {
	public static android.graphics.Bitmap.Config preferredConfig;
	public static void drawInRect(android.graphics.Bitmap b, Rect r, android.graphics.Canvas c) {
	}
	public static android.graphics.Bitmap decodeByteArray(byte[] data) {
		return null;
	}
	public static android.graphics.Bitmap createBitmap(float w, float h, android.graphics.Bitmap.Config cfg) {
		return null;
	}
}
