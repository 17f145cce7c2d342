package com.urbanairship.analytics;


public class Analytics {
	public void addEvent(Event e) {
	}
}
