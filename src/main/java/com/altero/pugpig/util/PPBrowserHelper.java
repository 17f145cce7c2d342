/*
 * Hands a URL to Android's intent system to open outside the app.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;

import java.net.URL;

public class PPBrowserHelper {
	/** Opens the URL with the app that views it (the browser for web links), in a new task; null opens nothing. */
	public static void openURL(URL url) {
		if (url == null)
			return;
		Context context = Application.context();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
		// The application context is not an activity, so starting an activity from it needs a new
		// task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
