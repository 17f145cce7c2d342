/*
 * An analytics provider that passes every tracking call to the KGAnalyticsContext base class and
 * then writes one readable line per call through PPLog. Nearly every method follows the same
 * order: check isEnabled(), call super so the shared context (current screen and custom
 * properties) is updated, then log, sometimes reading that context back through context(). The
 * isEnabled() guard here always passes. init() has to run first to detect a debuggable build,
 * because only then does trackDeveloperEvent also raise a toast and a notification on the main
 * thread. Two helpers, parameterString and stringFromDictionary, flatten event parameter lists and
 * context dictionaries into log text.
 */
package com.altero.pugpig.net.analytics;

import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

import java.net.URL;
import java.util.ArrayList;

/**

 @ingroup KGAnalytics
 @class KGLogAnalytics
 @brief An analytics provider that logs all events to the console.

 */

public class KGLogAnalytics extends KGAnalyticsContext implements KGAnalytics
{
	// Mark: - Support functions

	private String parameterString(ArrayList<String> parameters)
	{
		// A null or empty list returns null rather than an empty string, so callers must cope with
		// null. Otherwise the elements are joined with ", ": ["issue-12", "page-4"] gives
		// "issue-12, page-4".
		if (parameters != null && parameters.size()>0)
		{
			String result = "";
			for (String parameter: parameters)
			{
				// The separator depends on whether result is still empty, not on the element's
				// position. So an empty first element adds no separator: ["", "b"] gives "b".
				if (!result.equals("")) result += ", ";
				result += parameter;
			}
			return result;
		}
		return null;
	}

	/**
	 * Only init() sets this. It stays false before init() runs and when the package lookup fails,
	 * and while false, warnings are only logged.
	 */
	private boolean isAppDebugBuild = false;
	/**
	 * Notification id for the next warning. It starts at 13000 and goes up by one for each
	 * notification posted (13000, 13001, ...), so one warning does not replace another. It is only
	 * read and changed inside runnables on the main looper, so its updates happen one at a time on
	 * that thread.
	 */
	private int warningIndex = 13000;

	// Debug indication: in debuggable builds, also shows a toast and a notification
	private void showDevelopmentOnlyWarning(final String message)
	{
		// The log line is written on every build, on the caller's thread. Only the toast and
		// notification below depend on the debug flag.
		PPLog.Log(message);
		if (isAppDebugBuild) {
			// Posting to the main looper lets analytics calls arrive from any thread while Toast
			// and the notification are still raised on the main thread, which Toast needs.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(Application.context(), message, Toast.LENGTH_LONG).show();
					String title = "Warning!";
					// The short description is cut for long messages. An 80-character message
					// becomes its first 50 characters plus "...", which is 53 characters. A
					// message of exactly 50 characters is kept whole, and the full message is
					// still passed as the longer text.
					String desc = message.length() > 50 ? message.substring(0, 50) + "..." : message;
					PPAppUtils.showNotification(warningIndex, title, desc, message, null);
					// The index goes up only after the notification is shown, so the next warning
					// gets a new id.
					warningIndex++;
				}
			});
		}
	}

	/**
	 * Flattens a dictionary into "key:value" pairs separated by " | ", in the order allKeys()
	 * returns them. For example, section→news and page→3 give "section:news | page:3". An empty
	 * dictionary gives "", and a null dictionary throws a NullPointerException. Each value is
	 * looked up by key.toString().
	 */
	protected static String stringFromDictionary(Dictionary dict) {

		StringBuilder sb = new StringBuilder();

		for (Object key : dict.allKeys())
		{
			// The separator goes before every pair except the first, so the result has no leading
			// or trailing " | ".
			if (sb.length() > 0) {
				sb.append(" | ");
			}
			sb.append(key);
			sb.append(":");
			sb.append(dict.objectForKey(key.toString()));

		}

		return sb.toString();
	}



	/*====================================================================================================*/
	// MARK: - Override Setup
	/*====================================================================================================*/

	public Object init()
	{
		PPLog.Log("KGLogAnalytics: Log analytics running");
		// The base class initializes before the debug check, so its state is ready even if the
		// package lookup below fails.
		super.init();

		try {
			// Checks the FLAG_DEBUGGABLE bit of this app's own ApplicationInfo. A non-zero result
			// of the AND means the build is debuggable.
			isAppDebugBuild = (0 != (Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0)
					.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
			if (isAppDebugBuild) {
				PPLog.Log("KGLogAnalytics: debug build detected");
			}
		} catch (Exception ex) {
			// Any failure in the lookup is only logged. isAppDebugBuild stays false, so developer
			// warnings fall back to log-only.
			PPLog.Log("KGLogAnalytics: Could not determine if build is debug: %s", ex.getLocalizedMessage());
		}
		// Returns this object so creation and init() can be chained.
		return this;
	}

	@Override
	public boolean isEnabled() {
		// Always true, so every "if (!isEnabled()) return;" guard below passes. The guards only
		// change behaviour if a subclass overrides this method.
		return true;
	}

	/**
	 * The argument is ignored, so this method cannot switch the provider off.
	 */
	@Override
	public void setEnabled(boolean enable) {

	}


	/*====================================================================================================*/
	// MARK: - Platform Control and HTML Analytics
	/*====================================================================================================*/

	public void setAppName(String appName)
	{
		if (!isEnabled())
			return;
		// Each setter calls super before logging, so the base context already holds the new value
		// when the log line is written.
		super.setAppName(appName);
		PPLog.Log("KGLogAnalytics: APP NAME: %s", appName);
	}

	public void setFeedName(String name)
	{
		if (!isEnabled())
			return;
		super.setFeedName(name);
		PPLog.Log("KGLogAnalytics: EVENT: OPDS Name: %s", name);
	}

	public void setScreen(String screenName)
	{
		if (!isEnabled())
			return;
		super.setScreen(screenName);
		// context() is read after super.setScreen, so the logged details describe the screen that
		// was just set, not the previous one.
		PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screenName, stringFromDictionary(context()));
	}

	public void setScreen(String screenName, Document document) {
		if (!isEnabled())
			return;
		super.setScreen(screenName, document);
		PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screenName, stringFromDictionary(context()));

	}

	public void setScreen(String screenName, Scrapbook scrapbook) {
		if (!isEnabled())
			return;
		super.setScreen(screenName, scrapbook);
		PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screenName, stringFromDictionary(context()));

	}
	public void setPageViewInPageControl(PagedDocControl pagedDocument)
	{
		if (!isEnabled())
			return;
		// Passes a null document to the two-argument overload, which does the work and repeats the
		// guard.
		setPageViewInPageControl(pagedDocument, null);
	}

	public void setPageViewInPageControl(PagedDocControl pagedDocument, Document document) {
		if (!isEnabled())
			return;
		super.setPageViewInPageControl(pagedDocument, document);
		// The logged screen name comes from the inherited screenNameForPage, based on the page
		// control and a document that may be null.
		PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screenNameForPage(pagedDocument, document), stringFromDictionary(context()));
	}

	public void setCustomUserProperties(Dictionary properties)
	{
		if (!isEnabled())
			return;
		// A null argument becomes an empty Dictionary, so neither the comparison below nor super
		// ever sees null.
		if (properties==null) properties = new Dictionary();
		// If the properties are unchanged, the method returns without calling super or logging.
		// Repeated identical calls therefore produce one log line and one base-class update. The
		// check uses equals on the underlying maps.
		if (properties.map().equals(customUserProperties().map())) return;

		super.setCustomUserProperties(properties);
		PPLog.Log("KGLogAnalytics: CUSTOM USER PROPERTIES: %s", properties);
	}

	public void setCustomScreenProperties(Dictionary properties)
	{
		if (!isEnabled())
			return;
		if (properties==null) properties = new Dictionary();
		// Same check as for user properties, against the current customScreenProperties(): an
		// unchanged map is neither stored again nor logged.
		if ((properties.map().equals(customScreenProperties().map()))) return;

		super.setCustomScreenProperties(properties);
		PPLog.Log("KGLogAnalytics: CUSTOM SCREEN PROPERTIES: %s", properties);
	}

	public void trackViewWillAppear(ViewController viewController) {
		if (!isEnabled())
			return;
		super.trackViewWillAppear(viewController);
		// A null controller is still passed to super and is logged as "(null)".
		PPLog.Log("KGLogAnalytics: VIEW: Will appear %s", viewController == null ? "(null)" : viewController);
	}

	public void trackViewWillDisappear(ViewController viewController) {
		if (!isEnabled())
			return;
		super.trackViewWillDisappear(viewController);
		PPLog.Log("KGLogAnalytics: VIEW: Will disappear %s", viewController == null ? "(null)" : viewController);
	}


	/*====================================================================================================*/
	// MARK: - Subscriptions, Purchases and Negative Events
	/*====================================================================================================*/

	public void trackSingleIssuePurchase(String edition, String currency, double price, String transactionId, String store)
	{
		if (!isEnabled())
			return;
		super.trackSingleIssuePurchase(edition, currency, price, transactionId, store);
		// The arguments go in the order of the format labels (edition, price, currency), not the
		// parameter order, where currency comes before price. The double price is printed through
		// %s.
		PPLog.Log("KGLogAnalytics: PURCHASE:%s | PRICE:%s | CURRENCY:%s | TRANSACTION_ID:%s | STORE:%s", edition,  price, currency, transactionId, store);
	}

	public void trackSubscriptionPurchase(String subscription, String currency, double price, String transactionId, String store)
	{
		if (!isEnabled())
			return;
		super.trackSubscriptionPurchase(subscription, currency, price, transactionId, store);
		PPLog.Log("KGLogAnalytics: PURCHASE:%s | PRICE:%s | CURRENCY:%s | TRANSACTION_ID:%s | STORE:%s", subscription, price, currency, transactionId, store);
	}

	public void trackBuyAction(Document document)
	{
		if (!isEnabled())
			return;
		super.trackBuyAction(document);
		// document.name() is called after super has run, so a null document throws here after the
		// base class has already recorded the event. The same holds for each document-based event
		// below that calls name() without a check.
		PPLog.Log("KGLogAnalytics: EVENT: SingleIssueClicked: %s", document.name());
	}

	public void trackArchive(Document document) {
		if (!isEnabled())
			return;
		super.trackArchive(document);
		PPLog.Log("KGLogAnalytics: EVENT: Archive: %s", document.name());
	}

	public void trackSubscriptionAction()
	{
		if (!isEnabled())
			return;
		super.trackSubscriptionAction();
		PPLog.Log("KGLogAnalytics: EVENT: Subscription Clicked");
	}

	public void trackDownloadAction(Document document) {
		if (!isEnabled())
			return;
		super.trackDownloadAction(document);
		PPLog.Log("KGLogAnalytics: EVENT: Download Clicked: %s", document.name());
	}

	public void trackUpdateAction(Document document) {
		// Unlike its neighbours, this method calls super before the guard. The base class records
		// the update action even if isEnabled() were to return false, and only the log line is
		// guarded.
		super.trackUpdateAction(document);
		if (!isEnabled())
			return;
		PPLog.Log("KGLogAnalytics: EVENT: Update Clicked: %s", document.name());
	}

	public void trackRefreshAction(Document document) {
		if (!isEnabled())
			return;
		super.trackRefreshAction(document);
		PPLog.Log("KGLogAnalytics: EVENT: Refresh Clicked: %s", document.name());
	}

	public void trackPreviewAction(Document document) {
		if (!isEnabled())
			return;
		super.trackPreviewAction(document);
		PPLog.Log("KGLogAnalytics: EVENT: Preview Clicked: %s", document.name());
	}


	/*====================================================================================================*/
	// MARK: - Application Life Cycle
	/*====================================================================================================*/

	public void trackFirstRun()
	{
		if (!isEnabled())
			return;
		super.trackFirstRun();
		PPLog.Log("KGLogAnalytics: EVENT: trackFirstRun");
	}

	public void trackApplicationWillEnterForeground()
	{
		if (!isEnabled())
			return;
		super.trackApplicationWillEnterForeground();
		PPLog.Log("KGLogAnalytics: EVENT: trackApplicationWillEnterForeground");
	}

	public void trackApplicationDidEnterBackground()
	{
		if (!isEnabled())
			return;

		super.trackApplicationDidEnterBackground();
		PPLog.Log("KGLogAnalytics: EVENT: trackApplicationDidEnterBackground");
	}

	public void trackApplicationReset()
	{
		if (!isEnabled())
			return;
		super.trackApplicationReset();
		PPLog.Log("KGLogAnalytics: EVENT: trackApplicationReset");
	}

	public void trackDeveloperEvent(String description)
	{
		if (!isEnabled())
			return;
		super.trackDeveloperEvent(description);
		// The Throwable is created but never thrown, only to capture the current call stack.
		// getStackTraceString renders the description followed by the stack frames, so the log
		// shows where the developer event was raised.
		Throwable t = new Throwable(description);
		PPLog.Log("KGLogAnalytics: DEVELOPER EVENT: %s", Log.getStackTraceString(t));

		// After the stack trace is logged, this also raises a toast and notification, but only
		// when init() has detected a debuggable build.
		showDevelopmentOnlyWarning(description);
	}

	/*====================================================================================================*/
	// MARK: - Sharing Analytics
	/*====================================================================================================*/

	public void trackShare(PagedDocControl sourceController, String activityTitle, boolean completed)
	{
		if (!isEnabled())
			return;
		super.trackShare(sourceController, activityTitle, completed);
		// The completed flag is logged as YES or NO. The source controller is only passed to
		// super.
		PPLog.Log("KGLogAnalytics: EVENT: Share via: %s Succeeded: %s", activityTitle, completed ? "YES" : "NO");
	}


	/*====================================================================================================*/
	// MARK: - Filters and Images
	/*====================================================================================================*/

	public void trackFilterClicked(String filterType)
	{
		if (!isEnabled())
			return;
		super.trackFilterClicked(filterType);
		PPLog.Log("KGLogAnalytics: EVENT: Filter clicked - %s", filterType);
	}

	public void trackFullScreenImage(String caption)
	{
		if (!isEnabled())
			return;
		super.trackFullScreenImage(caption);
		PPLog.Log("KGLogAnalytics: EVENT: Full Screen Image: %s", caption);
	}

	/*====================================================================================================*/
	// MARK: - Products and Wishlist
	/*====================================================================================================*/

	public void trackProductShared(String product)
	{
		if (!isEnabled())
			return;
		super.trackProductShared(product);
		PPLog.Log("KGLogAnalytics: EVENT: Product Shared - %s", product);
	}

	public void trackProductShopped(String product)
	{
		if (!isEnabled())
			return;
		super.trackProductShopped(product);
		PPLog.Log("KGLogAnalytics: EVENT: Product Shopped - %s", product);
	}

	public void trackProductTapped(String product)
	{
		if (!isEnabled())
			return;
		super.trackProductTapped(product);
		PPLog.Log("KGLogAnalytics: EVENT: Product Tapped - %s", product);
	}

	public void trackPromoClicked(String promo)
	{
		if (!isEnabled())
			return;
		super.trackPromoClicked(promo);
		PPLog.Log("KGLogAnalytics: EVENT: Promo Clicked - %s", promo);
	}

	public void trackWishlistAdd(String productAdded)
	{
		if (!isEnabled())
			return;
		super.trackWishlistAdd(productAdded);
		PPLog.Log("KGLogAnalytics: EVENT: Wishlist Add - %s", productAdded);
	}

	public void trackWishlistRemove(String remove)
	{
		if (!isEnabled())
			return;
		super.trackWishlistRemove(remove);
		PPLog.Log("KGLogAnalytics: EVENT: Wishlist Remove - %s", remove);
	}

	public void trackWishlistClear(String wishlist)
	{
		if (!isEnabled())
			return;
		super.trackWishlistClear(wishlist);
		PPLog.Log("KGLogAnalytics: EVENT: Wishlist Clear - %s", wishlist);
	}

	public void trackWishlistShare(String format)
	{
		if (!isEnabled())
			return;
		super.trackWishlistShare(format);
		PPLog.Log("KGLogAnalytics: EVENT: Wishlist Share - %s", format);
	}

	/*====================================================================================================*/
	// MARK: - HTML interaction, text and sound
	/*====================================================================================================*/

	public void trackCustomHTMLInteraction(String interactionType)
	{
		if (!isEnabled())
			return;
		super.trackCustomHTMLInteraction(interactionType);
		PPLog.Log("KGLogAnalytics: EVENT: CustomHTMLInteraction - %s", interactionType);
	}

	public void trackTextResize(String newSize)
	{
		if (!isEnabled())
			return;
		super.trackTextResize(newSize);
		PPLog.Log("KGLogAnalytics: EVENT: Text Resize: %s", newSize);
	}

	public void trackSoundPlayerOpened()
	{
		if (!isEnabled())
			return;
		super.trackSoundPlayerOpened();
		PPLog.Log("KGLogAnalytics: EVENT: Sound Player Opened");
	}

	public void trackSoundStarted(String audio)
	{
		if (!isEnabled())
			return;
		super.trackSoundStarted(audio);
		PPLog.Log("KGLogAnalytics: EVENT: Sound Started - %s", audio);
	}

	public void trackSoundStopped(String audio)
	{
		if (!isEnabled())
			return;
		super.trackSoundStopped(audio);
		PPLog.Log("KGLogAnalytics: EVENT: Sound Stopped - %s", audio);
	}

	public void trackTableOfContentsHidden(boolean hidden)
	{
		if (!isEnabled())
			return;
		super.trackTableOfContentsHidden(hidden);
		PPLog.Log("KGLogAnalytics: EVENT: Table of Contents %s", (hidden ? "HIDDEN" : "SHOWN"));
	}

	public void trackTableOfContentsItemClicked()
	{
		if (!isEnabled())
			return;
		super.trackTableOfContentsItemClicked();
		PPLog.Log("KGLogAnalytics: EVENT: Table Of Contents Item Clicked");
	}


	/*====================================================================================================*/
	// MARK: - Event Tracking
	/*====================================================================================================*/

	public void trackCurrentScreenEvent(String action, ArrayList<String> eventParameters)
	{
		if (!isEnabled())
			return;
		// The base class records the event first, and the log line is formatted afterwards.
		super.trackCurrentScreenEvent(action, eventParameters);

		// A non-null but empty list still takes this branch. parameterString then returns null,
		// and that null is passed as the second format argument.
		if (eventParameters != null)
		{
			PPLog.Log("KGLogAnalytics: EVENT: %s - %s (custom)", action, parameterString(eventParameters));
		}
		else
		{
			PPLog.Log("KGLogAnalytics: EVENT: %s (custom)", action);
		}
	}

	public void trackCurrentScreenEvent(String action, String label, ArrayList<String> eventParameters)
	{
		if (!isEnabled())
			return;
		super.trackCurrentScreenEvent(action, label, eventParameters);

		// This overload builds its line by hand, without the "KGLogAnalytics: " prefix used
		// elsewhere. For example, action "tap", label "cover" and ["a", "b"] give "EVENT: tap -
		// cover - a, b (custom)", while a null label and null parameters give "EVENT: tap
		// (custom)".
		StringBuilder sb = new StringBuilder();
		sb.append("EVENT: ");
		sb.append(action);

		if (label != null) {
			sb.append(" - ");
			sb.append(label);
		}
		if (eventParameters != null) {
			sb.append(" - ");
			// For an empty list parameterString returns null, and StringBuilder.append adds the
			// text "null" in its place.
			sb.append(parameterString(eventParameters));
		}

		sb.append(" (custom)");
		PPLog.Log(sb.toString());
	}

	public void trackBackgroundEvent(String eventName, ArrayList<String> parameters)
	{
		if (!isEnabled())
			return;
		super.trackBackgroundEvent(eventName, parameters);
		// This goes through this object's trackCurrentScreenEvent, which itself calls
		// super.trackCurrentScreenEvent. So one background event reaches the base context twice,
		// once as a background event and once as a current-screen event, and is logged with the
		// "(custom)" line.
		trackCurrentScreenEvent(eventName, parameters);
	}


	/*====================================================================================================*/
	// MARK: - Deep Linking, External Links, Schemas
	/*====================================================================================================*/

	public void trackExternalLinkOpened(String externalLinkId)
	{
		if (!isEnabled())
			return;
		super.trackExternalLinkOpened(externalLinkId);
		PPLog.Log("KGLogAnalytics: EVENT: External Link Opened: %s", externalLinkId);
	}

	public void trackDeepLinkOpened(Uri uriOpened)
	{
		if (!isEnabled())
			return;
		super.trackDeepLinkOpened(uriOpened);
		// The Uri object is passed straight to the formatter; nothing is extracted from it here.
		PPLog.Log("KGLogAnalytics: EVENT: Deep-link opened: %s", uriOpened);
	}


	/*====================================================================================================*/
	// MARK: - Navigator
	/*====================================================================================================*/


	public void trackSearchOpened()
	{
		if (!isEnabled())
			return;
		super.trackSearchOpened();
		PPLog.Log("KGLogAnalytics: EVENT: Search Opened");
	}

	public void trackNavigatorHidden(boolean hidden)
	{
		if (!isEnabled())
			return;
		super.trackNavigatorHidden(hidden);
		// The boolean is logged as HIDDEN or SHOWN, matching the table-of-contents event.
		PPLog.Log("KGLogAnalytics: EVENT: Navigator %s", hidden ? "HIDDEN" : "SHOWN");
	}

	public void trackNavigatorItemClicked()
	{
		if (!isEnabled())
			return;
		super.trackNavigatorItemClicked();
		PPLog.Log("KGLogAnalytics: EVENT: Navigator Item Clicked");
	}

	/*====================================================================================================*/
	// MARK: - Events during performed actions
	/*====================================================================================================*/

	public void trackSearchPerformed(SearchControl searchControl)
	{
		if (!isEnabled())
			return;
		super.trackSearchPerformed(searchControl);
		// searchControl must be non-null. Its search term is read only after super has run.
		PPLog.Log("KGLogAnalytics: EVENT: Search Performed: %s", searchControl.searchTerm());
	}

	/*====================================================================================================*/
	// MARK: - Feeds and Errors
	/*====================================================================================================*/

	public void trackOPDSFeedChecked(String opdsName)
	{
		if (!isEnabled())
			return;
		super.trackOPDSFeedChecked(opdsName);
		PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Checked: %s", opdsName);
	}

	public void trackOPDSFeedError(String opdsName)
	{
		if (!isEnabled())
			return;
		super.trackOPDSFeedError(opdsName);
		PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Error: %s", opdsName);
	}

	public void trackDownloadError(Document document, String description, URL url)
	{
		if (!isEnabled())
			return;
		super.trackDownloadError(document, description, url);
		// This is the only document event here that checks for null: a null document is logged as
		// "(null)" and a null URL as an empty string. A present URL is written with
		// toExternalForm().
		PPLog.Log("KGLogAnalytics: EVENT: Download error: %s %s %s", document!=null ? document.name() : "(null)", description, url!=null? url.toExternalForm() : "");
	}

	/*====================================================================================================*/
	// MARK: - User display preferences
	/*====================================================================================================*/

	public void trackMobileDownloadsChanged(boolean enabled)
	{
		if (!isEnabled())
			return;
		super.trackMobileDownloadsChanged(enabled);
		// Each preference toggle in this section logs its new state as YES or NO after super
		// records it.
		PPLog.Log("KGLogAnalytics: EVENT: trackMobileDownloadsChanged: Enabled? %s", enabled ? "YES" : "NO");
	}

	public void trackNightModeChanged(boolean enabled)
	{
		if (!isEnabled())
			return;
		super.trackNightModeChanged(enabled);
		PPLog.Log("KGLogAnalytics: EVENT: trackNightModeChanged: Enabled? %s", enabled ? "YES" : "NO");
	}

	public void trackNotificationsChanged(boolean enabled)
	{
		if (!isEnabled())
			return;
		super.trackNotificationsChanged(enabled);
		PPLog.Log("KGLogAnalytics: EVENT: trackNotificationsChanged: Enabled? %s", enabled ? "YES" : "NO");
	}

	public void trackAutoArchiveDurationChanged(int days)
	{
		if (!isEnabled())
			return;
		super.trackAutoArchiveDurationChanged(days);
		// The int day count is passed to the %s placeholder unchanged.
		PPLog.Log("KGLogAnalytics: EVENT: trackAutoArchiveDurationChanged: Duration: %s", days);
	}

	public void trackWifiDownloadsChanged(boolean enabled)
	{
		if (!isEnabled())
			return;
		super.trackWifiDownloadsChanged(enabled);
		PPLog.Log("KGLogAnalytics: EVENT: trackWifiDownloadsChanged: Enabled? %s", enabled ? "YES" : "NO");
	}

	/*====================================================================================================*/
	// MARK: - Downloading
	/*====================================================================================================*/

	public void trackDownloadStart(Document document)
	{
		if (!isEnabled())
			return;
		super.trackDownloadStart(document);
		PPLog.Log("KGLogAnalytics: EVENT: Download Start: %s", document.name());
	}

	public void trackDownloadCancelled(Document document)
	{
		if (!isEnabled())
			return;
		super.trackDownloadCancelled(document);
		PPLog.Log("KGLogAnalytics: EVENT: Download Cancelled: %s", document.name());
	}

	public void trackDownloadFailed(Document document)
	{
		if (!isEnabled())
			return;
		super.trackDownloadFailed(document);
		PPLog.Log("KGLogAnalytics: EVENT: Download Failed: %s", document.name());
	}

	public void trackDownloadEnd(Document document)
	{
		if (!isEnabled())
			return;
		super.trackDownloadEnd(document);
		PPLog.Log("KGLogAnalytics: EVENT: Download End: %s", document.name());
	}

	public void trackAutoDownloadStart(Document document)
	{
		if (!isEnabled())
			return;
		super.trackAutoDownloadStart(document);
		// Auto downloads are labelled "Background Download" in the log, which keeps them apart
		// from the user-started download lines above.
		PPLog.Log("KGLogAnalytics: EVENT: Background Download Start: %s", document.name());
	}

	public void trackAutoDownloadFailed(Document document)
	{
		if (!isEnabled())
			return;
		super.trackAutoDownloadFailed(document);
		PPLog.Log("KGLogAnalytics: EVENT: Background Download Failed: %s", document.name());
	}

	public void trackAutoDownloadEnd(Document document)
	{
		if (!isEnabled())
			return;
		super.trackAutoDownloadEnd(document);
		PPLog.Log("KGLogAnalytics: EVENT: Background Download End: %s", document.name());
	}


	/*====================================================================================================*/
	// MARK: - Background Events
	/*====================================================================================================*/

	public void trackBackgroundDownloadDeferred()
	{
		if (!isEnabled())
			return;
		super.trackBackgroundDownloadDeferred();
		PPLog.Log("KGLogAnalytics: EVENT: Background Download Deferred");
	}

	public void trackBackgroundPushReceived()
	{
		if (!isEnabled())
			return;
		super.trackBackgroundPushReceived();
		PPLog.Log("KGLogAnalytics: EVENT: Background Push Received");
	}

	public void trackBackgroundPushFailed(String reason)
	{
		if (!isEnabled())
			return;
		super.trackBackgroundPushFailed(reason);
		PPLog.Log("KGLogAnalytics: EVENT: Background Push Failed: %s", reason);
	}

	public void trackLogin() {
		if (!isEnabled())
			return;
		super.trackLogin();
		PPLog.Log("KGLogAnalytics: EVENT: Login");
	}

	public void trackLoginFailedWithError(AuthError authError) {
		if (!isEnabled())
			return;
		super.trackLoginFailedWithError(authError);
		// The AuthError is only passed to super and does not appear in the log line.
		PPLog.Log("KGLogAnalytics: EVENT: Login Failed");
	}

	public void trackLogout() {
		if (!isEnabled())
			return;
		super.trackLogout();
		PPLog.Log("KGLogAnalytics: EVENT: Logout");
	}

	public void trackShareOpened() {
		if (!isEnabled())
			return;
		super.trackShareOpened();
		PPLog.Log("KGLogAnalytics: EVENT: Shared Opened");
	}

	public void trackDocumentOpen(Document document) {
		if (!isEnabled())
			return;
		super.trackDocumentOpen(document);
		// Same precondition as the other document events: document.name() needs a non-null
		// document after super has run.
		PPLog.Log("KGLogAnalytics: EVENT: Edition Opened: %s", document.name());
	}

	public void trackPreviewOpen(Document document) {
		if (!isEnabled())
			return;
		super.trackPreviewOpen(document);
		PPLog.Log("KGLogAnalytics: EVENT: Preview Opened: %s", document.name());


	}

	public void trackSubscriptionChosen(String identifier) {
		if (!isEnabled())
			return;
		super.trackSubscriptionChosen(identifier);
		PPLog.Log("KGLogAnalytics: EVENT: Subscription Chosen: %s", identifier);
	}

	public void trackUserDataCapture() {
		// The three user-data-capture methods have no isEnabled() guard. They always call super
		// and log.
		super.trackUserDataCapture();
		PPLog.Log("KGLogAnalytics: EVENT: UserDataCapture");
	}

	public void trackUserDataCaptureFailedWithError(Exception error) {
		super.trackUserDataCaptureFailedWithError(error);
		// error.toString() requires a non-null error, and it runs after super has already received
		// the call.
		PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureFailed - %s", error.toString());
	}

	public void trackUserDataCaptureSkipped() {
		super.trackUserDataCaptureSkipped();
		PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureSkipped");
	}

	public void trackAddToScrapbook(Scrapbook scrapbook) {
		if (!isEnabled())
			return;
		super.trackAddToScrapbook(scrapbook);
		// The scrapbook is only passed to super; the log line carries no detail about it.
		PPLog.Log("KGLogAnalytics: EVENT: Add to Scrapbook");
	}

	public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
		if (!isEnabled())
			return;
		super.trackRemoveFromScrapbook(scrapbook);
		PPLog.Log("KGLogAnalytics: EVENT: Remove from Scrapbook");
	}
}
