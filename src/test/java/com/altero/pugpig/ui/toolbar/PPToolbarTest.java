/*
 * Robolectric tests of the toolbar and its icon providers. Built-in icons show or hide by PPConfig
 * and start activities when clicked; openlink icons are parsed from a text spec; a PPToolbar takes
 * its items from the theme and sends each click to its delegate first. PPTheme and PPConfig are
 * process-wide singletons: tests swap them by writing their private static fields, and the After
 * method clears both so the next use loads the packaged ones again. Activities started by clicks
 * are read back from the application's queue of started intents, one per call.
 */
package com.altero.pugpig.ui.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Switch;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.FeedServer;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.SettingsViewController;
import com.altero.pugpig.products.SplashViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PagedDocControlEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PPToolbarTest {

	/**
	 * An openlink spec: the key=value pairs inside the parentheses give the link, the icon's
	 * drawable name and its string resource name. requirescontent=yes hides the item unless the
	 * context holds a page control with pages.
	 */
	private static final String HELP = "openlink(url=http://127.0.0.1/help,icon=share,localisable_string=pugpig_toolbar_icon_share,requirescontent=yes)";

	private static Intent nextStarted() {
		// Takes the next intent off the queue, or null when no activity was started since the last
		// call.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// Reflection reaches the private static field. The null receiver works only because the
		// field is static, and an unknown name throws NoSuchFieldException.
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@After
	public void forgetThemeAndConfig() throws Exception {
		// Both are process-wide singletons: the next test starts from the packaged ones.
		setStatic(PPTheme.class, "sharedInstance", null);
		setStatic(PPConfig.class, "sharedConfig", null);
	}

	private static MenuItem item(PPToolbar toolbar, String title) {
		Menu menu = toolbar.getMenu();
		for (int i = 0; i < menu.size(); ++i) {
			// contentEquals is used because getTitle gives a CharSequence. The first item with
			// that exact title wins, and null means none matched.
			if (title.contentEquals(menu.getItem(i).getTitle()))
				return menu.getItem(i);
		}
		return null;
	}

	@Test
	public void builtInIconsFollowTheConfigAndActThroughTheAppDelegate() throws Exception {
		// The packaged config applies here, since After cleared any earlier one.
		PPToolbarIcons icons = new PPToolbarIcons();
		assertTrue(icons.iconVisible("search"));
		assertTrue(icons.iconVisible("archive"));
		assertFalse(icons.iconVisible("refresh"));
		assertFalse(icons.iconVisible("account"));
		assertFalse(icons.iconVisible("scrapbooktoggle"));
		// Lookups go by icon name. The selected form of mediaPlay is the pause drawable, and a
		// null name gives 0.
		assertEquals(R.drawable.home, icons.iconResourceID("Home"));
		assertEquals(R.drawable.pause, icons.selectedIconResourceID("mediaPlay"));
		assertEquals(0, icons.textResourceID(null));

		// With search and the document picker switched off
		setStatic(PPConfig.class, "sharedConfig", new PPConfig() {
			@Override public boolean enableSearch() { return false; }
			@Override public boolean enableDocPicker() { return false; }
		});
		assertFalse(icons.iconVisible("search"));
		assertFalse(icons.iconVisible("archive"));
		assertTrue(icons.iconVisible("refresh"));

		// home is handled by starting the splash screen with CLEAR_TOP. The others return false,
		// leaving them to the caller.
		assertTrue(icons.handleClick("home"));
		Intent home = nextStarted();
		assertEquals(SplashViewController.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		assertFalse(icons.handleClick("share"));
		assertFalse(icons.handleClick("account"));
		assertFalse(icons.handleClick("scrapbook"));
	}

	@Test
	public void launcherToolbarRefreshesTheFeedAndOpensTheSwitchesForAutomaticDownloads() throws Exception {
		setStatic(PPConfig.class, "sharedConfig", new PPConfig() {
			@Override public boolean enableDocPicker() { return false; }
		});
		// A local feed server. The finally block stops it even when an assertion fails.
		FeedServer server = new FeedServer();
		try {
			SplashViewController splash = Robolectric.buildActivity(SplashViewController.class).setup().get();
			// The toolbar is taken as the second child of the splash screen's content view, so
			// this line depends on that layout.
			PPToolbar toolbar = (PPToolbar)((ViewGroup)splash.findViewById(android.R.id.content)).getChildAt(1);
			// Opening the splash screen fetches the feed once, and waitFor polls until the server
			// has counted that hit.
			FeedServer.waitFor(() -> server.hits("/feed.xml") == 1);
			MenuItem refresh = item(toolbar, "Refresh");
			assertTrue(refresh.isVisible());
			// performIdentifierAction runs the item's click as a tap would. Refresh is expected to
			// fetch the feed a second time.
			assertTrue(toolbar.getMenu().performIdentifierAction(refresh.getItemId(), 0));
			FeedServer.waitFor(() -> server.hits("/feed.xml") == 2);
			assertTrue(toolbar.getMenu().performIdentifierAction(item(toolbar, "Settings").getItemId(), 0));
		} finally {
			server.stop();
		}
		AppDelegate appDelegate = (AppDelegate)Application.delegate();
		Intent settings = nextStarted();
		assertEquals(SettingsViewController.class.getName(), settings.getComponent().getClassName());

		// The settings screen is built from the very intent that the Settings click queued.
		Activity screen = Robolectric.buildActivity(SettingsViewController.class, settings).setup().get();
		ViewGroup layout = (ViewGroup)((ViewGroup)screen.findViewById(android.R.id.content)).getChildAt(0);
		// The first two children of its layout are the Wi-Fi and mobile switches, and each starts
		// from the delegate's current value.
		Switch wifi = (Switch)layout.getChildAt(0);
		Switch mobile = (Switch)layout.getChildAt(1);
		assertEquals(appDelegate.allowWifiAutomaticDownloads(), wifi.isChecked());
		boolean before = appDelegate.allowMobileAutomaticDownloads();
		assertEquals(before, mobile.isChecked());
		// Clicking mobile flips the delegate's setting, whichever way it started.
		mobile.performClick();
		assertEquals(!before, appDelegate.allowMobileAutomaticDownloads());
	}

	@Test
	public void openLinkIconsAreParsedAndOpenTheirLink() {
		// icon=share maps to R.drawable.share, and localisable_string to the string resource of
		// that name. A plain name like search is not one of its icons and is not handled.
		PPToolbarURLActions actions = new PPToolbarURLActions();
		assertTrue(actions.iconVisible(HELP));
		assertEquals(R.drawable.share, actions.iconResourceID(HELP));
		assertEquals(R.string.pugpig_toolbar_icon_share, actions.textResourceID(HELP));
		assertFalse(actions.iconVisible("search"));
		assertFalse(actions.handleClick("search"));

		// Clicking starts an ACTION_VIEW intent for the url in the spec.
		assertTrue(actions.handleClick(HELP));
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/help", view.getDataString());
	}

	/**
	 * The theme_prefix attribute picks the theme's icon list, so prefix Help reads the Help.Icons
	 * key.
	 */
	private static PPToolbar toolbarWithPrefix(String prefix) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		return new PPToolbar(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.theme_prefix, prefix).build());
	}

	@Test
	public void openLinkNeedingContentShowsOnlyWithPagesAndClicksReachTheProviders() throws Exception {
		// A downloaded theme puts the link on the Help toolbar
		File theme = new File(Application.context().getFilesDir(), "DynamicBundle/assets/Theme.plist");
		theme.getParentFile().mkdirs();
		Files.write(theme.toPath(), ("<plist version=\"1.0\"><dict><key>Help.Icons</key><array><string>" + HELP
			+ "</string></array></dict></plist>").getBytes(StandardCharsets.UTF_8));
		PPTheme.reloadTheme();
		PPToolbar toolbar = toolbarWithPrefix("Help");
		// The item's title comes from the spec's localisable_string and is found here as Share.
		MenuItem help = item(toolbar, "Share");
		assertTrue(help.isVisible());

		// A one-element array, so the anonymous data source reads a count that the test changes
		// later.
		final int[] pages = { 0 };
		PagedDocControlEx control = new PagedDocControlEx(Application.context());
		control.setDataSource(new DocumentDataSource() {
			@Override public int numberOfPages() { return pages[0]; }
		});
		Map<String,Object> payload = new HashMap<String,Object>();
		// The page control goes in under the KGPagedDocControl key, and updateWithContext returns
		// true for an icon the toolbar handles.
		payload.put("KGPagedDocControl", control);
		assertTrue(toolbar.updateWithContext(HELP, payload));
		// requirescontent=yes hides the item while the control has no pages, shows it at 3 pages,
		// and hides it again when the context holds no control at all.
		assertFalse(help.isVisible());
		pages[0] = 3;
		toolbar.updateWithContext(HELP, payload);
		assertTrue(help.isVisible());
		toolbar.updateWithContext(HELP, new HashMap<String,Object>());
		assertFalse(help.isVisible());
		// A link icon the toolbar has not shown yet is looked up first
		assertTrue(toolbar.updateWithContext("openlink(url=http://127.0.0.1/more,icon=share,localisable_string=pugpig_toolbar_icon_share,requirescontent=yes)", payload));

		// The delegate answers first; what it leaves goes to the providers
		final boolean[] handles = { true };
		// handles is read on each click, so flipping it switches the delegate between claiming the
		// click and passing it on.
		toolbar.setDelegate(new PPToolbarDelegate() {
			@Override
			public boolean handleIconClick(String icon) {
				return handles[0];
			}
		});
		// When the delegate claims the click, nothing is started, yet performIdentifierAction
		// still reports it handled.
		assertTrue(toolbar.getMenu().performIdentifierAction(help.getItemId(), 0));
		assertNull(nextStarted());
		handles[0] = false;
		assertTrue(toolbar.getMenu().performIdentifierAction(help.getItemId(), 0));
		// When the delegate passes the click on, the openlink provider starts a view intent for
		// the spec's url.
		assertEquals("http://127.0.0.1/help", nextStarted().getDataString());
	}
}
