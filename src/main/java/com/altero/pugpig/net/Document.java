package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

import java.net.URL;

public class Document {
	public static String UnpackCompletedNotification = "DocumentUnpackCompletedNotification";
	public static String PageUpdateNotification = "DocumentPageUpdateNotification";
	public String uuid() {
		return null;
	}
	public String name() {
		return null;
	}
	public int state() {
		return 0;
	}
	public float downloadProgress() {
		return 0;
	}
	public boolean requiresAuthorisation() {
		return false;
	}
	public void addObserver(Object observer, String keyPath, int options, Object context) {
	}
	public void removeObserver(Object observer, String keyPath) {
	}
	/** Tells observers that the page at url (e.g. just unpacked into the cache) has changed. */
	public void sendPageUpdateNotificationForURL(URL url) {
		Dictionary info = new Dictionary();
		info.setURLString(url, "url");
		NotificationCenter.postNotification(PageUpdateNotification, this, info);
	}
}
