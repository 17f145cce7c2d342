package com.altero.pugpig.ui;


public class ProgressView extends android.widget.ProgressBar {
	public ProgressView(android.content.Context c) {
		super(c);
	}
	public void setProgress(float p) {
	}
}
