package com.urbanairship.push;

import android.util.Log;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the Airship SDK's PushManager (no registry here serves the SDK): keeps the device's
 * tags and tag groups and logs each change with the whole kept set.
 */
public class PushManager {
	private Set<String> tags = new TreeSet<String>();
	private final Map<String, Set<String>> tagGroups = new TreeMap<String, Set<String>>();

	public TagGroupsEditor editTagGroups() {
		return new TagGroupsEditor(this);
	}

	public synchronized Set<String> getTags() {
		return new TreeSet<String>(tags);
	}

	/**
	 * Only stored and logged; the Airship SDK also sends the tags to its servers.
	 */
	public synchronized void setTags(Set<String> tags) {
		this.tags = new TreeSet<String>(tags);
		Log.i("UAirship", "PushManager.setTags: " + this.tags);
	}

	synchronized void applyTagGroups(Map<String, Set<String>> changes) {
		tagGroups.putAll(changes);
		Log.i("UAirship", "PushManager.tagGroups: " + tagGroups);
	}
}
