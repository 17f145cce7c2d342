package com.altero.pugpig.datasource;

/**
 * A data source that also names its pages.
 */
public interface DocumentExtendedDataSource extends DocumentDataSource {
	/** The page's title, or null. */
	public String titleForPageNumber(int page);
}
