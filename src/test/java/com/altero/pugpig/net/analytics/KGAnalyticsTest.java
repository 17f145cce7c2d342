/*
 * Tests the analytics layer through the log lines that Robolectric captures. It covers the two
 * providers the shared KGAnalyticsManager holds after app start, KGLogAnalytics' screen, event and
 * property lines, and developer notifications in a debuggable app. It also covers change detection
 * for custom properties, how screen context carries from screen to screen, the Airship provider's
 * tags, tag groups and named user, and how the manager passes background events to enabled
 * providers. Each provider helper builds a new instance and calls init before it is used. edition
 * makes Documents that answer only uuid and name.
 */
package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;
import com.urbanairship.UAirship;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KGAnalyticsTest
{
	private static final String TAGS = "http://schema.pugpig.com/custom_tags/";
	private static final String USER_ID = "http://schema.pugpig.com/custom_analytics/UserID";

	/** Log lines containing the fragment. */
	static ArrayList<String> logs(String fragment)
	{
		// Collects every captured log message containing the fragment, in logging order, skipping
		// items whose message is null.
		ArrayList<String> found = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.msg != null && item.msg.contains(fragment))
				found.add(item.msg);
		}
		return found;
	}

	private static Document edition(final String uuid, final String name)
	{
		// Anonymous subclass overriding just uuid and name, the only Document values these
		// providers are shown to log.
		return new Document()
		{
			@Override public String uuid() { return uuid; }
			@Override public String name() { return name; }
		};
	}

	private static KGLogAnalytics logAnalytics()
	{
		KGLogAnalytics analytics = new KGLogAnalytics();
		analytics.init();
		return analytics;
	}

	private static KGUASDKAnalytics airshipAnalytics()
	{
		KGUASDKAnalytics analytics = new KGUASDKAnalytics();
		analytics.init();
		return analytics;
	}

	private static Dictionary dictionary(Object value, String key)
	{
		Dictionary dictionary = new Dictionary();
		dictionary.setObject(value, key);
		return dictionary;
	}

	private static ShadowNotificationManager notifications()
	{
		return shadowOf((NotificationManager) Application.context().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	// MARK: - Jobs

	@Test
	public void appStartRegistersBothProvidersAndTheLifecycleReachesThem()
	{
		// The app start registered the log provider first and the Airship provider second, and
		// this order is asserted.
		ArrayList<KGAnalyticsContext> providers = KGAnalyticsManager.sharedInstance().providers();
		assertEquals(2, providers.size());
		assertTrue(providers.get(0) instanceof KGLogAnalytics);
		assertTrue(providers.get(1) instanceof KGUASDKAnalytics);
		Application.delegate().willEnterForeground();
		Application.delegate().didEnterBackground();
		// Each lifecycle call made on the delegate reaches the log provider exactly once.
		assertEquals(1, logs("KGLogAnalytics: EVENT: trackApplicationWillEnterForeground").size());
		assertEquals(1, logs("KGLogAnalytics: EVENT: trackApplicationDidEnterBackground").size());
	}

	@Test
	public void logProviderLogsScreensEventsAndProperties()
	{
		KGLogAnalytics analytics = logAnalytics();
		analytics.setAppName("Reader");
		analytics.setScreen("Library", edition("e1", "Edition One"));
		// The screen details join AppName, Screen, EditionID and EditionName with " | ".
		assertEquals(Arrays.asList("KGLogAnalytics: SCREEN: Library | SCREEN DETAILS: AppName:Reader | Screen:Library | EditionID:e1 | EditionName:Edition One"),
				logs("SCREEN: Library"));

		analytics.trackCurrentScreenEvent("tap", "menu", new ArrayList<String>(Arrays.asList("x", "y")));
		// The custom list is joined with ", " and the line ends with "(custom)".
		assertEquals(Arrays.asList("EVENT: tap - menu - x, y (custom)"), logs("EVENT: tap"));

		analytics.setCustomUserProperties(dictionary("gold", "tier"));
		// The same properties a second time log nothing, so only one line is expected.
		analytics.setCustomUserProperties(dictionary("gold", "tier"));
		assertEquals(Arrays.asList("KGLogAnalytics: CUSTOM USER PROPERTIES: {tier=gold}"), logs("CUSTOM USER PROPERTIES"));

		analytics.trackDownloadError(edition("e2", "Week Two"), "zip truncated", URLUtils.URLWithString("http://127.0.0.1/e2.zip"));
		// The line reads "Download error:" followed by the edition name, the message and the URL,
		// separated by spaces.
		assertEquals(Arrays.asList("KGLogAnalytics: EVENT: Download error: Week Two zip truncated http://127.0.0.1/e2.zip"), logs("Download error"));
	}

	@Test
	public void developerEventsPostNumberedNotificationsInADebuggableApp()
	{
		// Marks the package debuggable so the provider takes its notification path for developer
		// events.
		shadowOf(Application.context().getPackageManager()).getInternalMutablePackageInfo(Application.context().getPackageName())
				.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		KGLogAnalytics analytics = logAnalytics();
		// 70 characters, longer than the 50 kept in the notification text.
		String longMessage = "0123456789012345678901234567890123456789012345678901234567890123456789";
		analytics.trackDeveloperEvent("short");
		analytics.trackDeveloperEvent(longMessage);
		// Notifications and the toast are posted through the main looper, so it is idled before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// Developer events get numbered notification ids, 13000 for the first and 13001 for the
		// next.
		Notification first = notifications().getNotification(13000);
		Notification second = notifications().getNotification(13001);
		assertNotNull(first);
		assertEquals("Warning!", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("short", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The text is cut to its first 50 characters plus "...", while the big text and the toast
		// keep the whole message.
		assertEquals(longMessage.substring(0, 50) + "...", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(longMessage, second.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(longMessage, ShadowToast.getTextOfLatestToast());
	}

	// MARK: - Rules

	@Test
	public void developerEventsOnlyLogWhenTheAppIsNotDebuggable()
	{
		logAnalytics().trackDeveloperEvent("not shown");
		shadowOf(Looper.getMainLooper()).idle();
		// Without the debuggable flag the event is logged with a Throwable prefix and no
		// notification is posted.
		assertEquals(1, logs("DEVELOPER EVENT: java.lang.Throwable: not shown").size());
		assertEquals(0, notifications().size());
	}

	@Test
	public void customPropertiesAreComparedByContent()
	{
		KGLogAnalytics analytics = logAnalytics();
		analytics.setCustomUserProperties(null);
		analytics.setCustomScreenProperties(new Dictionary());
		// With nothing recorded before, null and an empty Dictionary both count as no change and
		// log nothing.
		assertEquals(0, logs("CUSTOM").size());

		Dictionary properties = dictionary("gold", "tier");
		analytics.setCustomUserProperties(properties);
		// The same Dictionary, changed in place, is logged again as silver. The provider therefore
		// compares against the earlier content, not the object passed before.
		properties.setObject("silver", "tier");
		analytics.setCustomUserProperties(properties);
		// Null after non-empty properties counts as a change and logs an empty map.
		analytics.setCustomUserProperties(null);
		assertEquals(Arrays.asList("KGLogAnalytics: CUSTOM USER PROPERTIES: {tier=gold}", "KGLogAnalytics: CUSTOM USER PROPERTIES: {tier=silver}",
				"KGLogAnalytics: CUSTOM USER PROPERTIES: {}"), logs("CUSTOM USER PROPERTIES"));

		KGUASDKAnalytics airship = airshipAnalytics();
		// A key under the custom_tags prefix loses the prefix, and its comma-separated value
		// becomes a list. Repeating it logs once.
		airship.setCustomUserProperties(dictionary("news, sport", TAGS + "region"));
		airship.setCustomUserProperties(dictionary("news, sport", TAGS + "region"));
		assertEquals(1, logs("region=[news, sport]").size());
	}

	@Test
	public void contextFollowsTheCurrentScreen()
	{
		KGLogAnalytics analytics = logAnalytics();
		analytics.setFeedName("Daily");
		analytics.setScreen("Library", edition("e1", "Edition One"));
		analytics.setCustomScreenProperties(dictionary("news", "section"));
		analytics.setScreen("Settings");
		analytics.setPageViewInPageControl(null, edition("e2", "Edition Two"));
		analytics.setPageViewInPageControl(null);
		// Setting a new screen drops the edition fields but keeps the custom screen properties and
		// the feed name. A page view with an edition is named "Page/" plus the edition name, and
		// without one just "Page". subList(1, 4) skips the Library line.
		assertEquals(Arrays.asList("KGLogAnalytics: SCREEN: Settings | SCREEN DETAILS: FeedName:Daily | Screen:Settings | section:news",
				"KGLogAnalytics: SCREEN: Page/Edition Two | SCREEN DETAILS: FeedName:Daily | Screen:Page/Edition Two | EditionID:e2 | EditionName:Edition Two | section:news",
				"KGLogAnalytics: SCREEN: Page | SCREEN DETAILS: FeedName:Daily | Screen:Page | section:news"),
				logs("SCREEN DETAILS: FeedName:Daily | Screen:").subList(1, 4));
	}

	@Test
	public void airshipTagsTagGroupsAndNamedUser()
	{
		// Tags the device kept from an earlier run stay
		UAirship.shared().getPushManager().setTags(Collections.singleton("SingleIssuePurchased:p1"));
		KGUASDKAnalytics airship = airshipAnalytics();
		airship.trackLogin();
		airship.trackDocumentOpen(edition("e1", "Edition One"));
		airship.trackLogout();
		// Each call sets the full, sorted tag set: login adds LoggedIn, opening adds EditionOpened
		// with the uuid, and logout removes only LoggedIn.
		assertEquals(Arrays.asList("PushManager.setTags: [SingleIssuePurchased:p1]", "PushManager.setTags: [LoggedIn, SingleIssuePurchased:p1]",
				"PushManager.setTags: [EditionOpened:e1, LoggedIn, SingleIssuePurchased:p1]",
				"PushManager.setTags: [EditionOpened:e1, SingleIssuePurchased:p1]"), logs("PushManager.setTags"));
		// Login, document open and logout each add one Airship event.
		assertEquals(3, logs("Analytics.addEvent").size());

		// Items are trimmed, so the extra spaces vanish from the tag group values.
		Dictionary properties = dictionary("news,  sport ", TAGS + "region");
		properties.setObject(new ArrayList<String>(Arrays.asList("u42", "u43")), USER_ID);
		airship.setCustomUserProperties(properties);
		assertEquals(1, logs("PushManager.tagGroups: {region=[news, sport]}").size());
		// Only the first id in the UserID list, u42, becomes the named user.
		assertEquals(Arrays.asList("NamedUser.setId: u42"), logs("NamedUser.setId"));
	}

	@Test
	public void managerHandsBackgroundEventsToEnabledProvidersOnce()
	{
		final ArrayList<String> received = new ArrayList<String>();
		KGAnalyticsContext recorder = new KGAnalyticsContext()
		{
			@Override
			public void trackBackgroundPushFailed(String reason)
			{
				received.add("PushFailed " + reason);
			}

			@Override
			public void trackBackgroundDownloadDeferred()
			{
				received.add("DownloadDeferred");
			}
		};
		// The recorder starts disabled, so the first push failure must not reach it.
		recorder.setEnabled(false);
		KGAnalyticsManager manager = new KGAnalyticsManager();
		manager.registerProvider(logAnalytics());
		// Two separate log providers are registered, yet each event below yields one matching log
		// line.
		manager.registerProvider(logAnalytics());
		manager.registerProvider(recorder);

		manager.trackBackgroundPushFailed("NoEndpoint");
		assertEquals(Arrays.asList("KGLogAnalytics: EVENT: Background Push Failed: NoEndpoint"), logs("NoEndpoint"));
		assertEquals(0, received.size());

		recorder.setEnabled(true);
		manager.trackBackgroundPushFailed("NoEndpoint");
		manager.trackBackgroundDownloadDeferred();
		// The recorder does not override trackOPDSFeedChecked, so only the log provider reports
		// it, and the recorder's list holds just the two events it overrides.
		manager.trackOPDSFeedChecked("Daily");
		assertEquals(Arrays.asList("PushFailed NoEndpoint", "DownloadDeferred"), received);
		assertEquals(1, logs("KGLogAnalytics: EVENT: Background Download Deferred").size());
		assertEquals(1, logs("KGLogAnalytics: EVENT: OPDS Feed Checked: Daily").size());
	}
}
