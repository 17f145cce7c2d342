/*
 * Lets a popover change its layout params or destroy itself.
 */
package com.altero.pugpig.ui;

public interface PPPopoverDelegate {
	public void setLayoutParams(android.widget.FrameLayout.LayoutParams lp);
	public void destroy();
}
