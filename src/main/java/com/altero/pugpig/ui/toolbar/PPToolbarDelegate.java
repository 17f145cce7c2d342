/*
 * Gets first refusal on toolbar icon clicks; returning true keeps the providers from seeing the
 * click.
 */
package com.altero.pugpig.ui.toolbar;

public interface PPToolbarDelegate {
	public boolean handleIconClick(String icon);
}
