package com.altero.pugpig.util;

import java.util.ArrayList;

public class SearchResult {
	public SearchResult() {
	}
	public Object initWithSearch(Search s) {
		return null;
	}
	public void setEmptyResult(boolean b) {
	}
	public String snippet() {
		return null;
	}
	public ArrayList<Integer> snippetMatchRanges() {
		return null;
	}
	public String title() {
		return null;
	}
	public int pageNumber() {
		return 0;
	}
}
