package com.altero.pugpig.ui;


public class ViewUtils {
	public static void setViewFrame(android.view.View v, Rect r) {
	}
	public static void addSubview(android.view.ViewGroup parent, android.view.View child, Rect frame) {
	}
	public static void addSubview(android.view.ViewGroup parent, android.view.View child, Rect frame, int x) {
	}
	public static float screenDensity() {
		return 0;
	}
	public static int getBackgroundColor(android.view.View v) {
		return 0;
	}
}
