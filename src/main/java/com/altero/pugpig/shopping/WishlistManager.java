package com.altero.pugpig.shopping;

import java.util.ArrayList;

public class WishlistManager {
	public static WishlistManager sharedManager() {
		return null;
	}
	public ArrayList wishlist() {
		return null;
	}
	public Runnable addOnChangeListener(Runnable r) {
		return null;
	}
	public void removeOnChangeListener(Runnable r) {
	}
}
