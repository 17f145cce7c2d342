/*
 * Pairs an Android Typeface with a float size. The constructor that takes a name and a style
 * builds the typeface through Typeface.create.
 */
package com.altero.pugpig.ui;

import android.graphics.Typeface;

/** A typeface and its size in pixels. */
public class Font {
	public Typeface typeface;
	public float size;

	public Font(String name, int style, float size) {
		this(Typeface.create(name, style), size);
	}

	public Font(Typeface t, float size) {
		this.typeface = t;
		this.size = size;
	}
}
