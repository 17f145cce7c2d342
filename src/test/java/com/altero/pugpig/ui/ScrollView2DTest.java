package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollView2DTest
{
	private static void drag(ScrollView2D view, float fromX, float fromY, float toX, float toY)
	{
		long down = 0;
		view.dispatchTouchEvent(MotionEvent.obtain(down, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int step = 1; step <= 4; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, step * 10, MotionEvent.ACTION_MOVE,
				fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, 50, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void dragScrollsBothWaysWithinTheContentUnlessZoomed()
	{
		ScrollView2D view = new ScrollView2D(RuntimeEnvironment.getApplication());
		view.addView(new FrameLayout(RuntimeEnvironment.getApplication()), new FrameLayout.LayoutParams(150, 300));
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);

		drag(view, 90, 90, 10, 30);
		assertEquals(50, view.getScrollX()); // clamped to the content's width
		assertEquals(60, view.getScrollY());

		// A zoomed web view inside has the touches
		view.interceptTouches = false;
		drag(view, 10, 10, 60, 60);
		assertEquals(50, view.getScrollX());
		assertEquals(60, view.getScrollY());
	}
}
