/*
 * A FrameLayout that carries a public interceptTouches flag, true by default, for its users to set
 * and read. It adds no layout or touch handling of its own.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container around a page's web view, two levels up from it. A zoomed web view clears
 * interceptTouches, leaving every touch to itself.
 */
public class ScrollView2D extends FrameLayout
{
	public boolean interceptTouches = true;

	public ScrollView2D(Context c)
	{
		super(c);
	}
}
