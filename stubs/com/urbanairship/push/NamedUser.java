package com.urbanairship.push;

import android.util.Log;

/**
 * Stand-in for the Airship SDK's NamedUser (no registry here serves the SDK): keeps the id and
 * logs it.
 */
public class NamedUser {
	private String id;

	/**
	 * Stored locally only; the Airship SDK also associates the channel remotely.
	 */
	public synchronized void setId(String id) {
		this.id = id;
		Log.i("UAirship", "NamedUser.setId: " + id);
	}
}
