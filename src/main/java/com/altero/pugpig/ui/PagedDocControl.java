package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Shows a page of an edition in a WebView that fills it.
 */
public class PagedDocControl extends FrameLayout
{
	private WebView webView;

	public PagedDocControl(Context context)
	{
		super(context);
		webView = new WebView(context);
		webView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(webView);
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
}
