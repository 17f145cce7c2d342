/*
 * Builds a search widget from a text field, previous/next buttons, a result table and a busy
 * indicator, all placed by hand in an absolute layout. Pressing the keyboard's search action
 * builds a Search for the trimmed term and the current data source, either through the optional
 * factory or directly, and publishes an empty SearchResult. In list mode it then loads matches
 * into the table, waiting for the search's "isReady" change if needed. Otherwise, next and
 * previous step through the search itself. Every change of currentResult fires control event 2
 * through the EventManager, so listeners read currentResult() when notified.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.SearchResult;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class SearchControl extends AbsoluteLayout implements TableView.DataSource, TableView.Delegate, Control {
	
	/**
	 * Lets a caller supply its own Search for a term and data source; searchBarSearchButtonClicked
	 * uses it in place of a plain Search whenever it is set.
	 */
	public interface SearchFactory {
		Search buildSearch(String term, DocumentDataSource datasource);
	}
	
	protected DocumentDataSource dataSource;
	protected EditText searchBar;
	protected Search currentSearch;
	protected SearchResult currentResult;
	protected ImageButton nextButton;
	protected ImageButton prevButton;
	/**
	 * Null means no list is active, so the table has no rows. An empty list means a search ran but
	 * nothing was loaded, and the table then shows one status row.
	 */
	protected ArrayList searchResults;
	protected TableView resultView;
	protected ActivityIndicatorView busyView;
	/**
	 * Index into searchResults of the highlighted row, or null when none is selected. Each new
	 * search or cleared search resets it to null.
	 */
	private Integer selectedPath = null;
	protected int selectedResultBackgroundColor;
	private boolean showSearchBar;
	/**
	 * The value 44 only lasts until initControl replaces it with the field's line height plus
	 * padding. It also sets the side of each square nav button and the search icon bounds.
	 */
	private int searchBarHeight = 44;
	private final int borderSize = 4;
	/**
	 * Dispatches registered actions. Event code 2 is sent each time currentResult is replaced by a
	 * search, a step or a row selection.
	 */
	private Control.EventManager em = new EventManager(this);
	protected int resultBackgroundColor;
	protected boolean canShowTitles;
	protected boolean showPageTitles;
	protected boolean showNavigationButtons;
	public int maxResultsPerPage;
	protected Integer highlightColor;
	protected Integer activeHighlightColor;
	public SearchFactory searchFactory;
	protected Label titleLabel;
	protected Label resultLabel;
	protected boolean showResultList;
	/**
	 * True only while this control is registered as an "isReady" observer of currentSearch, so
	 * clearCurrentSearch removes the observer just when it was added.
	 */
	protected boolean isWaitingForCurrentSearch;

	public SearchControl(Context context) {
		super(context);
		initControl();
	}
	
	public SearchControl (Context context, AttributeSet attrs) {
		super(context,attrs);
		initControl();
	}
	
	public SearchControl (Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		initControl();
	}
	
	/**
	 * Each cell gets a fresh label styled from the titleLabel or resultLabel template, so the
	 * templates keep their settings and are never placed in a cell themselves.
	 */
	private Label createLabelFromTemplate(Label template) {
		Label lbl = new Label(getContext());
		lbl.setFont(template.getFont());
		lbl.setBackgroundColor(ViewUtils.getBackgroundColor(template));
		lbl.setTextColor(template.getTextColors());
		lbl.setShadowLayer(template.getShadowRadius(),template.getShadowDx(), template.getShadowDy(), template.getShadowColor());
		lbl.setMaxLines(template.getMaxLines());
		lbl.setEllipsize(template.getEllipsize());
		lbl.setRotation(template.getRotation());
		lbl.setGravity(template.getGravity());
		lbl.setEdgeInsets(template.getEdgeInsets());
		return lbl;
	}
	
	/**
	 * Asks for the soft keyboard implicitly. It does nothing when the search bar is hidden, since
	 * there is no field to type into.
	 */
	private void requestKeyboardFocus() {
		if( ! showSearchBar )
			return;
		InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
	}

	private void resignKeyboardFocus() {
		if( ! showSearchBar )
			return;
		InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBar.getWindowToken(),0);
	}
	
	/**
	 * Example: with 3 results and selectedPath 2, prev is enabled and next is disabled, since 2+1
	 * < 3 is false. With no selection the index counts as 0, so prev stays disabled.
	 */
	private void updateNextPrevButtonStates() {
		ArrayList results = searchResults();
		if( results != null ) {
			int selectedIndex = (selectedPath != null) ? selectedPath.intValue() : 0;
			prevButton.setEnabled(searchResults.size() > 0 && selectedIndex > 0);
			nextButton.setEnabled(searchResults.size() > 0 && selectedIndex + 1 < searchResults.size());
		} else {
			// With no result list, the Search itself steps through matches, so both buttons are
			// enabled while there is a search; in list mode, having no results disables both.
			if( ! showResultList ) {
				prevButton.setEnabled(currentSearch != null);
				nextButton.setEnabled(currentSearch != null);
			} else {
				prevButton.setEnabled(false);
				nextButton.setEnabled(false);
			}
		}
	}
	
	public void addActionForControlEvents(Object receiver,String action,int controlEvents) {
		em.addActionForControlEvents(receiver, action, controlEvents);
	}
	
	boolean canShowTitles() {
		return canShowTitles;
	}
	
	/**
	 * Drops all search state. Highlights are cleared and any pending "isReady" observation is
	 * removed first, so a late notification cannot load results into the next search's list.
	 */
	protected void clearCurrentSearch() {
		if( currentSearch != null ) {
			currentSearch.clearHighlights();
			if( isWaitingForCurrentSearch ) {
				currentSearch.removeObserver(this,"isReady");
				isWaitingForCurrentSearch = false;
			}
		}
		setCurrentSearch(null);
		setCurrentResult(null);
		setSearchResults(null);
	}
	
	public SearchResult currentResult() {
		return currentResult;
	}
	
	Search currentSearch() {
		return currentSearch;
	}
	
	public DocumentDataSource dataSource() {
		return dataSource;
	}
	
	public Integer getActiveHighlightColor() {
		return activeHighlightColor;
	}
	
	public Integer getHighlightColor() {
		return highlightColor;
	}
	
	/**
	 * Builds the child views once per constructor. The frames given here use getWidth() and
	 * getHeight(), which are still zero during construction, so onLayout recomputes them.
	 */
	void initControl() {
		showPageTitles = true;
		showSearchBar = true;
		showNavigationButtons = true;
		showResultList = true;
		selectedResultBackgroundColor = Color.GRAY;
	
		this.setTitleLabel(new Label(getContext()));
		this.titleLabel().setEllipsize(TextUtils.TruncateAt.END);
		this.titleLabel().setMaxLines(1);
		this.titleLabel().setTextColor(Color.BLACK);
		this.titleLabel().setFont(new Font(Typeface.DEFAULT_BOLD,14*ViewUtils.screenDensity()));
		this.titleLabel().setBackgroundColor(Color.TRANSPARENT);
		
		setResultLabel(new Label(getContext()));
		this.resultLabel().setTextColor(Color.BLACK);
		this.resultLabel().setFont(new Font(Typeface.DEFAULT,14*ViewUtils.screenDensity()));
		this.resultLabel().setBackgroundColor(Color.TRANSPARENT);
		this.resultLabel().setMaxLines(2);
		this.resultLabel().setEllipsize(TextUtils.TruncateAt.END);

		searchBar = new EditText(getContext());
		searchBar.setTypeface(Typeface.DEFAULT);
		searchBar.setTextSize(14);
		searchBar.setSingleLine();
		searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Only the keyboard's search action starts a search; other editor actions return false and
		// are left to the default handling.
		searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchBarSearchButtonClicked(searchBar());
					return true;
				} 
				return false;
			}
		});
		searchBar.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable v) {
	            // Debounces typing: each edit cancels the pending call and schedules a new one
	            // after a delay of 1.0, so searchBarTextDidChange runs once when typing pauses.
	            Dispatch.cancelPreviousPerformRequestsWithSelector(SearchControl.this,"searchBarTextDidChange",null);
	            Dispatch.performSelectorAfterDelay(SearchControl.this,"searchBarTextDidChange", null, 1.0);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// The field's height has to be known before the icon bounds and the frames below can be
		// set, because all of them use it.
		searchBarHeight = searchBar.getLineHeight() + searchBar.getPaddingTop() + searchBar.getPaddingBottom();
		Drawable iconImg = DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_menu_search);
		iconImg.setBounds(0, 0, searchBarHeight, searchBarHeight);
		searchBar.setCompoundDrawables(iconImg, null, null, null);
		
		addView(searchBar);
		
		nextButton = new ImageButton(getContext());
		nextButton.setImageDrawable(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_next));
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextClick(v);
			}
		});
		addView(nextButton);
		
		prevButton = new ImageButton(getContext());
		prevButton.setImageDrawable(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_previous));
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPrevClick(v);
			}
		});
		addView(prevButton);
		
		// At this point searchResults is null and showResultList is true, so both buttons start
		// disabled.
		updateNextPrevButtonStates();
		
		resultView = new TableView(getContext());
		// As used throughout this class, a Rect holds x, y, width and height.
		ViewUtils.setViewFrame(resultView, new Rect(borderSize,searchBarHeight,getWidth()-2*borderSize,getHeight()-searchBarHeight-borderSize));
		resultView.setDataSource(this);
		resultView.setDelegate(this);
		resultView.setBackgroundColor(Color.WHITE);
		
		busyView = new ActivityIndicatorView(getContext());
		ViewUtils.setViewFrame(busyView, new Rect(borderSize,searchBarHeight,getWidth()-2*borderSize,getHeight()-searchBarHeight-borderSize));
		busyView.setBackgroundColor(resultBackgroundColor);
		busyView.setStyleForColor(resultBackgroundColor);
		
		searchBar.setBackgroundColor(Color.WHITE);
		
		addView(resultView);
		addView(busyView);
		// Stays hidden until a list-mode search with a non-empty term starts loading.
		busyView.setVisibility(View.GONE);
		// Collapses the control to the search bar's height until the layout that owns it sizes it
		// again.
		ViewUtils.setViewFrame(this, new Rect(this.getLeft(),this.getTop(),this.getWidth(),searchBarHeight));
	}
	
	/**
	 * Pulls at most 50 results from currentSearch and stops early when it returns null. It expects
	 * currentSearch to be ready and searchResults to be non-null. Each search calls it once, so
	 * the list never holds more than 50 entries.
	 */
	protected void loadResultList() {
		for( int i = 0; i < 50; i++ ) {
			SearchResult result = currentSearch.nextSearchResult();
			if( result == null )
				break;
			
			searchResults.add(result);			
		}
 		resultView.reloadData();
 		updateNextPrevButtonStates();
		busyView.setVisibility(View.GONE);
	}

	/**
	 * Observer callback that ignores the key path and the change. Once the current search reports
	 * ready, it loads the list and unregisters, so the load happens once per search.
	 */
	public void observeValueForKeyPath(String keyPath,Object object, Dictionary change,Object context) {
		if( currentSearch != null && currentSearch.isReady() ) {
			loadResultList();
  			currentSearch.removeObserver(this, "isReady");
  			isWaitingForCurrentSearch = false;
		}
	}

	/**
	 * Example for a width of 320 with searchBarHeight 44 and borderSize 4: the buttons take
	 * 2*44+2*4 = 96, so the field is 320-8-96 = 216 wide, next sits at x 272 and prev at x 224.
	 * The result and busy views start at y 44+8 = 52.
	 */
	@Override
	protected void onLayout(boolean changed,int l,int t,int r,int b) {
		super.onLayout(changed,l,t,r,b);
		
		// A hidden search bar takes no height, so the result table moves up to the top border.
		int sbHeight = showSearchBar ? searchBarHeight : 0;
		
		if( searchBar != null ) {
			int extraWidth = 0;
			if( showNavigationButtons )
				extraWidth = 2*searchBarHeight+2*borderSize;
			
			ViewUtils.setViewFrame(searchBar,new Rect(borderSize,borderSize,r-l-2*borderSize-extraWidth,sbHeight));
			if( showNavigationButtons ) {
				ViewUtils.setViewFrame(nextButton,new Rect(r-l-borderSize-searchBarHeight,borderSize,searchBarHeight,searchBarHeight));
				ViewUtils.setViewFrame(prevButton,new Rect(r-l-2*borderSize-2*searchBarHeight,borderSize,searchBarHeight,searchBarHeight));
			}
		}
		if( resultView != null ) {
			ViewUtils.setViewFrame(resultView,new Rect(borderSize,sbHeight+2*borderSize,(r-l)-2*borderSize,(b-t)-sbHeight-3*borderSize));
		}
		if( busyView != null ) {
			ViewUtils.setViewFrame(busyView,new Rect(borderSize,sbHeight+2*borderSize,(r-l)-2*borderSize,(b-t)-sbHeight-3*borderSize));
		}
	}
	
	/**
	 * In list mode it selects the next row and stops at the last one, or selects row 0 when
	 * nothing is selected. Otherwise it asks the search for its next match and keeps the current
	 * result when the search returns null. That path needs a non-null currentSearch, which the
	 * button states reflect.
	 */
	void onNextClick(Object sender) {
		if (showResultList) {
			if (searchResults != null && searchResults.size() > 0) {
				// Select the next item
				Integer newSelectedIndex;
				if (selectedPath != null) {
					newSelectedIndex = Math.min(selectedPath + 1, searchResults.size() - 1);
				} else {
					newSelectedIndex = 0;
				}
				this.tableViewDidSelectRowAtIndexPath(resultView, newSelectedIndex);
				resultView().smoothScrollToPosition(newSelectedIndex);
			}
		} else {
			SearchResult result =  currentSearch.nextSearchResult();
			if( result != null ) {
				setCurrentResult(result);
				sendActionsForControlEvents(2);
			}
			resignKeyboardFocus();
			updateNextPrevButtonStates();
		}
	}
	
	/**
	 * Mirrors onNextClick: in list mode the index stops at 0, and otherwise the search steps
	 * backwards.
	 */
	void onPrevClick(Object sender) {
		if (showResultList) {
			if (searchResults != null && searchResults.size() > 0) {
				Integer newSelectedIndex;
				if (selectedPath != null && selectedPath > 0) {
					newSelectedIndex = selectedPath - 1;
				} else {
					newSelectedIndex = 0;
				}
				this.tableViewDidSelectRowAtIndexPath(resultView, newSelectedIndex);
				resultView().smoothScrollToPosition(newSelectedIndex);
			}
		} else {
			SearchResult result = currentSearch.previousSearchResult();
			if( result != null ) {
				setCurrentResult(result);
				sendActionsForControlEvents(2);
			}
			resignKeyboardFocus();
			updateNextPrevButtonStates();
		}
	}
	
	public String placeholder() {
		return searchBar().getHint().toString();
	}

	public void removeActionForControlEvents(Object receiver,String action,int controlEvents) {
		em.removeActionForControlEvents(receiver, action, controlEvents);
	}

	public int resultBackgroundColor() {
		return resultBackgroundColor;
	}
	
	public Label resultLabel() {
		return resultLabel;
	}
	
	TableView resultView() {
		return resultView;
	}
	
	EditText searchBar() {
		return searchBar;
	}

	/**
	 * Runs a new search for the trimmed text. The pending debounced check is cancelled first so it
	 * cannot clear the search that is about to be built.
	 */
	public void searchBarSearchButtonClicked(EditText theSearchBar) {
		resignKeyboardFocus();
        Dispatch.cancelPreviousPerformRequestsWithSelector(this,"searchBarTextDidChange",null);
		String searchTerm = searchBar.getText().toString().trim();
		clearCurrentSearch();
		if( searchFactory != null ) {
			setCurrentSearch(searchFactory.buildSearch(searchTerm,dataSource));
		} else {
			setCurrentSearch((Search)new Search().initWithSearchTerm(searchTerm,dataSource));
		}
		// The page limit is copied onto each new search, so changing maxResultsPerPage later only
		// affects later searches.
		currentSearch.maxResultsPerPage = maxResultsPerPage;
		
		// Listeners get an empty result first, which lets them reset before any match is selected.
		setCurrentResult((SearchResult)new SearchResult().initWithSearch(currentSearch));
		currentResult().setEmptyResult(true);
		if( highlightColor != null )
			currentSearch().setHighlightColor(highlightColor);
		if( activeHighlightColor != null )
			currentSearch().setActiveHighlightColor(activeHighlightColor);
		sendActionsForControlEvents(2);
		if (showResultList) {
			setSearchResults(new ArrayList());
			updateNextPrevButtonStates();
			selectedPath = null;
			// An empty term leaves an empty list, with no busy view and no loading.
			if( searchTerm.length() == 0 )
				return;
			
			busyView.setVisibility(View.VISIBLE);
			
			// A ready search is loaded at once. Otherwise the control registers for "isReady" and
			// observeValueForKeyPath finishes the load.
			if( currentSearch.isReady() ) {
				loadResultList();
			} else {
				currentSearch.addObserver(this, "isReady", 0, null);
				isWaitingForCurrentSearch = true; 
			}
		} else {
			// Without a list, the first match is shown right away by stepping forward once.
			onNextClick(null);
		}
	}
	
	protected void searchBarTextDidChange() {
		searchBarUpdate(searchBar,searchBar.getText().toString().trim());
	}
	
	/**
	 * Only an empty term has any effect; a non-empty term waits for the search action.
	 */
	protected void searchBarUpdate(EditText searchBar,String searchTerm) {
		if( searchTerm.length() == 0 ) {
			// Also stops waiting for a search that is not ready yet
			clearCurrentSearch();
			updateNextPrevButtonStates();
			resultView.reloadData();
			selectedPath = null;
		}
	}
	
	ArrayList searchResults() {
		return searchResults;
	}
	
	/**
	 * Returns the term of the active search, which can differ from the text now in the field.
	 */
	public String searchTerm() {
		if( currentSearch() != null )
			return currentSearch().searchTerm();
		return null;
	}

	/**
	 * setSearchTerm's text change schedules a debounced check, but searchBarSearchButtonClicked
	 * cancels it before it can run.
	 */
	public void searchText(String search) {
		setSearchTerm(search);
		searchBarSearchButtonClicked(searchBar);
	}
	
	public int selectedResultBackgroundColor() {
		return selectedResultBackgroundColor;
	}

	public void sendActionsForControlEvent(int controlEvent,Object sender) {
		em.sendActionsForControlEvents(controlEvent, sender);
	}
	
	public void sendActionsForControlEvents(int controlEvent) {
		em.sendActionsForControlEvents(controlEvent, this);
	}
	
	public void setActiveHighlightColor(Integer newActiveHighlightColor) {
		activeHighlightColor = newActiveHighlightColor;
	}
	
	public void setBackgroundColor(int backgroundColor) {
		super.setBackgroundColor(backgroundColor);
	}
	
	public void setButtonImages(Drawable prevImage, Drawable nextImage) {
		prevButton.setImageDrawable(prevImage);
		nextButton.setImageDrawable(nextImage);
		invalidate();
	}
	
	void setCanShowTitles(boolean newCanShowTitles) {
		canShowTitles = newCanShowTitles;
	}
	
	void setCurrentResult(SearchResult newCurrentResult) {
		currentResult = newCurrentResult;
	}

	/**
	 * The replaced search's highlights are cleared. Setting the same search again does nothing.
	 */
	void setCurrentSearch(Search newCurrentSearch) {
		if( currentSearch != newCurrentSearch ) {
			if( currentSearch != null ) {
				currentSearch.clearHighlights();
			}
			
			currentSearch = newCurrentSearch;
		}
	}
	
	/**
	 * A new data source discards the old search and empties the field. Titles are only enabled for
	 * DocumentExtendedDataSource, which the cell code casts to when it looks up page titles.
	 */
	public void setDataSource(DocumentDataSource ds) {
		if( dataSource != ds ) {
			dataSource = ds;
			clearCurrentSearch();
			if( searchBar != null )
				searchBar.setText("");
			setCanShowTitles( (dataSource instanceof DocumentExtendedDataSource) );
			updateNextPrevButtonStates();
			if( resultView != null ) {
				resultView.reloadData();
				selectedPath = null;
			}
		}
	}
	
	public void setHighlightColor(Integer newHighlightColor) {
		highlightColor = newHighlightColor;
	}
	
	public void setPlaceholder(String str) {
		searchBar().setHint(str);
	}
	
	/**
	 * The busy indicator's style follows the colour so it stays visible against it, and the table
	 * reloads so its cells pick up the change.
	 */
	public void setResultBackgroundColor(int color) {
		if( color != resultBackgroundColor ) {
			resultBackgroundColor = color;
			
			busyView.setBackgroundColor(resultBackgroundColor);
			busyView.setStyleForColor(resultBackgroundColor);
			resultView().setBackgroundColor(resultBackgroundColor);
			resultView.reloadData();
		}
	}
	
	void setResultLabel(Label inResultLabel) {
		resultLabel = inResultLabel;
	}
	
	void setResultView(TableView newResultView) {
		resultView = newResultView;
	}
	
	void setSearchBar(EditText newSearchBar) {
		searchBar = newSearchBar;
	}
	
	/**
	 * The drawable is sized as a square of searchBarHeight to match the default icon.
	 */
	public void setSearchIconImage(Drawable iconImg) {
		iconImg.setBounds(0, 0, searchBarHeight, searchBarHeight);
		searchBar.setCompoundDrawables(iconImg, null, null, null);
		invalidate();
	}
	
	void setSearchResults(ArrayList newSearchResults) {
		searchResults = newSearchResults;
	}
	
	/**
	 * Null text is handled as an empty string here, and an empty term clears the current search.
	 */
	public void setSearchTerm(String str) {
		searchBar.setText(str);
		if( str == null )
			str = "";
		searchBarUpdate(searchBar, str.trim());
	}
	
	public void setSelectedResultBackgroundColor(int newSelectedResultBackgroundColor) {
		selectedResultBackgroundColor = newSelectedResultBackgroundColor;
	}
	
	public void setShowNavigationButtons(boolean newShowNavigationButtons) {
		if( showNavigationButtons != newShowNavigationButtons ) {
			showNavigationButtons = newShowNavigationButtons;
			nextButton.setVisibility(showNavigationButtons ? View.VISIBLE : View.GONE);
			prevButton.setVisibility(showNavigationButtons ? View.VISIBLE : View.GONE);
			invalidate();
			requestLayout();
		}
	}
	
	public void setShowPageTitles(boolean newShowPageTitles) {
		showPageTitles = newShowPageTitles;
	}
	
	/**
	 * Turning the list off shrinks the control to the bar plus two borders, for example 44+8 = 52.
	 * This needs layout params to be set already. Turning the list back on does not restore the
	 * height.
	 */
	public void setShowResultList(boolean inShowResultList) {
		showResultList = inShowResultList;
		if (!showResultList) {
			ViewGroup.LayoutParams frame = getLayoutParams();
			frame.height = searchBarHeight + 2*borderSize;
			setLayoutParams(frame);
			requestLayout();
		}
	}
	
	public void setShowSearchBar(boolean newShowSearchBar) {
		if( newShowSearchBar != showSearchBar ) {
			showSearchBar = newShowSearchBar;
			searchBar.setVisibility(showSearchBar ? View.VISIBLE : View.GONE);
			invalidate();
			requestLayout();
		}
	}
	
	void setTitleLabel(Label aTitleLabel) {
		titleLabel = aTitleLabel;
	}
	
	public void setVisibility (int visibility) {
		if (this.getVisibility() != visibility) {
			super.setVisibility(visibility);
		}
	}
	
	public boolean showNavigationButtons() {
		return showNavigationButtons;
	}
	
	public boolean showPageTitles() {
		return showPageTitles;
	}
	
	public boolean showResultList() {
		return showResultList;
	}
	
	/**
	 * Example: a snippet with ranges [3, 4] bolds characters 3 through 6, because the span's end
	 * of 3+4 = 7 is exclusive.
	 */
	protected SpannableString spannableStringForResult(SearchResult result) {
		if( result.snippet() == null )
			return null;
		SpannableString ss = new SpannableString(result.snippet());
		// Ranges are stored as (start, length) pairs
		ArrayList<Integer> ranges = result.snippetMatchRanges();
		if( ranges != null ) {
			for( int i = 0; i < ranges.size(); i += 2 ) {
				ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ranges.get(i), ranges.get(i)+ranges.get(i+1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ss;
	}
	
	/**
	 * When there are no results, the single row shows the search's status text and gets a click
	 * listener that does nothing. Otherwise the row shows the result's snippet and, when allowed,
	 * a title that falls back to the data source's page title.
	 */
	public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView,Integer row) {
		ViewGroup v = resultView.cellWithIdentifier("SearchResultCell");

		SpannableString ss;
		String title = null;
		if( searchResults == null || searchResults.size() == 0 ) {
			ss = new SpannableString(currentSearch.status());
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		} else {
			SearchResult result = (SearchResult) searchResults.get(row);
			ss = spannableStringForResult(result);
			if( canShowTitles() && showPageTitles() ) {
				title = result.title();
				if( title == null )
					title = ((DocumentExtendedDataSource)dataSource()).titleForPageNumber(result.pageNumber());
			}
		}
		
		Size expectedSize = null;
		// A margin of 16 on each side gives the 32 taken off the cell's width.
		float width = v.getWidth()-32;
		float y = 0;
		if( title != null ) {
			Label l = createLabelFromTemplate(titleLabel());
			int lines = l.getMaxLines();
			if( lines == 0 )
				lines = 1;
			float lineHeight = l.getExpectedHeight(lines);
			float h = lineHeight;
			// Only multi-line labels are measured. The measured height is capped by the maxLines
			// height, so short text gets a shorter label.
			if( titleLabel.getMaxLines() > 1 ) {
				expectedSize = StringUtils.stringSizeWithLabel(title,titleLabel,new Size(width,1024));
				h = Math.min(h, expectedSize.height);
			}
			// The snippet starts below the title's full line height plus a gap of 4, which matches
			// the height that tableViewHeightForRowAtIndexPath reserves.
			y += lineHeight + 4; // Padding
			
			l.setText(title);
			ViewUtils.addSubview(v, l, new Rect(16,8,width,h), 2);
		}
		if( ss != null ) {
			Label l = createLabelFromTemplate(resultLabel());
			int lines = l.getMaxLines();
			if( lines == 0 )
				lines = 1;
			float resultHeight = l.getExpectedHeight(lines);
			if( resultLabel.getMaxLines() > 1 ) {
				expectedSize = StringUtils.stringSizeWithPaint(ss,resultLabel.getPaint(),new Size(width,1024));
				resultHeight = Math.min(resultHeight, expectedSize.height);
			}
			l.setText(ss);
			ViewUtils.addSubview(v,l,new Rect(16,y+8,width,resultHeight), 2);
		}
		return v;
	}

	/**
	 * Repaints the previously selected row, then selects the new one and publishes its result.
	 * Cells are found by subtracting the first visible position from the row index: row 12 with
	 * first visible 10 is child 2. Rows that are off screen give null and are styled when they are
	 * next displayed.
	 */
	public void tableViewDidSelectRowAtIndexPath(TableView tableView,Integer row) {
		ViewGroup v;
		Integer oldSelectedPath = selectedPath;
		selectedPath = row;
		if( oldSelectedPath != null ) {
			v = (ViewGroup) tableView.getChildAt(oldSelectedPath-tableView.getFirstVisiblePosition());
    		if( v != null ) {
    			tableViewWillDisplayCell(tableView, v, oldSelectedPath);
			}
		}
		// The status row shown for an empty list is not in searchResults, so selecting it
		// publishes nothing.
		if( searchResults != null && row < searchResults.size() ) {
			SearchResult result = (SearchResult)searchResults.get(row);
			setCurrentResult(result);
			sendActionsForControlEvents(2);
			resignKeyboardFocus();
			v = (ViewGroup) tableView.getChildAt(selectedPath-tableView.getFirstVisiblePosition());
    		if( v != null )
    			tableViewWillDisplayCell(tableView, v, selectedPath);
		}
		updateNextPrevButtonStates();
	}

	/**
	 * Reserves 8 above and 8 below, the title lines plus a gap of 4, and the result lines.
	 * searchResults must be non-null here; the row count is 0 when it is null.
	 */
	public float tableViewHeightForRowAtIndexPath(TableView tableView,Integer row) {
		int lines = resultLabel().getMaxLines();
		if( lines == 0 )
			lines = 1;
		int titleLines = 0;
		if( searchResults.size() != 0 && canShowTitles() && showPageTitles() ) {
			titleLines = titleLabel().getMaxLines();
			if( titleLines == 0 )
				titleLines = 1;
		}
		float h = 2*8;
		if( titleLines != 0 ) {
			h += titleLabel.getExpectedHeight(titleLines);
			if( lines != 0 )
				h += 4;
		}
		if( lines != 0 )
			h += resultLabel.getExpectedHeight(lines);
		
		return h;
	}

	/**
	 * Null gives no rows, and an empty list gives one row for the search's status text.
	 */
	public int tableViewNumberOfRowsInSection(TableView tableView,int section) {
		if( searchResults == null )
			return 0;
		else if (searchResults.size() == 0)
			return 1;
		else
			return searchResults.size();
	}

	public void tableViewWillDisplayCell(TableView tableView,ViewGroup cell,Integer row) {
		// Unselected rows are transparent, and the text colour is chosen by ColorUtils from the
		// background.
		int cellBackgroundColor = Color.TRANSPARENT;
		// Only the row at selectedPath gets selectedResultBackgroundColor.
		if( selectedPath != null && selectedPath.equals(row) ) {
			cellBackgroundColor = selectedResultBackgroundColor;
		}
		cell.setBackgroundColor(cellBackgroundColor);
		int textColor = ColorUtils.textColorForBackgroundColor(cellBackgroundColor);
		// Every TextView child is recoloured, so the title label and the snippet label both stay
		// readable on the chosen background.
		for( int i = 0; i < cell.getChildCount(); ++i ) {
			View child = cell.getChildAt(i);
			if( child instanceof TextView ) {
				((TextView)child).setTextColor(textColor);
			}
		}
	}

	/**
	 * Every row may be selected as it is.
	 */
	public Integer tableViewWillSelectRowAtIndexPath(TableView tableView,Integer row) {
		return row;
	}
	
	public Label titleLabel() {
		return titleLabel;
	}
}
