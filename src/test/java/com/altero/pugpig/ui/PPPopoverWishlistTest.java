/*
 * Drives the wishlist popover inside a StandardViewController activity. The show helper fills the
 * shared WishlistManager with products, builds the activity, asks it to show the popover and idles
 * the main looper so that the posted fragment work runs. The toolbar and list helpers then look up
 * views inside the popover's view, and click presses toolbar menu items by id. Because the manager
 * is one shared instance, setUp empties it before every test, while JUnit makes a new test object,
 * and with it a new popover, for each test method.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.shopping.WishlistView;
import com.altero.pugpig.ui.toolbar.PPToolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PPPopoverWishlistTest
{
	// The toolbar's icons from the theme, by item id
	static final int SHARE = 0, DELETE = 1;

	/**
	 * Set only by show; the container test builds its own activity instead.
	 */
	ActivityController<StandardViewController> controller;
	StandardViewController host;
	PPPopoverWishlist popover = new PPPopoverWishlist();

	@Before
	public void setUp()
	{
		// The manager outlives each test, so products from an earlier test would otherwise show up
		// in this one.
		WishlistManager.sharedManager().clearWishlist();
	}

	private void show(int products)
	{
		for (int i = 1; i <= products; i++)
			WishlistManager.sharedManager().addProduct(new WishlistManager.Product("Product " + i, "£" + i));
		controller = Robolectric.buildActivity(StandardViewController.class).setup();
		host = controller.get();
		host.showPopover(popover);
		// Idling lets the popover's transaction and view setup finish before any view is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PPToolbar toolbar()
	{
		// getView is available only once the popover has been added, so call this after show.
		return (PPToolbar)popover.getView().findViewById(R.id.wishlistToolbar);
	}

	private WishlistView list()
	{
		return (WishlistView)popover.getView().findViewById(R.id.wishlistView);
	}

	private boolean enabled(int icon)
	{
		return toolbar().getMenu().findItem(icon).isEnabled();
	}

	private void click(int icon)
	{
		// performIdentifierAction returns true only when an item with that id was found and run,
		// so a missing item fails here rather than passing silently.
		assertTrue(toolbar().getMenu().performIdentifierAction(icon, 0));
		// Idling runs whatever the click posted, such as the dialog or a list refresh.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsTheSavedProductsWithShareAndDeleteEnabled()
	{
		show(2);
		// show places the popover's view directly in the host's view.
		assertSame(host.view(), popover.getView().getParent());
		assertEquals("Wishlist", toolbar().getTitle());
		// Every TextView in the toolbar, the title among them, is checked for readable drawing.
		for (int i = 0; i < toolbar().getChildCount(); i++)
			if (toolbar().getChildAt(i) instanceof TextView)
				Drawn.assertReadable((TextView)toolbar().getChildAt(i));
		assertEquals(2, list().getChildCount());
		LinearLayout row = (LinearLayout)list().getChildAt(1);
		TextView title = (TextView)row.getChildAt(0);
		assertEquals("Product 2", title.getText().toString());
		// At xhdpi the density is 2, so the title's size is checked as 24 pixels.
		assertEquals(24f, title.getTextSize(), 0.01f);
		Drawn.assertReadable(title);
		assertEquals("£2", ((TextView)row.getChildAt(1)).getText().toString());
		assertTrue(enabled(SHARE));
		assertTrue(enabled(DELETE));
	}

	@Test
	public void deleteAsksAndClearsOnlyOnYes()
	{
		show(2);
		click(DELETE);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", shadowOf(dialog).getMessage().toString());
		// Answering no leaves both the manager and the list at two products.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, WishlistManager.sharedManager().wishlist().size());
		assertEquals(2, list().getChildCount());

		click(DELETE);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Answering yes empties both, and with nothing left, Share and Delete turn off.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, WishlistManager.sharedManager().wishlist().size());
		assertEquals(0, list().getChildCount());
		assertFalse(enabled(SHARE));
		assertFalse(enabled(DELETE));
	}

	@Test
	public void shareStartsAnEmailChooserListingTheProducts()
	{
		show(2);
		click(SHARE);
		// getNextStartedActivity returns the intent passed to startActivity, here a chooser that
		// wraps the send intent in EXTRA_INTENT.
		Intent chooser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Product 1") && text.contains("Product 2"));
	}

	@Test
	public void backRemovesThePopoverAndLaterChangesTouchNoView()
	{
		show(2);
		WishlistView list = list();
		ArrayList<View> back = new ArrayList<View>();
		// The Back control has no text of its own and is found by its content description.
		toolbar().findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		back.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popover.isAdded());
		// The list's parent, the popover's root, has been detached from the host.
		assertNull(list.getParent().getParent());
		assertEquals(0, host.view().getChildCount());

		// A product with a null price is added after the popover has gone.
		WishlistManager.sharedManager().addProduct(new WishlistManager.Product("Product 3", null));
		shadowOf(Looper.getMainLooper()).idle();
		// The detached list's adapter still counts two, so later wishlist changes do not reach the
		// removed view.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void aScreenMayPlaceThePopoverInAContainer()
	{
		host = Robolectric.buildActivity(StandardViewController.class).setup().get();
		// Without showPopover the delegate must be set by hand, and commitNow adds the fragment
		// synchronously, so no looper idle is needed.
		popover.setDelegate(host);
		host.getFragmentManager().beginTransaction().add(android.R.id.content, popover).commitNow();
		assertSame(host.findViewById(android.R.id.content), popover.getView().getParent());
	}

	@Test
	public void aRecreatedScreenComesBackWithoutThePopover()
	{
		show(1);
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// After recreation the fragment manager holds no fragments, so the popover is not
		// restored.
		assertEquals(0, controller.get().getFragmentManager().getFragments().size());
	}

	@Test
	public void fullWidthInPortraitAnd320dpAlignedRightInLandscape()
	{
		// The screen handles rotation itself, so the popover is told of the change
		ActivityInfo info = new ActivityInfo();
		info.name = StandardViewController.class.getName();
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		// Declaring these config changes makes configurationChange deliver onConfigurationChanged
		// to the running activity instead of recreating it.
		info.configChanges = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_SCREEN_LAYOUT;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		// Portrait is set before show so that the first layout is the portrait one.
		RuntimeEnvironment.setQualifiers("port");
		show(1);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)popover.getView().getLayoutParams();
		assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width);
		assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.height);

		// The "+" adds landscape to the current qualifiers instead of replacing them.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		params = (FrameLayout.LayoutParams)popover.getView().getLayoutParams();
		float density = host.getResources().getDisplayMetrics().density;
		// 320 dp is converted to pixels by the density and truncated by the int cast.
		assertEquals((int)(320 * density), params.width);
		assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.height);
		assertEquals(Gravity.RIGHT, params.gravity);
	}
}
