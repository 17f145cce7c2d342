/*
 * An indeterminate spinner whose tint is ColorUtils' text colour for a given background, so it
 * contrasts with that background.
 */
package com.altero.pugpig.ui;

import android.content.res.ColorStateList;

import com.altero.pugpig.util.ColorUtils;

/**
 * A spinning indicator; setStyleForColor tints it to contrast with the given background colour.
 */
public class ActivityIndicatorView extends android.widget.ProgressBar {
	public ActivityIndicatorView(android.content.Context c) {
		super(c);
		setIndeterminate(true);
	}
	
	public void setStyleForColor(int color) {
		// Takes the background colour, not the tint; the tint is derived from it.
		setIndeterminateTintList(ColorStateList.valueOf(ColorUtils.textColorForBackgroundColor(color)));
	}
}
