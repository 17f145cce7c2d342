package com.altero.pugpig.ui;


public class Size {
	public float width;
	public float height;
	public Size(float w, float h) {
	}
}
