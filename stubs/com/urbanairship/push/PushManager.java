package com.urbanairship.push;

import java.util.Set;

public class PushManager {
	public TagGroupsEditor editTagGroups() {
		return null;
	}
	public void setTags(Set<String> tags) {
	}
}
