/*
 * A source of toolbar icons: PPToolbar asks each provider in turn for drawables, labels,
 * visibility and click handling, and treats a zero resource ID as meaning the icon is not this
 * provider's.
 */
package com.altero.pugpig.ui.toolbar;

import java.util.Map;

public interface PPToolbarIconsProvider {
	public void init(PPToolbar toolbar);
	public int iconAction(String icon);
	public boolean iconVisible(String icon);
	public boolean handleClick(String icon);
	public int iconResourceID(String icon);
	public int selectedIconResourceID(String icon);
	public int textResourceID(String icon);
	public boolean updateWithContext(String icon, Map payload);
}
