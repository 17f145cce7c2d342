package com.altero.pugpig.util;

import com.altero.pugpig.datasource.DocumentDataSource;

public class Search {
	public int maxResultsPerPage;
	public Search() {
	}
	public Object initWithSearchTerm(String term, DocumentDataSource ds) {
		return null;
	}
	public SearchResult nextSearchResult() {
		return null;
	}
	public SearchResult previousSearchResult() {
		return null;
	}
	public void clearHighlights() {
	}
	public void addObserver(Object observer, String keyPath, int options, Object context) {
	}
	public void removeObserver(Object observer, String keyPath) {
	}
	public boolean isReady() {
		return false;
	}
	public void setHighlightColor(int c) {
	}
	public void setActiveHighlightColor(int c) {
	}
	public String searchTerm() {
		return null;
	}
	public String status() {
		return null;
	}
}
