package com.altero.pugpig.ui;


public class PPTextView extends android.widget.TextView {
	public PPTextView(android.content.Context c, android.util.AttributeSet a) {
		super(c, a);
	}
	public void setFont(Font f) {
	}
	public void autoFit(boolean maxLines) {
	}
	public void setFontSize(float size) {
	}
}
