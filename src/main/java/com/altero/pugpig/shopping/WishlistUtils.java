package com.altero.pugpig.shopping;


public class WishlistUtils {
	public static void shareListByEmail() {
	}
	public static void confirmClearAll() {
	}
}
