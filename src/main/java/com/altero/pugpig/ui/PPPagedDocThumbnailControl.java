/*
 * Keeps the layout values of the thumbnail strip and the scaled thumbnails, keyed by page index,
 * for its content view to read through the getters. Every setter stores its value and invalidates
 * the content view, so the next draw uses it. The content size is worked out from the data
 * source's page count on each call. Changing the data source discards all thumbnails. onLayout and
 * onScrollChanged keep the content view's left edge at the scroll offset, so it always covers the
 * visible area.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.altero.pugpig.datasource.DocumentDataSource;

/**
 * The strip of page thumbnails: one slot per page of the data source, each holding the page's
 * thumbnail inside its separation and borders (insets: negative values grow the frame). It
 * scrolls horizontally over the slots; its content view, the visible width, moves with the scroll
 * offset and draws the thumbnails under it other than the current one.
 */
public class PPPagedDocThumbnailControl extends ScrollView
{
	private DocumentDataSource dataSource;
	/**
	 * With the default zero size and insets, fullWidth is 0, so the content has no width until a
	 * page size is set.
	 */
	private Size pageSize = new Size(0, 0);
	private EdgeInsets pageBorders = new EdgeInsets(0, 0, 0, 0);
	private EdgeInsets pageSeparation = new EdgeInsets(0, 0, 0, 0);
	private float leftHorizontalPadding;
	private int thumbNumber;
	private boolean showReflection;
	/**
	 * A sparse array, so pages without a thumbnail simply have no entry.
	 */
	private SparseArray<Bitmap> thumbImages = new SparseArray<>();
	private PPPagedDocThumbnailContentView contentView;

	public PPPagedDocThumbnailControl(Context context)
	{
		super(context);
		// The content view gets a link back to this control so that it can read the layout values
		// and thumbnails when it draws.
		contentView = new PPPagedDocThumbnailContentView(context);
		contentView.setControl(this);
		addView(contentView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** One slot of fullWidth() per thumb, as the data source has pages now. */
	@Override
	public Size contentSize()
	{
		// For example, 12 pages with a fullWidth of 100 give content 1200 wide, as high as this
		// view.
		return new Size(numberOfThumbs() * fullWidth(), getHeight());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// FrameLayout's layout puts the child back at its usual position, so the scroll offset has
		// to be applied again after it.
		contentView.offsetLeftAndRight(getScrollX() - contentView.getLeft());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// Moves the content view by the change in offset and redraws it, because it draws the
		// thumbnails that now lie under the visible area.
		contentView.offsetLeftAndRight(l - contentView.getLeft());
		contentView.invalidate();
	}

	public void setDataSource(DocumentDataSource dataSource)
	{
		this.dataSource = dataSource;
		// The old thumbnails belong to the previous source's pages.
		thumbImages.clear();
		contentView.invalidate();
	}

	/** A thumbnail's size; its bottom tenth is kept for the reflection. */
	public Size pageSize()
	{
		return pageSize;
	}

	public void setPageSize(Size pageSize)
	{
		this.pageSize = pageSize;
		contentView.invalidate();
	}

	public EdgeInsets pageBorders()
	{
		return pageBorders;
	}

	/**
	 * The insets object is kept by reference, so later edits to its fields show only at the next
	 * redraw.
	 */
	public void setPageBorders(EdgeInsets pageBorders)
	{
		this.pageBorders = pageBorders;
		contentView.invalidate();
	}

	public EdgeInsets pageSeparation()
	{
		return pageSeparation;
	}

	public void setPageSeparation(EdgeInsets pageSeparation)
	{
		this.pageSeparation = pageSeparation;
		contentView.invalidate();
	}

	public float leftHorizontalPadding()
	{
		return leftHorizontalPadding;
	}

	public void setLeftHorizontalPadding(float leftHorizontalPadding)
	{
		this.leftHorizontalPadding = leftHorizontalPadding;
		contentView.invalidate();
	}

	/** The width of one slot: the page with its separation and borders. */
	public float fullWidth()
	{
		// For example, a page 80 wide with separation and borders of -5 on each side gives 80 + 20
		// = 100.
		return pageSize.width - pageSeparation.left - pageSeparation.right - pageBorders.left - pageBorders.right;
	}

	/** One thumbnail per page of the data source. */
	public int numberOfThumbs()
	{
		// With no data source there are no thumbnails.
		return dataSource != null ? dataSource.numberOfPages() : 0;
	}

	/** The current page's thumbnail, which the strip leaves out. */
	public int thumbNumber()
	{
		return thumbNumber;
	}

	public void setThumbNumber(int thumbNumber)
	{
		this.thumbNumber = thumbNumber;
		contentView.invalidate();
	}

	public boolean showReflection()
	{
		return showReflection;
	}

	public void setShowReflection(boolean showReflection)
	{
		this.showReflection = showReflection;
		contentView.invalidate();
	}

	/** The page's thumbnail, or null while it has none. */
	public Bitmap thumbImageForThumbNumber(int i)
	{
		return thumbImages.get(i);
	}

	/**
	 * Keeps an image of the page (one the edition ships, or a snapshot) scaled to a thumbnail: the
	 * page's width and the 90% of its height above the reflection, which is cut from that size.
	 */
	public void setThumbImageForThumbNumber(Bitmap image, int i)
	{
		// For example, a page size of 100 × 150 gives thumbnails of 100 × 135.
		int width = Math.round(pageSize.width), height = Math.round(pageSize.height * 0.9f);
		// A null image or a page size that rounds to zero removes that page's thumbnail instead of
		// storing one.
		if (image == null || width <= 0 || height <= 0) {
			thumbImages.remove(i);
		} else {
			thumbImages.put(i, Bitmap.createScaledBitmap(image, width, height, true));
		}
		contentView.invalidate();
	}

	/** Keeps a snapshot of the web view showing that page as its thumbnail. */
	public void setThumbImageFromWebView(WebView page, int i)
	{
		// A null snapshot removes the page's thumbnail, as the null case above does.
		setThumbImageForThumbNumber(page.getImageFromView(), i);
	}
}
