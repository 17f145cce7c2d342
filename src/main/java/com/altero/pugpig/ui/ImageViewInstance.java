package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.util.ColorUtils;

/**
 * One page of an ImageViewController: the image scaled to fit, the caption along the bottom and
 * the copyright line. The labels are styled like the controller's caption and copyright labels.
 * When the controller shows a position indicator, the page's position ("2 / 3") stands at the top
 * left in the copyright's font, in a text colour for the controller's background.
 * When the caption does not overlay the image, the image fits into the space above it.
 */
public class ImageViewInstance extends FrameLayout
{
	/**
	 * This is the source of all styling, read again on every refresh. It stays null until
	 * initWithController runs, and the layout overrides check it for that reason.
	 */
	private ImageViewController controller;
	private ImageView imageView;
	private Label captionLabel;
	private Label copyrightLabel;
	private Label positionLabel;
	private Bitmap image;
	private String caption;
	private String copyright;
	/**
	 * The page number is zero-based, and -1 means it has not been set. refresh shows pageNumber +
	 * 1, so an unset page reads "0 / n".
	 */
	private int pageNumber = -1;
	private int numberOfPages;

	public ImageViewInstance(Context context)
	{
		super(context);
	}

	public Object initWithController(ImageViewController controller, int numberOfPages)
	{
		this.controller = controller;
		this.numberOfPages = numberOfPages;

		imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imageView);

		captionLabel = new Label(getContext());
		addView(captionLabel);

		copyrightLabel = new Label(getContext());
		addView(copyrightLabel);

		positionLabel = new Label(getContext());
		addView(positionLabel);

		return this;
	}

	public int pageNumber()
	{
		return pageNumber;
	}

	public void setPageNumber(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}

	public void setCaption(String caption)
	{
		this.caption = caption;
	}

	public void setCopyright(String copyright)
	{
		this.copyright = copyright;
	}

	public Bitmap image()
	{
		return image;
	}

	public void setImage(Bitmap image)
	{
		this.image = image;
	}

	/** Shows the page's image, caption and copyright as set, and its position when the controller shows it. */
	public void refresh()
	{
		setBackgroundColor(controller.backgroundColor());
		imageView.setImageBitmap(image);
		styleLabel(captionLabel, controller.captionLabel(), caption);
		styleLabel(copyrightLabel, controller.copyrightLabel(), copyright);
		positionLabel.setFont(controller.copyrightLabel().getFont());
		positionLabel.setEdgeInsets(controller.copyrightEdgeInsets());
		positionLabel.setTextColor(ColorUtils.textColorForBackgroundColor(controller.backgroundColor()));
		// For example, pageNumber 1 of 3 pages gives "2 / 3".
		positionLabel.setText((pageNumber + 1) + " / " + numberOfPages);
		positionLabel.setVisibility(controller.showsPositionIndicator() ? VISIBLE : GONE);
		setVisibility(VISIBLE);
		// Label texts and visibilities may have changed, and with them the caption's height and so
		// the image's height, so both measuring and drawing run again.
		requestLayout();
		invalidate();
	}

	/**
	 * Copies the template label's look onto the page's label. When the template has a null font or
	 * null insets, the label keeps its own.
	 */
	private static void styleLabel(Label label, Label template, String text)
	{
		if (template.getFont() != null) label.setFont(template.getFont());
		label.setTextColor(template.getTextColors());
		// Only a plain colour background carries over; any other kind of background drawable
		// becomes transparent.
		label.setBackgroundColor(ViewUtils.getBackgroundColor(template));
		// A template with no line limit (0) leaves the lines unlimited
		label.setMaxLines(template.getMaxLines() > 0 ? template.getMaxLines() : Integer.MAX_VALUE);
		label.setEllipsize(template.getEllipsize());
		label.setShadowLayer(template.getShadowRadius(), template.getShadowDx(), template.getShadowDy(), template.getShadowColor());
		if (template.getEdgeInsets() != null) label.setEdgeInsets(template.getEdgeInsets());
		label.setRotation(template.getRotation());
		label.setText(text);
		// A null or empty text hides the label with GONE, which onMeasure then counts as zero
		// caption height.
		label.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The view takes whatever size the parent offers, whatever the measure mode is.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (controller == null) return;

		int captionHeight = 0;
		if (captionLabel.getVisibility() != GONE) {
			// The caption gets the full width and at most the full height, so a long caption can
			// cover the whole page.
			captionLabel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			captionHeight = captionLabel.getMeasuredHeight();
		}
		// For example, a height of 800 and a caption 120 high leave 680 for the image. Math.max
		// keeps the result at 0 when the caption is taller than the page.
		int imageHeight = controller.captionOverlaysImage() ? height : Math.max(0, height - captionHeight);
		imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
		// A turned copyright line runs along the image's height
		int copyrightLength = copyrightLabel.getRotation() != 0 ? imageHeight : width;
		copyrightLabel.measure(MeasureSpec.makeMeasureSpec(copyrightLength, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		positionLabel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (controller == null) return;
		int width = right - left;
		int height = bottom - top;
		// The image starts at the top. Without the caption overlay it ends exactly where the
		// caption begins, because both come from the same measured caption height.
		imageView.layout(0, 0, width, imageView.getMeasuredHeight());
		captionLabel.layout(0, height - captionLabel.getMeasuredHeight(), width, height);
		// The position label sits at the top left at its own measured size.
		positionLabel.layout(0, 0, positionLabel.getMeasuredWidth(), positionLabel.getMeasuredHeight());

		int copyrightWidth = copyrightLabel.getMeasuredWidth();
		int copyrightHeight = copyrightLabel.getMeasuredHeight();
		if (copyrightLabel.getRotation() != 0) {
			// Turned about its top-left corner placed at the right edge, it runs down that edge
			copyrightLabel.setPivotX(0);
			copyrightLabel.setPivotY(0);
			copyrightLabel.layout(width, 0, width + copyrightWidth, copyrightHeight);
		} else {
			copyrightLabel.layout(width - copyrightWidth, 0, width, copyrightHeight);
		}
	}
}
