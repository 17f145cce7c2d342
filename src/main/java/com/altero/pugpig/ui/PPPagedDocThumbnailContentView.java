/*
 * Draws a horizontal strip of page thumbnails, each with a border and optionally a faded, mirrored
 * reflection underneath. onDraw asks the attached control for page size, padding, separation, slot
 * width and thumbnail bitmaps, and works out which slot indices cross the visible width. For each
 * valid slot it calls drawImage, which draws the bitmap or a white fill and then the borders, and
 * then drawReflection. The fade paint and the height it was built for live in static fields, so
 * every instance shares one gradient and rebuilds it only when the reflection height changes.
 * setControl must be called before the first draw, because onDraw and drawImage dereference the
 * control.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.util.BitmapUtils;

public class PPPagedDocThumbnailContentView extends View {

	private PPPagedDocThumbnailControl _control;

	public PPPagedDocThumbnailContentView(Context context) {
		super(context);
	}

	public PPPagedDocThumbnailContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PPPagedDocThumbnailContentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only negative inset components widen the frame outward: a left inset of -2 moves x left by 2
	 * and adds 2 to the width, while a positive inset leaves the frame alone. Each strip's
	 * thickness is the absolute value of its inset, so the four rectangles lie along the inside
	 * edges of that frame and are filled with the paint as passed in.
	 */
	private void drawBordersInFrame(Rect rect, EdgeInsets visibleEdge, Canvas context, Paint p)
	{	
		float x = rect.origin.x + Math.min(0, visibleEdge.left);
		float y = rect.origin.y + Math.min(0, visibleEdge.top);
		float width = rect.size.width - Math.min(0, visibleEdge.left) - Math.min(0, visibleEdge.right);
		float height = rect.size.height - Math.min(0, visibleEdge.top) - Math.min(0, visibleEdge.bottom);

		Rect topEdge    = new Rect(x, y, width, Math.abs(visibleEdge.top));
		Rect bottomEdge = new Rect(x, y + height - Math.abs(visibleEdge.bottom), width, Math.abs(visibleEdge.bottom));
		Rect leftEdge   = new Rect(x, y, Math.abs(visibleEdge.left), height);
		Rect rightEdge  = new Rect(x + width - Math.abs(visibleEdge.right), y, Math.abs(visibleEdge.right), height);
		
		context.drawRect(topEdge.origin.x, topEdge.origin.y,
				topEdge.origin.x + topEdge.size.width, 
				topEdge.origin.y + topEdge.size.height,
				p);
		context.drawRect(bottomEdge.origin.x, bottomEdge.origin.y,
				bottomEdge.origin.x + bottomEdge.size.width,
				bottomEdge.origin.y + bottomEdge.size.height,
				p);
		context.drawRect(leftEdge.origin.x, leftEdge.origin.y,
				leftEdge.origin.x + leftEdge.size.width,
				leftEdge.origin.y + leftEdge.size.height,
				p);
		context.drawRect(rightEdge.origin.x, rightEdge.origin.y,
				rightEdge.origin.x + rightEdge.size.width,
				rightEdge.origin.y + rightEdge.size.height,
				p);
	}

	private void drawImage(Bitmap bitmap, Rect drawInRect, Canvas context, Paint temp)
	{
		if (bitmap != null) {
			// The rect's size is replaced by the bitmap's own pixel size, so the bitmap and its
			// borders follow the bitmap's dimensions rather than the page size requested by
			// onDraw.
			drawInRect.size = new Size(bitmap.getWidth(), bitmap.getHeight());
			BitmapUtils.drawInRect(bitmap, drawInRect, context);
		} else {
			// With no bitmap, an opaque white rectangle fills the slot as a placeholder.
			temp.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
			context.drawRect(drawInRect.origin.x, drawInRect.origin.y,
					drawInRect.origin.x + drawInRect.size.width,
					drawInRect.origin.y + drawInRect.size.height,
					temp);
		}

		// Now draw the borders
		drawBordersInFrame(drawInRect, _control.pageBorders(), context, temp);
	}
	
	/**
	 * Shared by all instances; s_cachedHeight starts at -1 so the first onDraw always builds the
	 * gradient, and drawReflection relies on onDraw having set s_cachedFade first.
	 */
	private static Paint s_cachedFade = null;
	private static float s_cachedHeight = -1;

	/**
	 * Cuts an excerpt from the bitmap's bottom-left that is rect.width wide and twice rect.height
	 * tall; the matrix flips it vertically and halves it in both directions. A copy is then
	 * painted with the fade using DST_IN, which multiplies its alpha by the gradient. For a rect
	 * height of 20, rows from height-40 down to the bottom are taken and shrink to 20 flipped
	 * rows. Any exception, such as an excerpt reaching outside the bitmap, is swallowed and no
	 * reflection appears.
	 */
	private void drawReflection(Bitmap bitmap, Rect rect, Canvas context)
	{
		if (bitmap == null)
			return;
		
		try {
			Bitmap tmpImg;
			Matrix matrix = new Matrix();
			matrix.setScale(0.5f, -0.5f);
			tmpImg = Bitmap.createBitmap(bitmap,
					0,
					(int)(bitmap.getHeight() - rect.size.height * 2), 
					(int)rect.size.width, 
					(int)rect.size.height * 2, 
					matrix, 
					false);
		
			Bitmap destBits = Bitmap.createBitmap(tmpImg.getWidth(), tmpImg.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas tmpContext = new Canvas(destBits);


			tmpContext.drawBitmap(tmpImg, 0,  0, null);
			tmpContext.drawRect(0, 0, tmpImg.getWidth(), tmpImg.getHeight(), s_cachedFade);

			BitmapUtils.drawInRect(destBits, rect, context);
		} catch (Exception e) {
			// ignore for the moment
		}
	}

	private Paint tempPaint = new Paint();
	private Rect tempRect = new Rect();
	/**
	 * Overwrites and returns the single shared tempRect, so a returned rect is only valid until
	 * the next call; onDraw reads everything it needs from bounds before the loop reuses the rect
	 * for thumbnails.
	 */
	private Rect reuseRect(float x, float y, float w, float h) 
	{
		tempRect.origin.x = x;
		tempRect.origin.y = y;
		tempRect.size.width = w;
		tempRect.size.height = h;
		return tempRect;
	}

	@Override 
	protected void onDraw(Canvas context)
	{
		Rect bounds = reuseRect(getLeft(), getTop(), getWidth(), getHeight());

		// Calculate the rect in our space
		Size pageSize = _control.pageSize();

		float scrollOffsetX = bounds.origin.x - _control.leftHorizontalPadding() +
				_control.pageSeparation().left +
				_control.pageBorders().left;
		// Centres the page vertically in the view: a view 300 high with a page 200 high gives a
		// top of 50.
		float baseImageY = (bounds.size.height - pageSize.height) * 0.5f; // Set the top and bottom bounds to match the larger of this
		// The reflection takes 10% of the page height and the image the remaining 90%: a page 200
		// high gives a reflection of 20 and an image of 180.
		float reflectionHeight = pageSize.height * 0.1f;
		float entireWidth = _control.fullWidth();
		// Range of thumb slots that overlap the view. Example: entireWidth 100, scrollOffsetX 250,
		// width 300 gives start 2 and end ceil(5.5) = 6, so thumbs 2 to 5.
		int startImage = (int)Math.floor(scrollOffsetX / entireWidth);
		int endImage = (int)Math.ceil((bounds.size.width + scrollOffsetX) / entireWidth);

		float imageWidth = pageSize.width;
		float imageHeight = pageSize.height - reflectionHeight;

		// Resetting returns the paint to its defaults, so a colour set by an earlier draw does not
		// carry into this pass.
		tempPaint.reset();

		Paint fade;
		fade = s_cachedFade;
		if (fade == null) {
			fade = new Paint();
			s_cachedFade = fade;  // Remember for reuse
		}
		// The gradient runs from y 0 to reflectionHeight in the reflection bitmap's own
		// coordinates, so it only needs rebuilding when that height changes.
		if (s_cachedHeight != reflectionHeight) {
			fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

			fade.setShader(new LinearGradient( 0, 0, 0, reflectionHeight, 0x40FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));

			s_cachedHeight = reflectionHeight;
		}

		// Reflections are drawn by flipping the bottom of the image below it and fading it out

		for(int i = startImage; i < endImage; i++) {
			// Skips indices before the first thumb or past the last, and also leaves empty the
			// slot whose index equals thumbNumber().
			if ( (i >= 0 && i < _control.numberOfThumbs()) && i != _control.thumbNumber()) {
				// Slot left edge in view coordinates: with i 3, slot width 100 and scrollOffsetX
				// 250, x is 50.
				float x = i * entireWidth - scrollOffsetX;
				float y = baseImageY;

				Bitmap image = _control.thumbImageForThumbNumber(i);
				drawImage(image, reuseRect(x, y, imageWidth, imageHeight), context, tempPaint);
				if (_control.showReflection()) {
					drawReflection(image, reuseRect(x, y + imageHeight, imageWidth, reflectionHeight), context);
				}
			}
		}
	}
	public void setControl(PPPagedDocThumbnailControl _control) {
		this._control = _control;
	}
}
