package com.altero.pugpig.ui;


public class Rect {
	public Point origin;
	public Size size;
	public Rect() {
	}
	public Rect(float x, float y, float w, float h) {
	}
}
