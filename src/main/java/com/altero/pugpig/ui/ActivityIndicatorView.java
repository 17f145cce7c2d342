package com.altero.pugpig.ui;


public class ActivityIndicatorView extends android.widget.ProgressBar {
	public ActivityIndicatorView(android.content.Context c) {
		super(c);
	}
	public void setStyleForColor(int color) {
	}
}
