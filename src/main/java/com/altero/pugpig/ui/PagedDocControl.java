package com.altero.pugpig.ui;


public class PagedDocControl {
	public String stringByEvaluatingScript(String script) {
		return null;
	}
}
