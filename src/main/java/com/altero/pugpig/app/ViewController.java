package com.altero.pugpig.app;


public interface ViewController {
	public Object init();
	public void willRotateToInterfaceOrientation(int orientation);
	public void didRotateFromInterfaceOrientation(int orientation);
	public void viewDidLoad();
	public void viewWillAppear();
	public void viewDidAppear();
	public void viewWillDisappear();
	public void viewDidDisappear();
	public void viewDidUnload();
	public void didReceiveMemoryWarning();
	public interface IntentCompletionHandler {
		public void run(int resultCode, android.content.Intent data);
	}
}
