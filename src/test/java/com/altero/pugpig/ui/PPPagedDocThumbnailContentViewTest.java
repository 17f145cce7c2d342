/*
 * Checks how the thumbnail strip places and draws its pages. Every test builds a strip with the
 * strip helper, which fixes page size, separation, borders and the current page, gives page 0 a
 * red image and lays the strip out at 100 x 60 inside a FrameLayout. The test then renders that
 * parent into a bitmap and samples pixels at positions worked out from the slot sizes. Native
 * graphics mode is needed so that real pixels are drawn and can be read back.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PPPagedDocThumbnailContentViewTest
{
	/** A strip of pages, 100 x 60: slots 32 wide (20 of page, 5 of separation and 1 of border each side), page 1 current, page 0 red. */
	private static PPPagedDocThumbnailControl strip(int pages, boolean showReflection)
	{
		PPPagedDocThumbnailControl strip = new PPPagedDocThumbnailControl(RuntimeEnvironment.getApplication());
		strip.setDataSource(() -> pages);
		strip.setPageSize(new Size(20, 40));
		// The insets are negative, and they give the outward separation and border of the doc
		// comment: 20 + 2 × 5 + 2 × 1 = 32 per slot.
		strip.setPageSeparation(new EdgeInsets(0, -5, 0, -5));
		strip.setPageBorders(new EdgeInsets(-1, -1, -1, -1));
		strip.setThumbNumber(1);
		strip.setShowReflection(showReflection);
		// The 40 x 72 image halves exactly to the 20 x 36 area the first test samples, which is
		// the page height of 40 less its bottom tenth of 4.
		Bitmap page = Bitmap.createBitmap(40, 72, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.RED);
		strip.setThumbImageForThumbNumber(page, 0);

		// The strip is given a parent so that draw can render it through that parent, which
		// applies the strip's scroll.
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		parent.addView(strip);
		layout(parent);
		return strip;
	}

	private static void layout(View view)
	{
		// forceLayout makes measure and layout run again even though the size is unchanged, and
		// the drag test relies on this to check that the scroll survives a fresh layout.
		view.forceLayout();
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 60);
	}

	/** Draws the strip as its parent does, at its scroll offset. */
	private static Bitmap draw(PPPagedDocThumbnailControl strip)
	{
		Bitmap bitmap = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
		((View)strip.getParent()).draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void stripDrawsTheOtherPagesInTheirSlots()
	{
		// Slot 0 spans x 0..31, so page 0 starts at 5 + 1 = 6, and the 40 high page is centred in
		// 60, starting at y 10.
		Bitmap bitmap = draw(strip(3, false));
		// Page 0: its image (scaled to 20 x 36) at x 6..25, y 10..45, in a black border
		assertEquals(Color.RED, bitmap.getPixel(16, 28));
		// The image's last pixel is at (25, 45), 20 wide from 6 and 36 high from 10.
		assertEquals(Color.RED, bitmap.getPixel(25, 45));
		// The black one-pixel border lies just outside the image on each side sampled.
		assertEquals(Color.BLACK, bitmap.getPixel(5, 28));
		assertEquals(Color.BLACK, bitmap.getPixel(16, 9));
		assertEquals(Color.BLACK, bitmap.getPixel(26, 46));
		// Page 1 is current: left out
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(48, 28));
		// Page 2 has no image: white in its slot, nothing below it
		assertEquals(Color.WHITE, bitmap.getPixel(80, 28));
		// Page 2's slot is x 64..95, so its page starts at 70, and the white fill covers even the
		// border pixel at (69, 46).
		assertEquals(Color.WHITE, bitmap.getPixel(69, 46));
		// Without reflection nothing is drawn below y 49, the bottom of a page that starts at 10
		// and is 40 high.
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(80, 50));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(16, 51));
	}

	@Test
	public void dragScrollsTheStripOverItsSlotsAndDrawsTheThumbsInView()
	{
		PPPagedDocThumbnailControl strip = strip(12, false);
		// The blue image is already 20 x 36, so it fills page 11's image area unscaled.
		Bitmap page = Bitmap.createBitmap(20, 36, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.BLUE);
		strip.setThumbImageForThumbNumber(page, 11);
		long downTime = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++) {
			// All events share one down time, and x steps 90, -60, -210, -360, a drag of 450 to
			// the left that goes past the scroll limit.
			MotionEvent event = MotionEvent.obtain(downTime, downTime, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 90 - i * 150, 30, 0);
			strip.dispatchTouchEvent(event);
		}
		// 12 slots of 32 in 100: the drag stops at 284, which shows page 11 at x 74..93
		assertEquals(284, strip.getScrollX());
		// and stays there when the strip is laid out again
		layout(strip);
		// Page 11's slot is x 352..383 with its page at 358..377, which is 74..93 after scrolling
		// by 284; x 50 maps to 334, inside page 10, which has no image.
		Bitmap bitmap = draw(strip);
		assertEquals(Color.BLUE, bitmap.getPixel(84, 28));
		assertEquals(Color.WHITE, bitmap.getPixel(50, 28));
	}

	@Test
	public void reflectionFadesBelowPagesWithImages()
	{
		// The reflection fills the bottom tenth of the page slot, y 46..49, right below the image
		Bitmap bitmap = draw(strip(3, true));
		// The image ends at y 45, so y 47 lies inside the reflection.
		int top = bitmap.getPixel(16, 47);
		// OR-ing in full alpha compares only the colour: the reflection is red but translucent.
		assertEquals(Color.RED, top | 0xFF000000);
		assertTrue(Color.alpha(top) > 0 && Color.alpha(top) <= 0x40);
		// The reflection's alpha falls off toward the bottom of the slot.
		assertTrue(Color.alpha(bitmap.getPixel(16, 49)) < Color.alpha(top));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(16, 51));
		// Page 2 has no image, so it gets no reflection.
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(80, 47));
	}
}
