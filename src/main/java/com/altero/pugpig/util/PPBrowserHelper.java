package com.altero.pugpig.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;

import java.net.URL;

public class PPBrowserHelper {
	/** Opens the URL in the browser, in a new task; a null URL opens nothing. */
	public static void openURL(URL url) {
		if (url == null)
			return;
		Context context = Application.context();
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
