package com.altero.pugpig.datasource;

/**
 * The pages of a document, numbered from 0.
 */
public interface DocumentDataSource {
	public int numberOfPages();
	/** The page's HTML, or null when it can't be read. */
	public String htmlForPageNumber(int pageNumber);
}
