/*
 * Resolves a relative resource path against the "DynamicBundle" folder in the app's files
 * directory, and answers only for regular files.
 */
package com.altero.pugpig.net;

import android.content.Context;

import com.altero.pugpig.app.Application;

import java.io.File;

/**
 * The app's dynamic bundle: a folder under the app's files directory where a downloaded bundle is
 * unpacked. Its files override the ones packaged with the app.
 */
public class PPDynamicBundleManager {

	private static final String BUNDLE_FOLDER = "DynamicBundle";

	// The absolute path of the file at that relative path in the bundle folder, or null when the
	// bundle holds no such file.
	public static String pathForResource(String p) {
		Context context = Application.context();
		if (context == null || p == null) {
			return null;
		}
		// p is joined as a relative path: "css/app.css" gives "<files>/DynamicBundle/css/app.css".
		// A directory at that path counts as missing.
		File file = new File(new File(context.getFilesDir(), BUNDLE_FOLDER), p);
		return file.isFile() ? file.getAbsolutePath() : null;
	}
}
