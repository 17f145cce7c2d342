package com.altero.pugpig.app;


import com.altero.pugpig.ui.PPPopoverDelegate;

public class StandardViewController extends android.app.Activity implements ViewController, PPPopoverDelegate {
	public Object init() {
		return this;
	}
	public void willRotateToInterfaceOrientation(int o) {
	}
	public void viewWillDisappear() {
	}
	public void viewDidDisappear() {
	}
	public void setLayoutParams(android.widget.FrameLayout.LayoutParams lp) {
	}
	public void destroy() {
	}
	public StandardViewController() {
	}
	public void didRotateFromInterfaceOrientation(int orientation) {
	}
	public void viewDidLoad() {
	}
	public void viewWillAppear() {
	}
	public void viewDidAppear() {
	}
	public void viewDidUnload() {
	}
	public void didReceiveMemoryWarning() {
	}
	public android.view.ViewGroup view() {
		return null;
	}
	public android.content.Context getContext() {
		return null;
	}
	public void dismissViewController() {
	}
}
