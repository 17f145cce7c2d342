/*
 * Keeps an alert's text until show is called. show moves to the main thread if needed and builds
 * the dialog on whichever activity is on top at that moment.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPLog;

/**
 * An alert with a title, a message and one button, shown as an AlertDialog on the activity on top.
 * The delegate is kept for the callers' signature; the button only dismisses the alert.
 */
public class AlertView {
	private final String title;
	private final String message;
	private final String cancelButtonTitle;

	public AlertView(String title, String message, Object delegate, String cancelButtonTitle) {
		this.title = title;
		this.message = message;
		this.cancelButtonTitle = cancelButtonTitle;
	}

	/** Shows the alert on the main thread (at once when called there). */
	public void show() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Dispatch.mainQueue().post(new Runnable() {
				public void run() {
					// Reposts this same method, which then passes the looper check and runs the
					// rest.
					show();
				}
			});
			return;
		}
		Activity activity = Application.topActivity();
		// The alert is only logged and dropped; nothing queues it to show later.
		if (activity == null || activity.isFinishing()) {
			PPLog.Log("AlertView: no activity on top to show \"%s\"", title);
			return;
		}
		// A null click listener means the single button just dismisses the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(cancelButtonTitle, null)
				.show();
	}
}
