package com.altero.pugpig.ui;

import android.content.Context;

import com.altero.pugpig.datasource.DocumentDataSource;

/**
 * A PagedDocControl that knows the data source of its pages.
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
	}
}
