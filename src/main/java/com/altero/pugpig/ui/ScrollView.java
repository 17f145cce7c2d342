/*
 * Scrolls horizontally by calling scrollTo, which shifts every child. onInterceptTouchEvent takes
 * over a gesture once the finger has moved past the touch slop. onTouchEvent then drags the
 * offset, keeping it between 0 and the content width minus the view width. On release, endDragging
 * either starts an OverScroller run to a page boundary or stops where the finger left off. The
 * settle runnable moves the offset along that run once per animation frame. contentSize serves
 * only as the scroll limit; children are never measured against it.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A horizontal scroll container: children are placed in content coordinates and a drag moves the
 * content within contentSize. With paging enabled a drag ends on a whole page (one width), the
 * neighbouring page once the finger was flung. The delegate hears every scroll, and the drag and
 * the deceleration that follows it begin and end.
 */
public class ScrollView extends FrameLayout
{
	/** While false the view ignores touches and does not scroll by them. */
	public boolean interceptTouches = true;

	/**
	 * Only the width is used, as the scroll limit; content no wider than the view cannot scroll.
	 */
	private Size contentSize = new Size(0, 0);
	private boolean pagingEnabled;
	private ScrollViewDelegate delegate;
	private OverScroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int minimumFlingVelocity;
	private int maximumFlingVelocity;
	/**
	 * downX is where the touch went down, used for the slop test. lastX is the previous finger
	 * position, so each move scrolls by the distance since the last one.
	 */
	private float downX;
	private float lastX;
	private boolean dragging;
	/**
	 * True from the end of a drag that starts a settle until the settle finishes. It makes sure
	 * scrollViewDidEndDecelerating is sent only once, and only for a deceleration that was
	 * announced.
	 */
	private boolean decelerating;

	// Moves the content along the scroller until it stops
	private final Runnable settle = new Runnable()
	{
		@Override
		public void run()
		{
			// computeScrollOffset returns false once the run has finished. Each scrollTo that
			// changes the offset reaches the delegate through onScrollChanged.
			boolean more = scroller.computeScrollOffset();
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			if (more && !scroller.isFinished()) {
				postOnAnimation(this);
			} else if (decelerating) {
				decelerating = false;
				if (delegate != null) delegate.scrollViewDidEndDecelerating(ScrollView.this);
			}
		}
	};

	public ScrollView(Context context)
	{
		super(context);
		scroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public Point contentOffset()
	{
		return new Point(getScrollX(), getScrollY());
	}

	/** Moves to the offset at once: the callers never animate. */
	public void setContentOffset(Point contentOffset, boolean animated)
	{
		// Stops any settle in progress, so it cannot carry the content away from the new offset.
		scroller.forceFinished(true);
		removeCallbacks(settle);
		scrollTo((int)contentOffset.x, (int)contentOffset.y);
	}

	public Size contentSize()
	{
		return contentSize;
	}

	public void setContentSize(Size contentSize)
	{
		this.contentSize = contentSize;
	}

	public void setPagingEnabled(boolean pagingEnabled)
	{
		this.pagingEnabled = pagingEnabled;
	}

	public void setDelegate(ScrollViewDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// Every offset change reaches the delegate, whether it comes from a drag, a settle or
		// setContentOffset.
		if (delegate != null) delegate.scrollViewDidScroll(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// While touches are not intercepted, the children get every touch.
		if (!interceptTouches) return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				// A touch during deceleration catches the content and starts a drag
				dragging = false;
				if (!scroller.isFinished()) {
					scroller.forceFinished(true);
					decelerating = false;
					beginDragging(event.getX());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Past the slop, a drag begins. Returning true then takes the rest of the gesture
				// from the child, which receives ACTION_CANCEL.
				if (!dragging && Math.abs(event.getX() - downX) > touchSlop) beginDragging(event.getX());
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!interceptTouches) return false;
		// One tracker is used per gesture; it is created on first use and recycled on release or
		// cancel.
		if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(event.getX() - downX) > touchSlop) beginDragging(event.getX());
				if (dragging) {
					// For example, at scrollX 300, a finger moving from 500 to 460 scrolls to 340,
					// kept within 0 and maxScrollX.
					int x = Math.max(0, Math.min(maxScrollX(), getScrollX() + Math.round(lastX - event.getX())));
					lastX = event.getX();
					scrollTo(x, getScrollY());
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The velocity is in pixels per second, capped at the system's maximum fling
				// speed.
				velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
				float velocity = velocityTracker.getXVelocity();
				velocityTracker.recycle();
				velocityTracker = null;
				// A cancelled gesture ends with no velocity, so with paging it settles on the
				// nearest page.
				if (dragging) endDragging(event.getActionMasked() == MotionEvent.ACTION_UP ? velocity : 0);
				break;
		}
		// Consuming every event, including ACTION_DOWN, keeps the later moves of the gesture
		// coming here.
		return true;
	}

	private void beginDragging(float x)
	{
		dragging = true;
		lastX = x;
		removeCallbacks(settle);
		// Stops ancestors from intercepting the rest of the gesture.
		if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
		if (delegate != null) delegate.scrollViewWillBeginDragging(this);
	}

	private void endDragging(float velocity)
	{
		dragging = false;
		boolean fling = Math.abs(velocity) > minimumFlingVelocity;
		int width = getWidth();
		if (pagingEnabled && width > 0) {
			// The nearest page, or on a fling the next page in the fling's direction
			float page = getScrollX() / (float)width;
			// For example, with a width of 1000 and scrollX 1400, page is 1.4. Without a fling the
			// target is round(1.4) = 1. A fling with negative velocity gives ceil = 2, and one
			// with positive velocity gives floor = 1.
			int target = fling ? (int)(velocity < 0 ? Math.ceil(page) : Math.floor(page)) : Math.round(page);
			// The target is kept within the content, so a fling on the last page stays on it.
			int targetX = Math.max(0, Math.min(maxScrollX(), target * width));
			scroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), 0);
		} else {
			// Without paging, the content stops where the finger let go, with no momentum.
			scroller.forceFinished(true);
		}

		// There is a deceleration only when the scroller has somewhere to go. Releasing exactly on
		// a page boundary sends no deceleration callbacks.
		decelerating = !scroller.isFinished() && scroller.getFinalX() != getScrollX();
		if (delegate != null) delegate.scrollViewDidEndDragging(this, decelerating);
		if (decelerating) {
			if (delegate != null) delegate.scrollViewWillBeginDecelerating(this);
			postOnAnimation(settle);
		} else {
			// A zero-distance startScroll leaves the scroller unfinished. The next ACTION_DOWN
			// would then take it for a running deceleration and start a drag at once.
			scroller.forceFinished(true);
		}
	}

	private int maxScrollX()
	{
		// For example, content 3000 wide in a view 1000 wide allows up to 2000. Content narrower
		// than the view gives 0.
		return Math.max(0, Math.round(contentSize().width) - getWidth());
	}
}
