package com.altero.pugpig.net;

import java.net.URL;

public class Document {
	public static String UnpackCompletedNotification;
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
	public void sendPageUpdateNotificationForURL(URL url) {
	}
}
