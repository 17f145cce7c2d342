package com.urbanairship.push;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the Airship SDK's TagGroupsEditor (no registry here serves the SDK): setTags
 * replaces a group's tags in the push manager when apply() is called.
 */
public class TagGroupsEditor {
	private final PushManager pushManager;
	private final Map<String, Set<String>> changes = new TreeMap<String, Set<String>>();

	TagGroupsEditor(PushManager pushManager) {
		this.pushManager = pushManager;
	}

	public TagGroupsEditor setTags(String group, Set<String> tags) {
		changes.put(group, new TreeSet<String>(tags));
		return this;
	}

	/**
	 * Only merges the groups into the push manager; the Airship SDK uploads the change.
	 */
	public void apply() {
		pushManager.applyTagGroups(changes);
	}
}
