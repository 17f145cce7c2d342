/*
 * Maps a fraction from 0 to 1 onto MAX integer steps of a determinate horizontal bar.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar whose progress is a fraction from 0 to 1.
 */
public class ProgressView extends ProgressBar {

	private static final int MAX = 10000;

	public ProgressView(Context c) {
		super(c, null, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(false);
		setMax(MAX);
	}

	public void setProgress(float p) {
		// For example, 0.25 becomes 2500 of 10000, and 0.33333 rounds to 3333.
		setProgress(Math.round(p * MAX));
	}
}
