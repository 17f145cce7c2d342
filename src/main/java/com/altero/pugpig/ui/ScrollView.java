package com.altero.pugpig.ui;


public class ScrollView extends android.widget.FrameLayout {
	public boolean interceptTouches;
	public ScrollView(android.content.Context c) {
		super(c);
	}
	public void setContentOffset(Point p, boolean animated) {
	}
	public Point contentOffset() {
		return null;
	}
	public void setContentSize(Size s) {
	}
	public void setPagingEnabled(boolean b) {
	}
	public void setDelegate(ScrollViewDelegate d) {
	}
}
