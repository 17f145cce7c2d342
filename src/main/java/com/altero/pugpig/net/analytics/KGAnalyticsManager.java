package com.altero.pugpig.net.analytics;


public class KGAnalyticsManager {
	public static KGAnalyticsManager sharedInstance() {
		return null;
	}
	public void trackBackgroundPushReceived() {
	}
	public void trackBackgroundDownloadDeferred() {
	}
	public void trackBackgroundPushFailed(String reason) {
	}
}
