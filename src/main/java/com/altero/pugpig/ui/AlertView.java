package com.altero.pugpig.ui;


public class AlertView {
	public AlertView(String title, String message, Object delegate, String cancelButtonTitle) {
	}
	public void show() {
	}
}
