package com.altero.pugpig.ui.toolbar;


public class PPToolbar extends android.widget.Toolbar {
	public PPToolbar(android.content.Context c, android.util.AttributeSet a) {
		super(c, a);
	}
	public void setIconVisibleState(String icon, boolean visible) {
	}
	public void setIconValidity(String icon, boolean valid) {
	}
	public void resetIcons() {
	}
	public void setDelegate(PPToolbarDelegate d) {
	}
	public void setTitle(String t) {
	}
}
