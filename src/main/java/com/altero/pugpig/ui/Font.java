package com.altero.pugpig.ui;


public class Font {
	public android.graphics.Typeface typeface;
	public float size;
	public Font(String name, int style, float size) {
	}
	public Font(android.graphics.Typeface t, float size) {
	}
}
