/*
 * Helpers for the wishlist screen: one turns the current list into an e-mail chooser, the other
 * clears the list after confirmation, which notifies WishlistManager's listeners.
 */
package com.altero.pugpig.shopping;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;

/** Sharing and clearing the wishlist. */
public class WishlistUtils
{
	/** Starts an e-mail chooser whose text lists the products. */
	public static void shareListByEmail()
	{
		StringBuilder text = new StringBuilder();
		for (WishlistManager.Product p : WishlistManager.sharedManager().wishlist()) {
			text.append(p.name);
			// Example: Mug priced £5 gives the line "Mug - £5", and a product without a price
			// gives just "Mug".
			if (p.price != null)
				text.append(" - ").append(p.price);
			text.append('\n');
		}
		Intent email = new Intent(Intent.ACTION_SEND);
		// message/rfc822 narrows the chooser to apps that handle e-mail.
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_SUBJECT, PPStringUtils.get(R.string.pugpig_wishlist_toolbar_title));
		email.putExtra(Intent.EXTRA_TEXT, text.toString());
		Intent chooser = Intent.createChooser(email, null);
		Context context = Application.topActivity();
		// With no activity on top, the chooser starts from the application context, which requires
		// NEW_TASK.
		if (context == null) {
			context = Application.context();
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	/** Asks "Are you sure?" on the top screen, and clears the wishlist only on yes. */
	public static void confirmClearAll()
	{
		Activity activity = Application.topActivity();
		// Nothing is shown and nothing is cleared when no activity is on top.
		if (activity == null)
			return;
		new AlertDialog.Builder(activity)
			.setMessage("Are you sure?")
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					WishlistManager.sharedManager().clearWishlist();
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.show();
	}
}
