package com.urbanairship.analytics;

import android.util.Log;

import java.util.ArrayList;

/**
 * Stand-in for the Airship SDK's Analytics (no registry here serves the SDK): keeps each event it
 * is given and logs it.
 */
public class Analytics {
	private final ArrayList<Event> events = new ArrayList<Event>();

	/**
	 * Only keeps and logs the event; the Airship SDK uploads it.
	 */
	public synchronized void addEvent(Event e) {
		events.add(e);
		Log.i("UAirship", "Analytics.addEvent: " + e);
	}
}
