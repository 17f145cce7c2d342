/*
 * A fragment shown as a popover that lists wishlist products under a toolbar with back, share and
 * delete icons. onCreateView inflates the layout and wires the toolbar icons to the popover
 * delegate and the wishlist utilities. It also registers a change listener with the shared
 * wishlist manager that posts a list refresh and a toolbar update to the main queue, and
 * onDestroyView unregisters that listener. Container sizing runs on create and on every
 * configuration change and hands the layout params to the delegate, so setDelegate must be called
 * before the view is created.
 */
package com.altero.pugpig.ui;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.shopping.WishlistUtils;
import com.altero.pugpig.shopping.WishlistView;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPStringUtils;

public class PPPopoverWishlist extends Fragment implements PPPopover
{
	private FrameLayout.LayoutParams layoutParams = null;

	private PPPopoverDelegate delegate = null;
	private PPToolbar wishlistToolbar = null;
	private WishlistView wishlistControl = null;
	private Runnable wishlistOnChangeDelegate = null;

	/**
	 * The container is full height and aligned right; when the screen is wider than it is tall in
	 * dp, its width is fixed at 320 scaled for display density, otherwise it fills the parent's
	 * width.
	 */
	private void setContainerSize()
	{
		Configuration config = getResources().getConfiguration();

		layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		if (config.screenWidthDp > config.screenHeightDp)
			layoutParams.width = (int) PPTheme.currentTheme().scaleToDisplayDensity(320);
		
		delegate.setLayoutParams(layoutParams);
	}
	
	/**
	 * Share and delete are valid only while the wishlist has at least one entry; resetIcons is
	 * called after the validity changes.
	 */
	private void updateWishlistToolbar()
	{
		wishlistToolbar.setIconValidity("share", WishlistManager.sharedManager().wishlist().size() > 0);
		wishlistToolbar.setIconValidity("delete", WishlistManager.sharedManager().wishlist().size() > 0);
		wishlistToolbar.resetIcons();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContainerSize();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		PPTheme theme = PPTheme.currentTheme();
		View view = inflater.inflate(R.layout.popover_wishlist, container, false);

		// Toolbar
		
		wishlistToolbar = (PPToolbar)view.findViewById(R.id.wishlistToolbar);
		wishlistToolbar.setDelegate(new PPToolbarDelegate() {
			@Override
			public boolean handleIconClick(String icon) {
				// Unknown icon names fall through and return false, so they are not reported as
				// handled.
				switch (icon) {
				case "back":
					delegate.destroy();
					return(true);
					
				case "share":
					WishlistUtils.shareListByEmail();
					return(true);
					
				case "delete":
					// Popup "Are you sure?"
					WishlistUtils.confirmClearAll();
					return(true);
				}
				return(false);
			}
		});
		wishlistToolbar.setTitle(PPStringUtils.get(R.string.pugpig_wishlist_toolbar_title));
		
		// Control
		
		wishlistControl = (WishlistView)view.findViewById(R.id.wishlistView);
		wishlistControl.setBackgroundColor(theme.colorForKey("Wishlist.Products.List.BackgroundColor", Color.WHITE));
		
		// The callback only posts work to the main queue, so the list and toolbar are updated
		// there whichever thread the manager notifies on. The returned handle is kept because
		// removeOnChangeListener needs it.
		wishlistOnChangeDelegate = WishlistManager.sharedManager().addOnChangeListener(new Runnable() {
			public void run() {
				Dispatch.mainQueue().post(new Runnable(){
					public void run() {
						wishlistControl.notifyDataSetChanged();
						updateWishlistToolbar();
					}
				});
			}
		});

		setContainerSize();

		return(view);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Null when onCreateView never ran, so there is nothing to unregister.
		if (wishlistOnChangeDelegate != null)
			WishlistManager.sharedManager().removeOnChangeListener(wishlistOnChangeDelegate);
	}

	@Override
	public void onHiddenChanged (boolean hidden)
	{
		super.onHiddenChanged(hidden);
	}

	/**
	 * Returns false, so outside touches are not consumed by this popover.
	 */
	@Override
	public boolean onOutsideTouch(MotionEvent event) {
		return(false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Refreshes the icons on each start, so their validity matches the wishlist as it is now.
		updateWishlistToolbar();
	}

	@Override
	public void setDelegate(PPPopoverDelegate theDelegate) 
	{
		this.delegate = theDelegate;
	}

	/**
	 * This popover ignores both the document and the page token.
	 */
	@Override
	public void setDocument(Document newDocument) {}

	@Override
	public void setPageToken(PPUniquePageToken pageToken) {}

}
