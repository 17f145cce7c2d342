/*
 * Turns a theme's per-icon ShowAsAction entry into the MenuItem show-as-action constant that
 * providers return from iconAction.
 */
package com.altero.pugpig.ui.toolbar;

import android.view.MenuItem;

import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPStringUtils;

public class PPToolbarIconsHelper {
	/**
	 * The MenuItem show-as-action of an icon: the theme's Toolbar.<icon>.ShowAsAction says
	 * "always" or "never"; anything else (or no entry) shows the icon if there is room.
	 */
	public static int iconAction(String icon) {
		// The comparisons use equals, so the entry's case must match exactly, and a non-String
		// entry falls through to if-room.
		Object showAs = PPTheme.currentTheme().entryForKey(PPStringUtils.machineFormat("Toolbar.%s.ShowAsAction", icon));
		if (PPToolbarIcons.SHOW_ALWAYS.equals(showAs))
			return MenuItem.SHOW_AS_ACTION_ALWAYS;
		if (PPToolbarIcons.SHOW_NEVER.equals(showAs))
			return MenuItem.SHOW_AS_ACTION_NEVER;
		return MenuItem.SHOW_AS_ACTION_IF_ROOM;
	}
}
