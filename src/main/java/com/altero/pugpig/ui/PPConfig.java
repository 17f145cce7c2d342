/*
 * Reads the app's feature switches from boolean resources through the application context. Each
 * switch is read on every call and never cached, and one lazily created shared instance is handed
 * out.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;

/** The app's feature switches, bool resources named pugpig_config_enable_*. */
public class PPConfig {
	private static PPConfig sharedConfig;

	/**
	 * Synchronized, so two threads asking at the same time still create only one instance.
	 */
	public static synchronized PPConfig sharedConfig() {
		if (sharedConfig == null)
			sharedConfig = new PPConfig();
		return sharedConfig;
	}

	private boolean bool(int id) {
		// Reading the resource on each call means the current resource configuration always
		// decides the answer.
		return Application.context().getResources().getBoolean(id);
	}

	public boolean enableDownloadNotifications() {
		return bool(R.bool.pugpig_config_enable_download_notifications);
	}
	public boolean enableDocPicker() {
		return bool(R.bool.pugpig_config_enable_doc_picker);
	}
	public boolean enableSearch() {
		return bool(R.bool.pugpig_config_enable_search);
	}
	public boolean enableNightMode() {
		return bool(R.bool.pugpig_config_enable_night_mode);
	}
	public boolean enableTextResize() {
		return bool(R.bool.pugpig_config_enable_text_resize);
	}
	public boolean enableWishlist() {
		return bool(R.bool.pugpig_config_enable_wishlist);
	}
}
