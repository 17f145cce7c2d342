/*
 * Receives the view a web page asks to show in its own place, and the later request to hide it.
 */
package com.altero.pugpig.ui;

public interface WebViewCustomViewDelegate {
	public void onShowCustomView(android.view.View v, android.webkit.WebChromeClient.CustomViewCallback cb);
	public void onHideCustomView();
}
