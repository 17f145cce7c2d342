/*
 * Runs a text search over every page on a worker thread, working on page text stripped of HTML,
 * then sets isReady on the main thread through the ObservationManager so that observers are
 * called. The full list is stored once in allResults; results() applies the per-page cap on every
 * call and waits for the worker if it is called early. The cursor current steps through the capped
 * list.
 */
package com.altero.pugpig.util;

import android.text.Html;

import com.altero.pugpig.datasource.DocumentDataSource;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a term, case-insensitively, in the text of every page of a data source, off the main
 * thread. isReady turns true on the main thread when done, and its observers hear it; the
 * results are then stepped through with nextSearchResult / previousSearchResult.
 */
public class Search {
	/**
	 * DOTALL lets a title span lines, and the lazy group stops at the first closing title tag.
	 */
	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The backreference makes each head, script or style block end at its own closing tag; these
	 * blocks are removed before the other tags so their text is never searched.
	 */
	private static final Pattern HIDDEN = Pattern.compile("<(head|script|style)\\b[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	/**
	 * Characters of context kept before and after a match, before the snippet is trimmed to word
	 * boundaries.
	 */
	private static final int SNIPPET_BEFORE = 40;
	private static final int SNIPPET_AFTER = 60;
	
	/** At most this many results of each page are stepped through; 0: no cap. */
	public int maxResultsPerPage;
	private String searchTerm;
	private DocumentDataSource dataSource;
	private Thread worker;
	/**
	 * volatile so other threads see the list the worker wrote; it stays null until the search
	 * ends.
	 */
	private volatile ArrayList<SearchResult> allResults;
	private boolean ready;
	/**
	 * -1 before the first result, so the first nextSearchResult returns index 0.
	 */
	private int current = -1;
	private Integer highlightColor;
	private Integer activeHighlightColor;
	private final Observable.ObservationManager observers = new Observable.ObservationManager(this);
	
	public Search() {
	}
	
	/**
	 * Call once: this starts the worker at once and returns this. When called on the main thread,
	 * an isReady observer added right after the call still hears the change, since that change is
	 * posted to run later.
	 */
	public Object initWithSearchTerm(String term, DocumentDataSource ds) {
		searchTerm = term;
		dataSource = ds;
		worker = new Thread(new Runnable() {
			public void run() {
				allResults = searchPages();
				Dispatch.mainQueue().post(new Runnable() {
					public void run() {
						// ready is set between the will and did calls, so observers that read
						// isReady in their callback see true.
						observers.willChangeValueForKey("isReady");
						ready = true;
						observers.didChangeValueForKey("isReady");
					}
				});
			}
		}, "Search");
		worker.start();
		return this;
	}
	
	private ArrayList<SearchResult> searchPages() {
		ArrayList<SearchResult> found = new ArrayList<SearchResult>();
		// An empty term or a missing data source gives no results, but the search is still marked
		// ready.
		if( searchTerm == null || searchTerm.length() == 0 || dataSource == null )
			return found;
		int pages = dataSource.numberOfPages();
		for( int page = 0; page < pages; page++ ) {
			String html = dataSource.htmlForPageNumber(page);
			if( html != null )
				searchPage(page, html, found);
		}
		return found;
	}
	
	private void searchPage(int page, String html, ArrayList<SearchResult> found) {
		String title = null;
		Matcher m = TITLE.matcher(html);
		if( m.find() )
			title = plainText(m.group(1));
		// Tags are replaced by spaces so words in adjacent elements do not run together; plainText
		// then decodes entities and collapses whitespace.
		String text = plainText(TAG.matcher(HIDDEN.matcher(html).replaceAll(" ")).replaceAll(" "));
		
		ArrayList<Integer> matches = new ArrayList<Integer>();
		int len = searchTerm.length();
		// After a hit, the index jumps past it, so matches never overlap: "aa" in "aaaa" matches
		// at 0 and 2.
		for( int i = 0; i + len <= text.length(); i++ ) {
			if( text.regionMatches(true, i, searchTerm, 0, len) ) {
				matches.add(i);
				i += len - 1;
			}
		}
		for( int pos : matches ) {
			// The snippet starts and ends on word boundaries around the match.
			int start = Math.max(0, pos - SNIPPET_BEFORE);
			if( start > 0 ) {
				int space = text.indexOf(' ', start);
				// With a match at 100, the window starts at 60; if the first space after that is
				// at 63, the snippet starts at 64; with no space before the match it stays at 60.
				start = (space >= 0 && space < pos) ? space + 1 : start;
			}
			int end = Math.min(text.length(), pos + len + SNIPPET_AFTER);
			if( end < text.length() ) {
				int space = text.lastIndexOf(' ', end);
				// The snippet ends at the last space at or before end, but only when that space
				// lies past the match.
				end = (space > pos + len) ? space : end;
			}
			SearchResult result = (SearchResult)new SearchResult().initWithSearch(this);
			result.pageNumber = page;
			// An empty title is stored as null.
			result.title = (title == null || title.length() == 0) ? null : title;
			result.snippet = text.substring(start, end);
			// Flat pairs of (offset in snippet, length) for every match wholly inside this
			// snippet, this one included: a snippet starting at 60 with 4-letter matches at 100
			// and 130 gives [40, 4, 70, 4].
			result.snippetMatchRanges = new ArrayList<Integer>();
			for( int other : matches ) {
				if( other >= start && other + len <= end ) {
					result.snippetMatchRanges.add(other - start);
					result.snippetMatchRanges.add(len);
				}
			}
			found.add(result);
		}
	}
	
	private static String plainText(String html) {
		// Non-breaking spaces are collapsed along with other whitespace.
		return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("[\\s\u00a0]+", " ").trim();
	}
	
	/**
	 * The results with maxResultsPerPage applied; waits for the search to finish if it has not.
	 */
	private ArrayList<SearchResult> results() {
		if( allResults == null ) {
			try {
				// Blocks the caller until the worker finishes.
				worker.join();
			} catch( InterruptedException e ) {
				// The interrupt flag is restored and an empty list is returned; allResults stays
				// null, so a later call waits again.
				Thread.currentThread().interrupt();
				return new ArrayList<SearchResult>();
			}
		}
		if( maxResultsPerPage <= 0 )
			return allResults;
		ArrayList<SearchResult> capped = new ArrayList<SearchResult>();
		int page = -1, count = 0;
		for( SearchResult r : allResults ) {
			// Counts consecutive results of the same page, which works because allResults is built
			// page by page: with a cap of 2 and pages [3, 3, 3, 5], it keeps the first two results
			// of page 3 and the one of page 5.
			count = (r.pageNumber == page) ? count + 1 : 1;
			page = r.pageNumber;
			if( count <= maxResultsPerPage )
				capped.add(r);
		}
		return capped;
	}
	
	/** The next result, or null past the last one. */
	public SearchResult nextSearchResult() {
		ArrayList<SearchResult> results = results();
		// At the end, current does not move, so previousSearchResult then returns the one before
		// the last result returned.
		if( current + 1 >= results.size() )
			return null;
		return results.get(++current);
	}
	
	/** The previous result, or null before the first one. */
	public SearchResult previousSearchResult() {
		ArrayList<SearchResult> results = results();
		// If a smaller cap has shortened the list, current can be past its end, and the bound
		// check then returns null.
		if( current - 1 < 0 || current - 1 >= results.size() )
			return null;
		return results.get(--current);
	}
	
	public void clearHighlights() {
		highlightColor = null;
		activeHighlightColor = null;
	}
	
	public void addObserver(Object observer, String keyPath, int options, Object context) {
		observers.addObserver(observer, keyPath, options, context);
	}
	
	public void removeObserver(Object observer, String keyPath) {
		observers.removeObserver(observer, keyPath);
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public void setHighlightColor(int c) {
		highlightColor = c;
	}
	
	public void setActiveHighlightColor(int c) {
		activeHighlightColor = c;
	}
	
	public String searchTerm() {
		return searchTerm;
	}
	
	public String status() {
		// Before ready, results() is not called, so status does not wait for the worker.
		if( !ready )
			return StringUtils.getLocalizedString("search_searching", "Searching…");
		int count = results().size();
		if( count == 0 )
			return StringUtils.getLocalizedString("search_no_results", "No results");
		// The localised text must contain %d; it is formatted in the default locale.
		return String.format(StringUtils.getLocalizedString("search_results", "%d results"), count);
	}
}
