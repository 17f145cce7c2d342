/*
 * Exercises SearchControl inside an activity over a three-page downloaded edition. setUp registers
 * resultChanged for event 2, so every published result is appended to the published list, and the
 * search helper blocks until the current search is ready through SearchTest.awaitReady. The tests
 * cover the busy view and result rows, stepping with next and previous with and without the result
 * list, the no-results row, clearing the term and the typing debounce.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.altero.pugpig.net.DocumentDataSourceTest;
import com.altero.pugpig.util.SearchResult;
import com.altero.pugpig.util.SearchTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchControlTest {
	SearchControl control;
	final ArrayList<SearchResult> published = new ArrayList<SearchResult>();

	/**
	 * The sender is asserted to be the control, so events from any other source fail the test.
	 */
	void resultChanged(Object sender) {
		assertSame(control, sender);
		published.add(control.currentResult());
	}

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		control = new SearchControl(activity);
		// The fixed 480 x 800 size gives the result list room to lay out its rows.
		activity.setContentView(control, new ViewGroup.LayoutParams(480, 800));
		// A downloaded edition of the three pages, as the app hands it on
		String[] pages = SearchTest.Edition.PAGES;
		control.setDataSource(DocumentDataSourceTest.downloaded("e8", new String[] { "cover.html", pages[0] },
				new String[] { "news.html", pages[1] }, new String[] { "sport.html", pages[2] }));
		control.addActionForControlEvents(this, "resultChanged", 2);
		// Idling lets the control finish any setup work it posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	int rows() {
		return control.resultView().getAdapter().getCount();
	}

	ViewGroup cell(int row) {
		// Passing no convertView builds a fresh cell for each call.
		return (ViewGroup)control.resultView().getAdapter().getView(row, null, control.resultView());
	}

	void search(String term) throws InterruptedException {
		control.searchText(term);
		SearchTest.awaitReady(control.currentSearch());
	}

	@Test
	public void searchShowsBusyViewThenBoldMatchesWithPageTitles() throws Exception {
		control.searchText("Harbour");
		// searchText publishes one result at once, with a null snippet, before any match is known.
		assertEquals(1, published.size());
		assertNull(published.get(0).snippet());
		assertEquals(View.VISIBLE, control.busyView.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		// Idling draws the busy view so its tint can be checked for readability.
		Drawn.assertReadable(control.busyView.getIndeterminateTintList().getDefaultColor(), control.busyView);

		SearchTest.awaitReady(control.currentSearch());
		assertEquals(View.GONE, control.busyView.getVisibility());
		assertEquals(3, rows());
		// Two matches are on the News page and one is on Sport.
		String[] titles = { "News", "News", "Sport" };
		for( int row = 0; row < 3; row++ ) {
			ViewGroup cell = cell(row);
			assertEquals(2, cell.getChildCount());
			assertEquals(titles[row], ((TextView)cell.getChildAt(0)).getText().toString());
			Spanned snippet = (Spanned)((TextView)cell.getChildAt(1)).getText();
			StyleSpan[] bold = snippet.getSpans(0, snippet.length(), StyleSpan.class);
			assertEquals(1, bold.length);
			assertEquals(Typeface.BOLD, bold[0].getStyle());
			// The match is lowercased because its case in the page may differ from the term.
			assertEquals("harbour", snippet.subSequence(snippet.getSpanStart(bold[0]), snippet.getSpanEnd(bold[0])).toString().toLowerCase());
		}
		// The search becoming ready publishes nothing more.
		assertEquals(1, published.size());
		shadowOf(Looper.getMainLooper()).idle();
		// Idling lays out the list so that getChildAt returns a drawn row.
		Drawn.assertReadable((TextView)((ViewGroup)control.resultView().getChildAt(0)).getChildAt(0));
	}

	@Test
	public void nextAndPreviousMoveTheSelectionClampAndUpdateTheButtons() throws Exception {
		search("harbour");
		assertFalse(control.prevButton.isEnabled());
		assertTrue(control.nextButton.isEnabled());
		// Four taps select rows 0, 1 and 2, then stay at 2, the last row.
		int[] expected = { 0, 1, 2, 2 };
		for( int row : expected ) {
			control.nextButton.performClick();
			assertSame(control.searchResults().get(row), control.currentResult());
		}
		// One result from the search plus one for each of the four taps, including the one that
		// stayed at the last row, gives 5.
		assertEquals(5, published.size());
		assertTrue(control.prevButton.isEnabled());
		assertFalse(control.nextButton.isEnabled());

		control.prevButton.performClick();
		assertSame(control.searchResults().get(1), control.currentResult());
		assertTrue(control.nextButton.isEnabled());

		control.resultView().performItemClick(cell(0), 0, 0);
		assertSame(control.searchResults().get(0), control.currentResult());
		assertFalse(control.prevButton.isEnabled());
		// The previous tap and the row tap bring the count to 7.
		assertEquals(7, published.size());
	}

	@Test
	public void withoutResultListNextAndPreviousStepThroughMatches() throws Exception {
		control.setShowResultList(false);
		// Without the list, searchText publishes both the initial result and the first match, on
		// page 1, straight away.
		control.searchText("harbour");
		assertEquals(2, published.size());
		assertEquals(1, published.get(1).pageNumber());
		control.nextButton.performClick();
		control.nextButton.performClick();
		assertEquals(2, control.currentResult().pageNumber());
		control.nextButton.performClick();
		// Three taps added only two results, 4 in all.
		assertEquals(4, published.size());
		control.prevButton.performClick();
		assertSame(published.get(2), control.currentResult());
		assertEquals(5, published.size());
		assertTrue(control.prevButton.isEnabled() && control.nextButton.isEnabled());
		// Without the list no result array is kept.
		assertNull(control.searchResults());
		// With no search there is nothing to step through
		control.setSearchTerm("");
		assertFalse(control.prevButton.isEnabled() || control.nextButton.isEnabled());
	}

	@Test
	public void noResultsShowsStatusRowAndEmptyTermClears() throws Exception {
		search("zebra");
		assertEquals(1, rows());
		assertEquals("No results", ((TextView)cell(0).getChildAt(0)).getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		Drawn.assertReadable((TextView)((ViewGroup)control.resultView().getChildAt(0)).getChildAt(0));
		control.setSearchTerm("");
		assertEquals(0, rows());
		assertNull(control.currentSearch());
		// Clearing the term before a search is ready stops waiting for it
		control.searchText("harbour");
		// The control is waiting because the search is not yet ready.
		assertTrue(control.isWaitingForCurrentSearch);
		control.setSearchTerm("");
		assertFalse(control.isWaitingForCurrentSearch);

		// The search key starts a search; typing is debounced by a second before it takes effect.
		control.searchBar().setText("harbour");
		// The search key starts the search at once, without the debounce.
		control.searchBar().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		SearchTest.awaitReady(control.currentSearch());
		assertEquals(3, rows());
		control.searchBar().setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		// 900 ms after clearing the text the old rows are still shown, and by 1100 ms the clear
		// has taken effect.
		assertEquals(3, rows());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0, rows());
		assertNull(control.currentSearch());
	}
}
