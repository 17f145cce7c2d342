/*
 * Keeps two sizes: fontSize, the size that was asked for, and the view's current text size, which
 * auto-fit may shrink below it. After each layout, when auto-fit is on, onLayout searches downward
 * from fontSize for a size at which the text fits the allowed lines at the current width. It then
 * applies that size only if it differs from the current one.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view declared in XML that styles itself from the theme through its theme attributes
 * (theme_prefix, font_typeface, ...), and can shrink its text to fit its maximum lines.
 */
public class PPTextView extends TextView {

	private boolean autoFit;
	/**
	 * The fitting search always starts from this size, so text that gets shorter can grow back to
	 * it.
	 */
	private float fontSize;

	public PPTextView(Context c, AttributeSet a) {
		super(c, a);
		// Read before the attribute set is applied, so any size that styling sets through
		// setFontSize replaces it.
		fontSize = getTextSize();
		PPTheme.styleViewFromAttributeSet(this, c, a);
	}

	public void setFont(Font f) {
		setTypeface(f.typeface);
		setFontSize(f.size);
	}

	// The size is in pixels.
	public void setFontSize(float size) {
		fontSize = size;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	// When on, the text is shrunk from the font size until it fits in the view's maximum lines
	// (one line when no maximum is set).
	public void autoFit(boolean enabled) {
		autoFit = enabled;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The text width leaves out the compound padding, which is the padding plus any drawables.
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (autoFit && width > 0 && getText().length() > 0) {
			// A maximum of Integer.MAX_VALUE also counts as no maximum.
			int lines = getMaxLines() > 0 && getMaxLines() < Integer.MAX_VALUE ? getMaxLines() : 1;
			// A copy of the paint, so trying out sizes does not change the paint the view draws
			// with.
			TextPaint paint = new TextPaint(getPaint());
			float size = fontSize;
			while (size > 1) {
				paint.setTextSize(size);
				// For example, with a font size of 20 and text that needs two lines until size 17,
				// the loop tries 20, 19, 18 and 17 and stops at 17. Text that never fits stops at
				// size 1.
				if (StaticLayout.Builder.obtain(getText(), 0, getText().length(), paint, width).build().getLineCount() <= lines) {
					break;
				}
				size -= 1;
			}
			// setTextSize with a new value asks for another layout, so setting it only when it
			// changes keeps this from running in a loop.
			if (size != getTextSize()) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		}
	}
}
