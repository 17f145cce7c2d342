package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;

import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ColorAndBitmapTest {
	private static final int NO_COLOR = 65793;

	@Test
	public void colorFromStringReadsHexAndTheNamesLeftAfterTheThemeStripsColor() {
		assertEquals(0xFFCCCCCC, PPColorUtils.colorFromString("#CCCCCC"));
		assertEquals(0x80FF0000, PPColorUtils.colorFromString("#80FF0000"));
		assertEquals(Color.RED, PPColorUtils.colorFromString("red"));
		assertEquals(Color.LTGRAY, PPColorUtils.colorFromString("lightGray"));
		assertEquals(Color.TRANSPARENT, PPColorUtils.colorFromString("clear"));
		assertEquals(NO_COLOR, PPColorUtils.colorFromString("notacolour"));
		assertEquals(0xFF007AFF, PPColorUtils.colorWith(0, 122f / 255, 1, 1));
	}

	@Test
	public void textColorIsBlackOnLightWhiteOnDarkAndUnsetStaysUnset() {
		assertEquals(Color.BLACK, PPColorUtils.textColorForBackgroundColor(Color.WHITE));
		assertEquals(Color.BLACK, ColorUtils.textColorForBackgroundColor(Color.YELLOW));
		assertEquals(Color.WHITE, PPColorUtils.textColorForBackgroundColor(0xFF2222FF));
		assertEquals(Color.WHITE, ColorUtils.textColorForBackgroundColor(Color.BLACK));
		assertEquals(NO_COLOR, PPColorUtils.textColorForBackgroundColor(NO_COLOR));
	}

	@Test
	public void stateColorsDeriveFromTheColor() {
		assertEquals(0x7F2222FF, PPColorUtils.disabledColorForColor(0xFF2222FF));
		assertEquals(0xFF112233, PPColorUtils.colorWithAlpha(0x00112233, 0xff));
		int light = PPColorUtils.highlightColorForColor(Color.WHITE);
		int dark = PPColorUtils.highlightColorForColor(Color.BLACK);
		assertTrue(Color.red(light) < 255 && Color.red(dark) > 0);
		assertEquals(255, Color.alpha(light));
	}

	@Test
	public void bitmapsAreNullWhenEmptyTooLargeOrUndecodable() {
		assertNull(BitmapUtils.createBitmap(0, 10, BitmapUtils.preferredConfig));
		assertNull(BitmapUtils.createBitmap(1e6f, 1e6f, BitmapUtils.preferredConfig));
		assertNull(BitmapUtils.decodeByteArray(null));
		assertNull(BitmapUtils.decodeByteArray(new byte[] { 1, 2, 3 }));
	}

	@Test
	public void drawInRectScalesTheBitmapIntoTheRect() {
		Bitmap red = BitmapUtils.createBitmap(2, 2, BitmapUtils.preferredConfig);
		red.eraseColor(Color.RED);
		Bitmap target = BitmapUtils.createBitmap(20, 20, BitmapUtils.preferredConfig);
		BitmapUtils.drawInRect(red, new Rect(5, 5, 10, 10), new Canvas(target));
		assertEquals(Color.RED, target.getPixel(6, 6));
		assertEquals(Color.RED, target.getPixel(14, 14));
		assertEquals(0, target.getPixel(16, 16));
		assertEquals(0, target.getPixel(4, 4));
	}

	@Test
	public void textSizeWrapsToTheWidthAndStopsAtTheHeight() {
		TextPaint paint = new TextPaint();
		paint.setTextSize(20);
		String text = "one two three four five six seven eight nine ten";
		Size one = StringUtils.stringSizeWithPaint("one", paint, new Size(1000, 1024));
		Size wrapped = StringUtils.stringSizeWithPaint(text, paint, new Size(100, 1024));
		assertTrue(wrapped.width <= 100);
		assertTrue(wrapped.height > 2 * one.height);
		assertEquals(one.height, StringUtils.stringSizeWithPaint(text, paint, new Size(100, one.height)).height, 0);
		assertNotEquals(0, one.width, 0);
	}
}
