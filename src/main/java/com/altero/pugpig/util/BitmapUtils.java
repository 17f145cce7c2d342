/*
 * Small bitmap helpers that give null or do nothing instead of throwing: drawing skips a null
 * bitmap, decoding yields null for bad data, and creation yields null for empty sizes or when
 * memory runs out.
 */
package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.altero.pugpig.ui.Rect;

public class BitmapUtils {
	/**
	 * Public and mutable; a change here affects every caller that reads it.
	 */
	public static Bitmap.Config preferredConfig = Bitmap.Config.ARGB_8888;

	/** Draws the whole bitmap scaled into the rect. */
	public static void drawInRect(Bitmap b, Rect r, Canvas c) {
		if (b == null)
			return;
		RectF dst = new RectF(r.origin.x, r.origin.y, r.origin.x + r.size.width, r.origin.y + r.size.height);
		// A null source rect means the whole bitmap is drawn; the filter flag smooths the scaling.
		c.drawBitmap(b, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	/** The decoded image, or null for null or undecodable data. */
	public static Bitmap decodeByteArray(byte[] data) {
		if (data == null)
			return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** A new bitmap, or null when it would be empty or there is no memory for it. */
	public static Bitmap createBitmap(float w, float h, Bitmap.Config cfg) {
		// Sizes are rounded first, so 0.4 by 10 becomes 0 by 10 and gives null.
		int width = Math.round(w), height = Math.round(h);
		if (width <= 0 || height <= 0)
			return null;
		try {
			return Bitmap.createBitmap(width, height, cfg);
		} catch (OutOfMemoryError e) {
			PPLog.Log("Out of memory for bitmap %dx%d", width, height);
			return null;
		}
	}
}
