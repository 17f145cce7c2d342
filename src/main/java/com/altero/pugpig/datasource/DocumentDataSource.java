/*
 * Read-only access to pages by index. Only numberOfPages must be implemented; the defaults answer
 * null for every page, so callers must handle null.
 */
package com.altero.pugpig.datasource;

import java.net.URL;

/**
 * The pages of a document, numbered from 0.
 */
public interface DocumentDataSource {
	/**
	 * Valid page numbers run from 0 to numberOfPages() - 1.
	 */
	public int numberOfPages();
	/** The page's HTML, or null when it can't be read (a source without page text: always). */
	public default String htmlForPageNumber(int pageNumber) {
		return null;
	}
	/** The page's own URL, the base its links and resources resolve against, or null. */
	public default URL urlForPageNumber(int pageNumber) {
		return null;
	}
}
