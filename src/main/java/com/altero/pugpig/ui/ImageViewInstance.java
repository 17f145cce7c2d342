package com.altero.pugpig.ui;


public class ImageViewInstance extends android.widget.FrameLayout {
	public ImageViewInstance(android.content.Context c) {
		super(c);
	}
	public Object initWithController(ImageViewController c, int numberOfPages) {
		return null;
	}
	public void setPageNumber(int p) {
	}
	public int pageNumber() {
		return 0;
	}
	public void setCaption(String s) {
	}
	public void setCopyright(String s) {
	}
	public void setImage(android.graphics.Bitmap b) {
	}
	public android.graphics.Bitmap image() {
		return null;
	}
	public void refresh() {
	}
}
