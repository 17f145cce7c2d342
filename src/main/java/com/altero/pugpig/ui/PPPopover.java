/*
 * What a popover takes from its host: touches outside it, a delegate, a document and a page token.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

public interface PPPopover {
	public boolean onOutsideTouch(android.view.MotionEvent e);
	public void setDelegate(PPPopoverDelegate d);
	public void setDocument(Document d);
	public void setPageToken(PPUniquePageToken t);
}
