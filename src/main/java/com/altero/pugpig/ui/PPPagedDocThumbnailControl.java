package com.altero.pugpig.ui;


public class PPPagedDocThumbnailControl {
	public EdgeInsets pageBorders() {
		return null;
	}
	public EdgeInsets pageSeparation() {
		return null;
	}
	public Size pageSize() {
		return null;
	}
	public float leftHorizontalPadding() {
		return 0;
	}
	public float fullWidth() {
		return 0;
	}
	public int numberOfThumbs() {
		return 0;
	}
	public int thumbNumber() {
		return 0;
	}
	public android.graphics.Bitmap thumbImageForThumbNumber(int i) {
		return null;
	}
	public boolean showReflection() {
		return false;
	}
}
