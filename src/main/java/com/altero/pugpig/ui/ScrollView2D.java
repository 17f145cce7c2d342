package com.altero.pugpig.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A container that scrolls its content (its first child, e.g. the frame holding a page's web
 * view) both ways by dragging, within the content's size. A zoomed web view inside it clears
 * interceptTouches, and then every touch is left to that web view.
 */
public class ScrollView2D extends FrameLayout
{
	/** While false the view leaves every touch to its children and does not scroll by them. */
	public boolean interceptTouches = true;

	private int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public ScrollView2D(Context c)
	{
		super(c);
		touchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return interceptTouches && track(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!interceptTouches) return false;
		track(event);
		return true;
	}

	// A move beyond the touch slop starts a drag, and each move of a drag scrolls by its distance
	private boolean track(MotionEvent event)
	{
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = x;
				downY = lastY = y;
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) dragging = true;
				if (dragging) {
					View content = getChildCount() > 0 ? getChildAt(0) : null;
					int maxX = content == null ? 0 : Math.max(0, content.getWidth() - getWidth());
					int maxY = content == null ? 0 : Math.max(0, content.getHeight() - getHeight());
					scrollTo(Math.max(0, Math.min(maxX, getScrollX() + Math.round(lastX - x))),
						Math.max(0, Math.min(maxY, getScrollY() + Math.round(lastY - y))));
				}
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}
}
