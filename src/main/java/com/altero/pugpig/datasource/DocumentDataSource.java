package com.altero.pugpig.datasource;

/**
 * The pages of a document, numbered from 0.
 */
public interface DocumentDataSource {
	public int numberOfPages();
	/** The page's HTML, or null when it can't be read (a source without page text: always). */
	public default String htmlForPageNumber(int pageNumber) {
		return null;
	}
}
