package com.urbanairship.push;

import java.util.Set;

public class TagGroupsEditor {
	public TagGroupsEditor setTags(String group, Set<String> tags) {
		return null;
	}
	public void apply() {
	}
}
