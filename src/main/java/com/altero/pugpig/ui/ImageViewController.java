package com.altero.pugpig.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class ImageViewController extends StandardViewController implements ScrollViewDelegate, Observable
{
	private ArrayList captions() {
		return captions;
	}

	private ImageViewInstance centerView() {
		return centerView;
	}

	private ArrayList copyrights() {
		return copyrights;
	}

	private boolean dismissing() {
		return dismissing;
	}

	private ArrayList<URL> imageURLs() {
		return imageURLs;
	}

	private void setCaptionLabel(Label captionLabel) {
		this.captionLabel = captionLabel;
	}

	private void setCaptions(ArrayList captions) {
		this.captions = captions;
	}

	private void setCenterView(ImageViewInstance centerView) {
		this.centerView = centerView;
	}

	private void setCopyrightLabel(Label copyrightLabel) {
		this.copyrightLabel = copyrightLabel;
	}

	private void setCopyrights(ArrayList copyrights) {
		this.copyrights = copyrights;
	}

	private void setDismissing(boolean dismissing) {
		this.dismissing = dismissing;
	}

	private void setImageURLs(ArrayList<URL> imageURLs) {
		this.imageURLs = imageURLs;
	}

	private void setLeftView(ImageViewInstance leftView) {
		this.leftView = leftView;
	}

	private void setRightView(ImageViewInstance rightView) {
		this.rightView = rightView;
	}

	private void setRotating(boolean rotating) {
		this.rotating = rotating;
	}

	private void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	/**
	 * Forwards to the same observation manager that setPageNumber notifies, so observers of
	 * "pageNumber" hear every page change caused by scrolling.
	 */
	@Override public void addObserver(Object observer, String keyPath, int options, Object context) {
		
		om.addObserver(observer, keyPath, options, context);
	}
	
	public int backgroundColor() {
		return backgroundColor;
	}
	
	public EdgeInsets captionEdgeInsets() {
		return captionLabel.getEdgeInsets();
	}

	/**
	 * Indexes the caption list, which runs parallel to imageURLs, so the page number must lie in 0
	 * to numberOfPages - 1.
	 */
	public String captionForPageNumber(int pageNumber) {
		return (String)captions.get(pageNumber);
	}

	public Label captionLabel() {
		return captionLabel;
	}

	public boolean captionOverlaysImage() {
		return captionOverlaysImage;
	}
	
	public EdgeInsets copyrightEdgeInsets() {
		return copyrightLabel.getEdgeInsets();
	}
	
	public Label copyrightLabel() {
		return copyrightLabel;
	}
	
	@Override
	public void didChangeValueForKey(String key) {
		om.didChangeValueForKey(key);
	}
	
	@Override
	public void didReceiveMemoryWarning() {
		super.didReceiveMemoryWarning();
	}

	@Override
	public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
		// Lays out again at the new view size, then jumps without animation to the current page's
		// offset, for example page 2 at width 800 gives x = 1600.
		layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
		scrollView.setContentOffset(new Point(pageNumber * scrollView.getWidth(), 0), false);
		
		// Clearing the flag lets scrolling swap and reposition the image views again.
		rotating = false;
	}

	void dismissAction(Object sender) {
		// The flag is never cleared here, so repeated dismiss actions call dismissViewController
		// only once.
		if (dismissing) return;
		dismissing = true;
		
		dismissViewController();
	}
	
	public Object initWithPagedDocControl(final PagedDocControl pagedDocControl, final String figureId)
	{
		// Must run first, because the loop below appends to the lists this call creates.
		initControllerDefaults();
		
		ArrayList figureIds;
		
		final String imageGroup = pagedDocControl.stringByEvaluatingScript(String.format("document.getElementById('%s').getAttribute('data-image-group')", figureId));
		// A missing or empty data-image-group attribute means the figure stands alone as a single
		// page.
		if (imageGroup == null || imageGroup.length() <= 0) {
			figureIds = new ArrayList(Arrays.asList(new String[] {figureId}));
		} else {
			// The script returns the ids of every figure in the same group, in document order,
			// joined by single spaces, and the next line splits them back into a list.
			String groupFigIds = pagedDocControl.stringByEvaluatingScript(String.format(
				"function getFigureGroup() {" +
				"  var figs = document.querySelectorAll('figure[data-image-group=\\'%s\\']');" +
				"  var groupFigIds = '';" +
				"  for (var i = 0; i < figs.length; i++) {" +
				"    if (i != 0) groupFigIds += ' ';" +
				"    groupFigIds += figs[i].id;" +
				"  }" +
				"  return groupFigIds;" +
				"}" +
				"getFigureGroup();", imageGroup
			));
			
			figureIds = StringUtils.componentsSeparatedByString(groupFigIds, " ");		
		}
		
		// Figures with no image are skipped, so pages count only figures that have one. For
		// example, with group ids a, b and c, where a has no img and c is selected, c becomes page
		// 1.
		int pageNumber = 0;
		int i = 0;
		while (i < figureIds.size()) {
			final String anFigureId = (String)figureIds.get(i);
			boolean selectedFigure = anFigureId.equals(figureId);
			// The selected page is the number of images found before the figure.
			if (selectedFigure) pageNumber = imageURLs.size();
			
			i++;
			
			URL imageURL = null;
			
			// Takes the src of the figure's first img, or an empty string when it has none; an
			// empty result leaves imageURL null.
			final String imgSrc = pagedDocControl.stringByEvaluatingScript(String.format("var els = document.getElementById('%s').getElementsByTagName('img'); els.length ? els[0].src : ''", anFigureId));
			if ((imgSrc != null) && (imgSrc.length() != 0)) {
				imageURL = URLUtils.URLWithString(imgSrc);
			}
			
			final String caption = pagedDocControl.stringByEvaluatingScript(String.format("var els = document.getElementById('%s').getElementsByTagName('figcaption'); els.length ? els[0].textContent : ''", anFigureId));
			final String copyright = pagedDocControl.stringByEvaluatingScript(String.format("var els = document.getElementById('%s').getElementsByClassName('copyright'); els.length ? els[0].textContent : ''", anFigureId));
			
			if (imageURL != null) {
				// All three lists are appended together, which keeps them the same length and
				// indexed by page.
				imageURLs.add(imageURL);
				captions.add(caption.trim());
				copyrights.add(copyright.trim());
			}
		}
		
		// The page count is fixed here, and viewDidLoad passes it to each image view.
		numberOfPages = imageURLs.size();
		this.pageNumber = pageNumber;
		
		return this;
	}
	
	/**
	 * Builds the empty page lists and styles both labels. The labels must exist before the
	 * edge-inset and overlay setters below, because those setters write straight into the labels.
	 */
	private void initControllerDefaults() {
		
		setImageURLs(new ArrayList<URL>(32));
		setCaptions(new ArrayList<String>(32));
		setCopyrights(new ArrayList<String>(32));

		setCaptionLabel(new Label(getContext()));
		// The font size scales with screen density, for example 16 at density 2 gives 32.
		captionLabel.setFont(new Font("Georgia", Typeface.ITALIC, 16.0f * ViewUtils.screenDensity()));
		captionLabel.setBackgroundColor(Color.argb(191, 0, 0, 0));
		captionLabel.setTextColor(Color.WHITE);
		captionLabel.setMaxLines(0);
		captionLabel.setEllipsize(TextUtils.TruncateAt.END);

		setCopyrightLabel(new Label(getContext()));
		copyrightLabel.setFont(new Font("Helvetica", Typeface.NORMAL, 12.0f * ViewUtils.screenDensity()));
		copyrightLabel.setBackgroundColor(Color.TRANSPARENT);
		copyrightLabel.setTextColor(Color.WHITE);
		copyrightLabel.setShadowLayer(1, 1, 1, Color.BLACK);
		copyrightLabel.setMaxLines(1);
		copyrightLabel.setEllipsize(TextUtils.TruncateAt.END);
		copyrightLabel.setRotation(90.0f);
		
		setCaptionEdgeInsets(new EdgeInsets(10, 10, 10, 10));
		setCopyrightEdgeInsets(new EdgeInsets(5, 10, 5, 10));
		setCaptionOverlaysImage(true);
		setBackgroundColor(Color.BLACK);
		setShowsPositionIndicator(true);
	}
	
	private void layoutToFrame(Rect aFrame)
	{
		// The content width holds every page side by side, for example 3 pages at width 800 gives
		// 2400.
		scrollView.setContentSize(new Size(aFrame.size.width * numberOfPages, aFrame.size.height));
		
		// Setting the views to page -1 makes positionView treat each one as moved. Each view is
		// then framed again at the new size and reloads its image.
		leftView.setPageNumber(-1);
		centerView.setPageNumber(-1);
		rightView.setPageNumber(-1);
		
		positionViewsForPage(pageNumber);
	}

	private ImageViewInstance leftView() {
		return leftView;
	}
	
	private void positionView(ImageViewInstance aView, int pageNumber)
	{
		// Pages outside 0 to numberOfPages - 1, such as page -1 to the left of the first page,
		// hide the view instead.
		if ((pageNumber >= 0) && (pageNumber < numberOfPages)) {
			
			if (aView.pageNumber() != pageNumber) {
				aView.setPageNumber(pageNumber);
				aView.setCaption((String)captions.get(pageNumber));
				aView.setCopyright((String)copyrights.get(pageNumber));
				// The image is fetched and decoded off the main thread each time a view moves to a
				// new page; the view shows it if it still stands for that page when it arrives.
				aView.setImage(null);
				final ImageViewInstance view = aView;
				final int page = pageNumber;
				final URL imageURL = imageURLs.get(pageNumber);
				new Thread(new Runnable() {
					public void run() {
						// Download and decoding run on the new thread, and the result is handed to
						// the main queue. The page check there drops a bitmap if the view was
						// given another page while it loaded.
						final Bitmap image = BitmapUtils.decodeByteArray(DataUtils.dataWithContentsOfURL(imageURL));
						Dispatch.mainQueue().post(new Runnable() {
							public void run() {
								if (view.pageNumber() == page) {
									view.setImage(image);
									view.refresh();
								}
							}
						});
					}
				}).start();
				
				// The frame is the scroll view's size, shifted right by one width per page, for
				// example page 2 at width 800 with left 0 gives x = 1600.
				Rect rect = new Rect(scrollView.getLeft(), scrollView.getTop(), scrollView.getWidth(), scrollView.getHeight());
				rect.origin.x += (pageNumber * rect.size.width);
				
				ViewUtils.setViewFrame(aView, rect);
				
				aView.refresh();
			} else if (aView.image() != null) {
				aView.refresh();
			}
		} else {
			aView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Slots 0, 1 and 2 want pages p - 1, p and p + 1. Moving from page 3 to 4, the views on pages
	 * 2, 3 and 4 are swapped around so that 3 is on the left, 4 is in the centre, and the view
	 * freed from page 2 is on the right, ready to load page 5.
	 */
	private void positionViewsForPage(int pageNumber)
	{
		if (!rotating) {
			// Move a view that already shows one of the needed pages into the slot for that page
			ImageViewInstance[] views = {leftView, centerView, rightView};
			for (int index = 0; index < views.length; index++) {
				final int viewPage = pageNumber + index - 1;
				ImageViewInstance view = views[index];
				for (int i = 0; i < views.length; i++) {
					if ((index != i) && (views[i].pageNumber() == viewPage)) {
						views[index] = views[i];
						views[i] = view;
						break;
					}
				}
			}
			setLeftView(views[0]);
			setCenterView(views[1]);
			setRightView(views[2]);
		}
		
		// The centre is placed first, so the current page's download starts before its neighbours.
		positionView(centerView, pageNumber);
		positionView(leftView, pageNumber - 1);
		positionView(rightView, pageNumber + 1);
	}
	
	private ImageViewInstance rightView()
	{
		return rightView;
	}
	
	private boolean rotating()
	{
		return rotating;
	}	

	private ScrollView scrollView()
	{
		return scrollView;
	}

	public int numberOfPages() {
		
		return numberOfPages;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
			dismissViewController();
		}
		
		return true;
	}

	public int pageNumber()
	{
		return pageNumber;
	}
	
	@Override
	public void removeObserver(Object observer, String keyPath) {
		om.removeObserver(observer, keyPath);
	}

	@Override
	public void scrollViewDidEndDecelerating(ScrollView scrollView) {
		
	}
	
	@Override
	public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {
		
	}

	@Override
	public void scrollViewDidScroll(ScrollView scrollView) {
		// While rotating, scroll offsets are ignored; didRotateFromInterfaceOrientation sets the
		// offset itself.
		if (!rotating) {
			// The page is the horizontal offset divided by one page width.
			int pageNumber = Math.round(this.scrollView.contentOffset().x / this.scrollView.getWidth());
			setPageNumber(pageNumber);
			positionViewsForPage(pageNumber);
		}
	}

	@Override
	public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
		
	}
	
	@Override
	public void scrollViewWillBeginDragging(ScrollView scrollView) {
		
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public void setCaptionEdgeInsets(EdgeInsets captionEdgeInsets) {
		captionLabel.setEdgeInsets(captionEdgeInsets);
	}
	
	public void setCaptionOverlaysImage(boolean captionOverlaysImage) {
		this.captionOverlaysImage = captionOverlaysImage;
		captionLabel.setBackgroundColor(captionOverlaysImage ? Color.argb(191, 0, 0, 0) : Color.BLACK);
	}
	
	public void setCopyrightEdgeInsets(EdgeInsets copyrightEdgeInsets) {
		copyrightLabel.setEdgeInsets(copyrightEdgeInsets);
	}
	
	public void setPageNumber(int pageNumber) {
		
		// Only a real change is assigned and reported, and the will/did calls bracket the write so
		// observers see it as one change.
		if (this.pageNumber != pageNumber) {
			willChangeValueForKey("pageNumber");
			this.pageNumber = pageNumber;
			didChangeValueForKey("pageNumber");
		}
	}

	public void setShowsPositionIndicator(boolean showsPositionIndicator) {
		this.showsPositionIndicator = showsPositionIndicator;
	}
	
	void setTouchesEnabled(boolean touchesEnabled) {
		// Needs the scroll view, so this only works between viewDidLoad and viewDidUnload.
		scrollView.interceptTouches = touchesEnabled;
	}
	
	public boolean showsPositionIndicator() {
		return showsPositionIndicator;
	}

	boolean touchesEnabled() {
		return scrollView.interceptTouches;
	}

	public URL urlForPageNumber(int pageNumber) {
		// Same index as captionForPageNumber, and the same range rule.
		return imageURLs.get(pageNumber);
	}
	
	@Override
	public void viewDidAppear()
	{
		super.viewDidAppear();
		
		// Lets scrolling swap and reposition views again once the screen has appeared.
		rotating = false;
	}
			
	@Override
	public void viewDidLoad()
	{
		super.viewDidLoad();
		
		setScrollView(new ScrollView(getContext()));
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setPagingEnabled(true);
		scrollView.setDelegate(this);
		
		// Each of the three views gets the page count, so initWithPagedDocControl must run before
		// this.
		ImageViewInstance anImageView = new ImageViewInstance(getContext());
		anImageView = (ImageViewInstance)anImageView.initWithController(this, numberOfPages);
		setLeftView(anImageView);
		
		anImageView = new ImageViewInstance(getContext());
		anImageView = (ImageViewInstance)anImageView.initWithController(this, numberOfPages);
		setCenterView(anImageView);

		anImageView = new ImageViewInstance(getContext());
		anImageView = (ImageViewInstance)anImageView.initWithController(this, numberOfPages);
		setRightView(anImageView);

		// The scroll view is added to the root view before the three image views are added to it.
		view().addView(scrollView);
		scrollView.addView(leftView);
		scrollView.addView(centerView);
		scrollView.addView(rightView);
	}
	
	@Override
	public void viewDidUnload()
	{
		// Releases the scroll view and image views; the delayed layout in viewWillAppear checks
		// for this null.
		setScrollView(null);
		setLeftView(null);
		setCenterView(null);
		setRightView(null);
		
		super.viewDidUnload();
	}
	
	@Override
	public void viewWillAppear()
	{
		super.viewWillAppear();
		
		// Lay out after a short delay so the view has its size
		view().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delayed task may run after viewDidUnload has cleared the scroll view, so it
				// skips layout in that case.
				if (scrollView != null) {
					layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
					// Opens on the figure chosen in initWithPagedDocControl, at an offset of
					// pageNumber times the width.
					scrollView.setContentOffset(new Point(pageNumber * scrollView.getWidth(), 0), false);
				}
			}
		}, 50);

	}

	protected void willAnimateRotationToInterfaceOrientation(int toInterfaceOrientation, float duration) {
		
	}
	
	@Override
	public void willChangeValueForKey(String key) {
		om.willChangeValueForKey(key);
	}

	protected void willRotateToInterfaceOrientation(int toInterfaceOrientation, float duration) {
		
	}	

	// Members
	private ObservationManager om = new ObservationManager(this);

	protected int backgroundColor;
	protected Label captionLabel;
	protected boolean captionOverlaysImage;
	protected ArrayList captions;
	protected Label copyrightLabel;
	protected ArrayList copyrights;
	protected boolean dismissing;
	protected ArrayList<URL> imageURLs;
	/**
	 * Set once in initWithPagedDocControl from the number of figures found with an image.
	 */
	protected int numberOfPages;
	/**
	 * Created in viewDidLoad and cleared in viewDidUnload; the methods that use it assume it is
	 * present.
	 */
	protected ScrollView scrollView;
	protected ImageViewInstance centerView;
	protected ImageViewInstance leftView;
	protected ImageViewInstance rightView;
	/**
	 * Index of the page shown, kept in sync with the scroll offset and reported to observers.
	 */
	protected int pageNumber;
	/**
	 * While true, positionViewsForPage keeps the views in their slots and scrollViewDidScroll does
	 * nothing.
	 */
	protected boolean rotating;
	protected boolean showsPositionIndicator;

}
