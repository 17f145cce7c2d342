/*
 * Callbacks arrive in this order: will begin dragging, did scroll on each move, did end dragging,
 * then will begin and did end decelerating if a settle follows.
 */
package com.altero.pugpig.ui;

/**
 * Hears a ScrollView scroll, and its drags and decelerations begin and end.
 */
public interface ScrollViewDelegate
{
	void scrollViewDidScroll(ScrollView scrollView);
	void scrollViewWillBeginDragging(ScrollView scrollView);
	void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate);
	void scrollViewWillBeginDecelerating(ScrollView scrollView);
	void scrollViewDidEndDecelerating(ScrollView scrollView);
}
