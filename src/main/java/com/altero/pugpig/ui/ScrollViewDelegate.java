package com.altero.pugpig.ui;


public interface ScrollViewDelegate {
	public void scrollViewDidScroll(ScrollView s);
	public void scrollViewWillBeginDragging(ScrollView s);
	public void scrollViewDidEndDragging(ScrollView s, boolean decelerate);
	public void scrollViewWillBeginDecelerating(ScrollView s);
	public void scrollViewDidEndDecelerating(ScrollView s);
}
