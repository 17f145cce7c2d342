/*
 * A mutable frame made of an origin Point and a Size; the empty constructor gives a zero frame.
 */
package com.altero.pugpig.ui;

/** An origin and a size. */
public class Rect {
	public Point origin;
	public Size size;

	public Rect() {
		this(0, 0, 0, 0);
	}

	public Rect(float x, float y, float w, float h) {
		origin = new Point(x, y);
		size = new Size(w, h);
	}
}
