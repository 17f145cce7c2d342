/*
 * Static helpers for placing views at absolute frames. setViewFrame writes the frame into the
 * view's layout params, then measures the view and lays it out there straight away. addSubview
 * combines adding a child with setViewFrame. The other helpers read the system display density and
 * a view's plain background colour.
 */
package com.altero.pugpig.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * Frame-based placement of views, as in a UIKit view hierarchy.
 */
@SuppressWarnings("deprecation")
public class ViewUtils {
	/**
	 * Places the view at the frame within its parent: the layout params carry the frame (so the
	 * parent's own layout keeps it), and the view is measured and laid out there at once. Inside
	 * the parent's onLayout no new layout is requested.
	 */
	public static void setViewFrame(View v, Rect r) {
		// The frame is rounded to whole pixels, and negative sizes become 0. For example, an x of
		// 10.4, a y of 20.6 and a width of 99.5 give 10, 21 and 100.
		int x = Math.round(r.origin.x), y = Math.round(r.origin.y);
		int w = Math.max(0, Math.round(r.size.width)), h = Math.max(0, Math.round(r.size.height));
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp == null)
			lp = (v.getParent() instanceof AbsoluteLayout) ? new AbsoluteLayout.LayoutParams(w, h, x, y) : new ViewGroup.MarginLayoutParams(w, h);
		lp.width = w;
		lp.height = h;
		// Params of any other type get only the width and height; the position then comes only
		// from the layout call below.
		if (lp instanceof AbsoluteLayout.LayoutParams) {
			((AbsoluteLayout.LayoutParams)lp).x = x;
			((AbsoluteLayout.LayoutParams)lp).y = y;
		} else if (lp instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams)lp).leftMargin = x;
			((ViewGroup.MarginLayoutParams)lp).topMargin = y;
		}
		boolean inLayout = v.isInLayout() || (v.getParent() instanceof View && ((View)v.getParent()).isInLayout());
		// New params go through setLayoutParams, which asks for a layout itself. Params changed in
		// place need an explicit request, and none is made during a layout pass.
		if (v.getLayoutParams() != lp)
			v.setLayoutParams(lp);
		else if (!inLayout)
			v.requestLayout();
		// The view is measured at exactly the frame size so that its own children are placed for
		// that size now, not at the next layout pass.
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		// The coordinates are relative to the parent.
		v.layout(x, y, x + w, y + h);
	}

	public static void addSubview(ViewGroup parent, View child, Rect frame) {
		addSubview(parent, child, frame, -1);
	}

	/** Adds the child at that index (-1 or past the end: last) and places it at the frame. */
	public static void addSubview(ViewGroup parent, View child, Rect frame, int index) {
		// For example, with 5 children, an index of 9 becomes 5; an index of -1 stays -1, which
		// addView takes as the end.
		parent.addView(child, Math.min(index, parent.getChildCount()));
		setViewFrame(child, frame);
	}

	public static float screenDensity() {
		// This is the system display's density, read without any app context.
		return Resources.getSystem().getDisplayMetrics().density;
	}

	/** The colour of a plain colour background, else transparent. */
	public static int getBackgroundColor(View v) {
		Drawable d = v.getBackground();
		// For example, a gradient or bitmap background gives transparent.
		return (d instanceof ColorDrawable) ? ((ColorDrawable)d).getColor() : Color.TRANSPARENT;
	}
}
