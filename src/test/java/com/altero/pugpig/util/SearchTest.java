/*
 * Robolectric tests of Search over a small in-memory edition. A search is created with a term and
 * a data source, and it runs until isReady turns true. It then notifies observers of isReady and
 * hands out results one at a time through nextSearchResult and previousSearchResult. awaitReady
 * polls while running the main looper, so anything the search posts to the main thread can run.
 * The tests check which pages match, the status text, snippets with their match ranges, and the
 * per-page cap.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/** An edition of three HTML pages: "harbour" twice on News, once on Sport, only in markup on Cover. */
	public static class Edition implements DocumentExtendedDataSource {
		/**
		 * The capital Harbour on News checks that matching ignores case, and the &amp; on Sport
		 * checks that snippets show decoded text.
		 */
		public static final String[] PAGES = {
			"<html><head><title>Cover</title><style>.harbour{}</style></head><body><h1>Spring issue</h1><script>var harbour;</script></body></html>",
			"<html><head><title>News</title></head><body><p>The <b>Harbour</b> wall was rebuilt this spring after the storms of last winter damaged the old stone.</p><p>Boats return to the harbour on Friday.</p></body></html>",
			"<html><head><title>Sport</title></head><body><p>Rowing club wins the harbour race &amp; cup.</p></body></html>",
		};
		public int numberOfPages() {
			return PAGES.length;
		}
		public String htmlForPageNumber(int page) {
			return PAGES[page];
		}
		public String titleForPageNumber(int page) {
			// Titles come from this separate table, not from the pages' title tags.
			return new String[] { "Cover", "News", "Sport" }[page];
		}
	}

	public static void awaitReady(Search search) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds in all. Each round sleeps so the
		// background search can progress and idles the main looper so anything it posted there
		// runs; the assertion after the loop fails the test on timeout.
		for( int i = 0; i < 500 && !search.isReady(); i++ ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(search.isReady());
	}

	/**
	 * Static and shared across tests, so the test that reads it clears it first.
	 */
	public static final ArrayList<Object[]> heard = new ArrayList<Object[]>();

	static class Observer {
		/**
		 * Expected to be called by Search when a watched key changes; it records the key path and
		 * the object that changed.
		 */
		void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
			heard.add(new Object[] { keyPath, object });
		}
	}

	@Test
	public void findsTermInPageTextStepsThroughResultsAndTellsObserversWhenReady() throws Exception {
		heard.clear();
		// The upper-case term still matches harbour in any case.
		Search search = (Search)new Search().initWithSearchTerm("HARBOUR", new Edition());
		// Watches isReady. The test expects exactly one call, with the search itself as the
		// object.
		search.addObserver(new Observer(), "isReady", 0, null);
		assertFalse(search.isReady());
		// The status reads Searching… until the search finishes, and then gives the count of
		// results.
		assertEquals("Searching…", search.status());
		awaitReady(search);
		assertEquals(1, heard.size());
		assertEquals("isReady", heard.get(0)[0]);
		assertSame(search, heard.get(0)[1]);
		assertEquals("3 results", search.status());

		int[] pages = { 1, 1, 2 };
		String[] titles = { "News", "News", "Sport" };
		SearchResult[] results = new SearchResult[3];
		for( int i = 0; i < 3; i++ ) {
			SearchResult r = results[i] = search.nextSearchResult();
			assertEquals(pages[i], r.pageNumber());
			assertEquals(titles[i], r.title());
			// Match ranges are flat start and length pairs into the snippet, so one match gives
			// two entries.
			ArrayList<Integer> ranges = r.snippetMatchRanges();
			assertEquals(2, ranges.size());
			assertEquals("harbour", r.snippet().substring(ranges.get(0), ranges.get(0) + ranges.get(1)).toLowerCase());
		}
		assertTrue(results[0].snippet().startsWith("The Harbour wall"));
		// The snippet holds the whole sentence, with &amp; turned into &.
		assertEquals("Rowing club wins the harbour race & cup.", results[2].snippet());
		// Past the last result, next gives null without moving. previous then returns the second
		// result, not the third; at the start, previous gives null and next moves on to the second
		// again.
		assertNull(search.nextSearchResult());
		assertSame(results[1], search.previousSearchResult());
		assertSame(results[0], search.previousSearchResult());
		assertNull(search.previousSearchResult());
		assertSame(results[1], search.nextSearchResult());
	}

	@Test
	public void capsResultsPerPageAndReportsNoResults() throws Exception {
		Search search = (Search)new Search().initWithSearchTerm("harbour", new Edition());
		// It is set before awaiting, and the counts show it applied: News keeps only one of its
		// two matches.
		search.maxResultsPerPage = 1;
		awaitReady(search);
		assertEquals("2 results", search.status());
		assertEquals(1, search.nextSearchResult().pageNumber());
		assertEquals(2, search.nextSearchResult().pageNumber());
		assertNull(search.nextSearchResult());

		Search none = (Search)new Search().initWithSearchTerm("zebra", new Edition());
		// Before the search is ready there is nothing to step to, so next gives null.
		assertNull(none.nextSearchResult());
		awaitReady(none);
		assertEquals("No results", none.status());
	}

	@Test
	public void snippetHoldsEveryMatchNearby() throws Exception {
		Search search = (Search)new Search().initWithSearchTerm("ab", new DocumentExtendedDataSource() {
			public int numberOfPages() { return 1; }
			// One page with two matches close enough to share a snippet, the first in a different
			// case.
			public String htmlForPageNumber(int page) { return "<p>xAbyab</p>"; }
			public String titleForPageNumber(int page) { return null; }
		});
		awaitReady(search);
		SearchResult first = search.nextSearchResult();
		assertNull(first.title());
		assertEquals("xAbyab", first.snippet());
		// Both matches are marked in each snippet: 1,2 is Ab at index 1, and 4,2 is ab at index 4.
		assertEquals(java.util.Arrays.asList(1, 2, 4, 2), first.snippetMatchRanges());
		// Each match is still its own result, both on page 0, and then the results end.
		assertEquals(0, search.nextSearchResult().pageNumber());
		assertNull(search.nextSearchResult());
	}
}
