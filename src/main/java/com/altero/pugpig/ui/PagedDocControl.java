/*
 * Puts a WebView that fills this frame inside it and registers itself as its delegate. Load
 * results and every navigation request therefore come back to this class. Every request is refused
 * here and then acted on by hand: deep links go to the app delegate, pages the cache serves are
 * loaded from the cached bytes as an HTML string, and all other links open outside the app.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPBrowserHelper;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Shows a page of an edition in a WebView that fills it.
 */
public class PagedDocControl extends FrameLayout implements WebViewDelegate
{
	private WebView webView;

	public PagedDocControl(Context context)
	{
		super(context);
		webView = new WebView(context);
		webView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(webView);
		// The delegate is set in the constructor, before any load can start, so no event is
		// missed.
		webView.setDelegate(this);
	}

	public WebView webView()
	{
		return webView;
	}

	/** Runs script in the page and returns its result as a string ("" for null or undefined). */
	public String stringByEvaluatingScript(String script)
	{
		return webView.stringByEvaluatingJavaScriptFromString(script);
	}

	/*
	 * WebViewDelegate
	 */

	/** The page has settled: its web view comes to the front once it has rendered. */
	@Override
	public void webViewDidFinishLoad(WebView w)
	{
		// Once the page has loaded, the web view is raised above any siblings in this frame.
		w.bringToFront();
	}

	@Override
	public void webViewDidFailLoadWithError(WebView w, Exception e)
	{
		// A failed load is only logged; the web view keeps whatever it last showed.
		Helper.Log("PagedDocControl: page load failed: %s", e.getMessage());
	}

	/**
	 * A pugpig:// link goes to the app's deep-link handling, a link the cache serves (a page of the
	 * edition) is shown here, and any other link opens in the browser.
	 */
	@Override
	public boolean webViewShouldStartLoadWithRequest(WebView w, URLRequest r, int navigationType)
	{
		URL url = r.URL();
		// The scheme check is exact and case-sensitive.
		if ("pugpig".equals(url.getProtocol())) {
			// A deep link the app delegate does not handle is logged and goes no further.
			if (!((AppDelegate)Application.delegate()).handleDeepLink(Uri.parse(url.toString())))
				Helper.Log("PagedDocControl: deep link not handled: %s", url);
		} else if (PugpigURLCacheProtocol.canInitWithURL(url)) {
			// The cached bytes are decoded as UTF-8, and the request URL is passed along with them
			// so relative links in the page resolve against it.
			w.loadHTMLString(new String(FileURLCache.sharedCache().dataForURL(url), StandardCharsets.UTF_8), url);
		} else {
			PPBrowserHelper.openURL(url);
		}
		// Every request is refused, because each case above has already been acted on.
		return false;
	}
}
