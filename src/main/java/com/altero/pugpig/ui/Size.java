/*
 * A mutable pair of float width and height; equals compares both fields exactly.
 */
package com.altero.pugpig.ui;

/** A width and height, equal by value. */
public class Size {
	public float width;
	public float height;

	public Size(float w, float h) {
		width = w;
		height = h;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Size && ((Size)o).width == width && ((Size)o).height == height;
	}
}
