package com.altero.pugpig.ui;


public class ScrollView2D extends android.widget.FrameLayout {
	public ScrollView2D(android.content.Context c) {
		super(c);
	}
	public boolean interceptTouches;
}
