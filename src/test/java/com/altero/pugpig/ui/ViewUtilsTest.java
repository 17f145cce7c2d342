package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {
	/** Places its child from onLayout, as SearchControl does. */
	static class Bar extends AbsoluteLayout {
		final View child;

		Bar(Context c) {
			super(c);
			child = new View(c);
			ViewUtils.setViewFrame(child, new Rect(4, 4, getWidth() - 8, 10));
			addView(child);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			ViewUtils.setViewFrame(child, new Rect(4, 4, r - l - 8, b - t - 8));
		}
	}

	@Test
	public void setViewFrameFromParentOnLayoutPlacesChildAndHolds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bar bar = new Bar(activity);
		activity.setContentView(bar, new FrameLayout.LayoutParams(200, 100));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(200, bar.getWidth());
		assertEquals(4, bar.child.getLeft());
		assertEquals(4, bar.child.getTop());
		assertEquals(192, bar.child.getWidth());
		assertEquals(92, bar.child.getHeight());
		bar.requestLayout();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(192, bar.child.getWidth());
		assertEquals(4, bar.child.getLeft());
	}

	@Test
	public void addSubviewPlacesChildAtFrameAndIndexWithinRange() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout cell = new FrameLayout(activity);
		activity.setContentView(cell);
		View first = new View(activity);
		ViewUtils.addSubview(cell, first, new Rect(0, 0, 5, 5));
		View label = new View(activity);
		ViewUtils.addSubview(cell, label, new Rect(16, 8, 50, 20), 2);
		assertSame(label, cell.getChildAt(1));
		cell.requestLayout();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(16, label.getLeft());
		assertEquals(8, label.getTop());
		assertEquals(50, label.getWidth());
		assertEquals(20, label.getHeight());
	}

	@Test
	public void backgroundColorIsThePlainColourElseTransparent() {
		View v = new View(Robolectric.buildActivity(Activity.class).get());
		assertEquals(Color.TRANSPARENT, ViewUtils.getBackgroundColor(v));
		v.setBackgroundColor(0xFF123456);
		assertEquals(0xFF123456, ViewUtils.getBackgroundColor(v));
	}
}
