/*
 * Declares the three named visibility modes a toolbar can use.
 */
package com.altero.pugpig.ui.toolbar;

public enum PPToolbarVisibility
{
	Auto, AutoTop, Always
}
