/*
 * Four public float insets, which the constructor takes in top, left, bottom, right order.
 */
package com.altero.pugpig.ui;

public class EdgeInsets {
	public float top;
	public float left;
	public float bottom;
	public float right;

	public EdgeInsets(float top, float left, float bottom, float right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
}
