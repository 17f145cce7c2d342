/*
 * Renders the whole view hierarchy into a bitmap and reads the pixel just inside the view's
 * top-left corner, then compares the luminance of a text colour with that pixel.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/** Draws a text's window as the screen shows it (native graphics) to see whether the text can be read. */
public class Drawn
{
	/** The colour drawn at the top left corner of the view, where its text leaves the background. */
	public static int colorBehind(View view)
	{
		View root = view.getRootView();
		// The bitmap matches the root's size, so the root must already be laid out: a zero width
		// or height makes createBitmap throw.
		Bitmap drawn = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(drawn));
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The pixel one step right of and below the view's window position is used as the colour
		// behind the text.
		return drawn.getPixel(at[0] + 1, at[1] + 1);
	}

	/** An opaque colour far enough in lightness from what is drawn behind the view. */
	public static void assertReadable(int color, View view)
	{
		// The alpha must be exactly 255, so any translucent text colour fails.
		assertEquals(255, Color.alpha(color));
		// Luminance runs from 0 to 1, so the colours must differ by more than 0.4 of that range.
		// White text over black, 1.0 against 0.0, passes.
		assertTrue(Math.abs(Color.luminance(color) - Color.luminance(colorBehind(view))) > 0.4f);
	}

	public static void assertReadable(TextView text)
	{
		assertReadable(text.getCurrentTextColor(), text);
	}
}
