/*
 * Tells a listener that a WebView load finished or failed, and asks whether a request may start.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.net.URLRequest;

public interface WebViewDelegate {
	public void webViewDidFinishLoad(WebView w);
	public void webViewDidFailLoadWithError(WebView w, Exception e);
	public boolean webViewShouldStartLoadWithRequest(WebView w, URLRequest r, int navigationType);
}
