/*
 * Lets a TextView take a Font and EdgeInsets and give them back. getFont and getEdgeInsets build
 * new objects from the current typeface, pixel text size and padding, so editing what they return
 * does not change the label.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text label whose font is a theme Font and whose edge insets are its padding.
 */
public class Label extends TextView {

	public Label(Context c) {
		super(c);
	}

	public void setFont(Font f) {
		setTypeface(f.typeface);
		// Font sizes are already in pixels.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, f.size);
	}

	public Font getFont() {
		return new Font(getTypeface(), getTextSize());
	}

	public EdgeInsets getEdgeInsets() {
		return new EdgeInsets(getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight());
	}

	public void setEdgeInsets(EdgeInsets e) {
		// The cast truncates fractional insets; for example, 2.7 becomes 2.
		setPadding((int)e.left, (int)e.top, (int)e.right, (int)e.bottom);
	}

	// The height of the given number of lines in the label's font, plus the top and bottom insets.
	public float getExpectedHeight(int lines) {
		return getLineHeight() * lines + getPaddingTop() + getPaddingBottom();
	}
}
