package com.urbanairship;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;

public class UAirship {
	public static UAirship shared() {
		return null;
	}
	public PushManager getPushManager() {
		return null;
	}
	public NamedUser getNamedUser() {
		return null;
	}
	public Analytics getAnalytics() {
		return null;
	}
}
