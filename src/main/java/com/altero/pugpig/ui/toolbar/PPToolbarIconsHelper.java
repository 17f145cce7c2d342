package com.altero.pugpig.ui.toolbar;


public class PPToolbarIconsHelper {
	public static int iconAction(String icon) {
		return 0;
	}
}
