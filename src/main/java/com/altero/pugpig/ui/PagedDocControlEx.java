/*
 * Holds a data source and loads its pages by number into the inherited web view. Setting a data
 * source shows page 0.
 */
package com.altero.pugpig.ui;

import android.content.Context;

import com.altero.pugpig.datasource.DocumentDataSource;

/**
 * A PagedDocControl that knows the data source of its pages and shows them.
 */
public class PagedDocControlEx extends PagedDocControl
{
	private DocumentDataSource dataSource;

	public PagedDocControlEx(Context context)
	{
		super(context);
	}

	public DocumentDataSource dataSource()
	{
		return dataSource;
	}

	public void setDataSource(DocumentDataSource dataSource)
	{
		this.dataSource = dataSource;
		// Page 0 loads at once, so the data source must not be null here; showPageNumber
		// dereferences it.
		showPageNumber(0);
	}

	/** Loads the page's HTML with its own URL as base, so its CSS and images come from the cache. */
	public void showPageNumber(int pageNumber)
	{
		// The HTML and its URL both come from the data source for the same page number.
		webView().loadHTMLString(dataSource.htmlForPageNumber(pageNumber), dataSource.urlForPageNumber(pageNumber));
	}
}
