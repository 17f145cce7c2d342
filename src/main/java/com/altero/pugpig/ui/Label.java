package com.altero.pugpig.ui;


public class Label extends android.widget.TextView {
	public Label(android.content.Context c) {
		super(c);
	}
	public void setFont(Font f) {
	}
	public Font getFont() {
		return null;
	}
	public EdgeInsets getEdgeInsets() {
		return null;
	}
	public void setEdgeInsets(EdgeInsets e) {
	}
	public float getExpectedHeight(int lines) {
		return 0;
	}
}
