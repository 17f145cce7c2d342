package com.altero.pugpig.ui;


public class PPConfig {
	public static PPConfig sharedConfig() {
		return null;
	}
	public boolean enableDownloadNotifications() {
		return false;
	}
	public boolean enableDocPicker() {
		return false;
	}
	public boolean enableSearch() {
		return false;
	}
	public boolean enableNightMode() {
		return false;
	}
	public boolean enableTextResize() {
		return false;
	}
	public boolean enableWishlist() {
		return false;
	}
}
