/*
 * Holds one search hit as package-private fields that other code in this package fills directly,
 * with read accessors.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;

/**
 * One match of a Search: its page, the text around it and where the term occurs in that text.
 */
public class SearchResult {
	Search search;
	boolean emptyResult;
	int pageNumber;
	String snippet;
	ArrayList<Integer> snippetMatchRanges;
	String title;
	
	public SearchResult() {
	}
	
	/**
	 * Returns Object rather than SearchResult, so a caller chaining it after the constructor must
	 * cast.
	 */
	public Object initWithSearch(Search s) {
		search = s;
		return this;
	}
	
	public void setEmptyResult(boolean b) {
		emptyResult = b;
	}
	
	public String snippet() {
		return snippet;
	}
	
	/** (start, length) pairs of the matches inside the snippet. */
	public ArrayList<Integer> snippetMatchRanges() {
		return snippetMatchRanges;
	}
	
	/** The page's title, or null. */
	public String title() {
		return title;
	}
	
	public int pageNumber() {
		return pageNumber;
	}
}
