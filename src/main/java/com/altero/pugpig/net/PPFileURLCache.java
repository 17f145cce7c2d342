package com.altero.pugpig.net;


public class PPFileURLCache {
	public static void addRewrite(String fileRegex, String find, String replace) {
	}
}
