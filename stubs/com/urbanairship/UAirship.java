package com.urbanairship;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;

/**
 * Stand-in for the Airship (Urban Airship) Android SDK, which no package registry here serves.
 * Only the members this project calls. The push manager keeps the device's tags and tag groups,
 * the named user keeps its id and the analytics keeps the events it is given; each logs what it
 * received under the tag "UAirship" so a run can read it.
 */
public class UAirship {
	private static UAirship shared;
	private final PushManager pushManager = new PushManager();
	private final NamedUser namedUser = new NamedUser();
	private final Analytics analytics = new Analytics();

	/**
	 * Created on first call; the Airship SDK requires takeOff before shared().
	 */
	public static synchronized UAirship shared() {
		if (shared == null) {
			shared = new UAirship();
		}
		return shared;
	}

	public PushManager getPushManager() {
		return pushManager;
	}

	public NamedUser getNamedUser() {
		return namedUser;
	}

	public Analytics getAnalytics() {
		return analytics;
	}
}
