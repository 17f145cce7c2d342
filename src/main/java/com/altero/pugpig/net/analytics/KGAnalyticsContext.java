/*
 * Keeps mutable screen state, set by the setScreen variants and trackViewWillAppear, and context()
 * snapshots it into a new Dictionary for each event. Every screen setter replaces the name,
 * edition and scrapbook flag together, so a new screen clears the previous edition's details,
 * while the view name changes on its own. The custom property setters store copies, so later
 * changes to the caller's dictionary don't reach the provider. The getters return the live
 * dictionaries.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import java.net.URL;
import java.util.ArrayList;

/**
 * The base of every analytics provider: it keeps the context that providers report with each
 * screen and event (app, feed, screen, edition, view and the custom screen properties) and the
 * custom user and screen properties. Each track method is a hook that a provider overrides,
 * calling super first; the base records nothing for plain events.
 */
public class KGAnalyticsContext
{
	/**
	 * Providers start enabled; the manager checks this before each event.
	 */
	private boolean enabled = true;
	private String appName;
	private String feedName;
	private String screenName;
	private Document screenDocument;
	/**
	 * Only a flag is kept; the Scrapbook itself isn't reported.
	 */
	private boolean screenScrapbook;
	private String viewName;
	private Dictionary customUserProperties = new Dictionary();
	private Dictionary customScreenProperties = new Dictionary();

	public KGAnalyticsContext()
	{
	}

	/**
	 * Returns this unchanged; a subclass can override it to set itself up and still be chained.
	 */
	public Object init()
	{
		return this;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean e)
	{
		enabled = e;
	}

	public void setAppName(String s)
	{
		appName = s;
	}

	public void setFeedName(String s)
	{
		feedName = s;
	}

	/** A plain screen: no edition or scrapbook details. */
	public void setScreen(String s)
	{
		setScreenDetails(s, null, false);
	}

	/**
	 * A null edition gives the same result as the plain setScreen.
	 */
	public void setScreen(String s, Document d)
	{
		setScreenDetails(s, d, false);
	}

	/**
	 * The scrapbook only turns the flag on; a null scrapbook makes this a plain screen.
	 */
	public void setScreen(String s, Scrapbook sb)
	{
		setScreenDetails(s, null, sb != null);
	}

	/** A page of an edition is a screen named by screenNameForPage, with the edition's details. */
	public void setPageViewInPageControl(PagedDocControl c, Document d)
	{
		// The edition is both part of the name and the source of EditionID and EditionName.
		setScreenDetails(screenNameForPage(c, d), d, false);
	}

	/** "Page", followed by the edition's name when it is known. */
	public String screenNameForPage(PagedDocControl c, Document d)
	{
		String name = d != null ? d.name() : null;
		// An edition named "Spring" gives "Page/Spring"; a null edition or one with no name gives
		// "Page".
		return name != null ? "Page/" + name : "Page";
	}

	/**
	 * All three fields are replaced together, so no detail of an earlier screen survives.
	 */
	private void setScreenDetails(String s, Document d, boolean scrapbook)
	{
		screenName = s;
		screenDocument = d;
		screenScrapbook = scrapbook;
	}

	/**
	 * A new dictionary of the current context, in this order: AppName, FeedName, Screen,
	 * EditionID, EditionName, Scrapbook, View (each only when known: a null value sets no key),
	 * then the custom screen properties.
	 */
	public Dictionary context()
	{
		Dictionary context = new Dictionary();
		context.setObject(appName, "AppName");
		context.setObject(feedName, "FeedName");
		context.setObject(screenName, "Screen");
		context.setObject(screenDocument != null ? screenDocument.uuid() : null, "EditionID");
		context.setObject(screenDocument != null ? screenDocument.name() : null, "EditionName");
		// The flag appears only as "YES"; false leaves it out.
		context.setObject(screenScrapbook ? "YES" : null, "Scrapbook");
		context.setObject(viewName, "View");
		// Custom user properties are not part of the context; providers read them through
		// customUserProperties().
		copyInto(context, customScreenProperties);
		return context;
	}

	/**
	 * Copies each value under its key's string form. A null source leaves the target unchanged,
	 * and the target is returned so that a copy fits in one expression.
	 */
	private static Dictionary copyInto(Dictionary to, Dictionary from)
	{
		if (from != null)
		{
			for (Object key : from.allKeys())
				to.setObject(from.objectForKey(key.toString()), key.toString());
		}
		return to;
	}

	/**
	 * Returns the live dictionary, which setCustomUserProperties replaces rather than changes.
	 */
	public Dictionary customUserProperties()
	{
		return customUserProperties;
	}

	/**
	 * Returns the live dictionary, so changes made through it show up in the next context().
	 */
	public Dictionary customScreenProperties()
	{
		return customScreenProperties;
	}

	/** Stores a copy; null stores an empty dictionary. */
	public void setCustomUserProperties(Dictionary d)
	{
		customUserProperties = copyInto(new Dictionary(), d);
	}

	public void setCustomScreenProperties(Dictionary d)
	{
		customScreenProperties = copyInto(new Dictionary(), d);
	}

	/** The view about to appear names the context's View (its class's simple name). */
	public void trackViewWillAppear(ViewController vc)
	{
		// A null controller clears the view name. The name stays until the next view appears,
		// because trackViewWillDisappear leaves it alone.
		viewName = vc != null ? vc.getClass().getSimpleName() : null;
	}

	/**
	 * From here on the base methods are empty hooks; a provider records an event only by
	 * overriding one.
	 */
	public void trackViewWillDisappear(ViewController vc) {
	}
	public void trackSingleIssuePurchase(String a, String b, double price, String c, String d) {
	}
	public void trackSubscriptionPurchase(String a, String b, double price, String c, String d) {
	}
	public void trackBuyAction(Document d) {
	}
	public void trackArchive(Document d) {
	}
	public void trackSubscriptionAction() {
	}
	public void trackDownloadAction(Document d) {
	}
	public void trackUpdateAction(Document d) {
	}
	public void trackRefreshAction(Document d) {
	}
	public void trackPreviewAction(Document d) {
	}
	public void trackFirstRun() {
	}
	public void trackApplicationWillEnterForeground() {
	}
	public void trackApplicationDidEnterBackground() {
	}
	public void trackApplicationReset() {
	}
	public void trackDeveloperEvent(String s) {
	}
	public void trackShare(PagedDocControl c, String title, boolean completed) {
	}
	public void trackFilterClicked(String s) {
	}
	public void trackFullScreenImage(String s) {
	}
	public void trackProductShared(String s) {
	}
	public void trackProductShopped(String s) {
	}
	public void trackProductTapped(String s) {
	}
	public void trackPromoClicked(String s) {
	}
	public void trackWishlistAdd(String s) {
	}
	public void trackWishlistRemove(String s) {
	}
	public void trackWishlistClear(String s) {
	}
	public void trackWishlistShare(String s) {
	}
	public void trackCustomHTMLInteraction(String s) {
	}
	public void trackTextResize(String s) {
	}
	public void trackSoundPlayerOpened() {
	}
	public void trackSoundStarted(String s) {
	}
	public void trackSoundStopped(String s) {
	}
	public void trackTableOfContentsHidden(boolean b) {
	}
	public void trackTableOfContentsItemClicked() {
	}
	public void trackCurrentScreenEvent(String action, ArrayList<String> params) {
	}
	public void trackCurrentScreenEvent(String action, String label, ArrayList<String> params) {
	}
	public void trackBackgroundEvent(String name, ArrayList<String> params) {
	}
	public void trackExternalLinkOpened(String s) {
	}
	public void trackDeepLinkOpened(android.net.Uri u) {
	}
	public void trackSearchOpened() {
	}
	public void trackNavigatorHidden(boolean b) {
	}
	public void trackNavigatorItemClicked() {
	}
	public void trackSearchPerformed(SearchControl sc) {
	}
	public void trackOPDSFeedChecked(String s) {
	}
	public void trackOPDSFeedError(String s) {
	}
	public void trackDownloadError(Document d, String desc, URL url) {
	}
	public void trackMobileDownloadsChanged(boolean b) {
	}
	public void trackNightModeChanged(boolean b) {
	}
	public void trackNotificationsChanged(boolean b) {
	}
	public void trackAutoArchiveDurationChanged(int days) {
	}
	public void trackWifiDownloadsChanged(boolean b) {
	}
	/**
	 * PPDocumentUtils calls trackDownloadStart, trackDownloadEnd and trackDownloadFailed for
	 * downloads the reader asked for.
	 */
	public void trackDownloadStart(Document d) {
	}
	public void trackDownloadCancelled(Document d) {
	}
	public void trackDownloadFailed(Document d) {
	}
	public void trackDownloadEnd(Document d) {
	}
	/**
	 * The auto-download variants are used instead when a push asked for the download.
	 */
	public void trackAutoDownloadStart(Document d) {
	}
	public void trackAutoDownloadFailed(Document d) {
	}
	public void trackAutoDownloadEnd(Document d) {
	}
	public void trackBackgroundDownloadDeferred() {
	}
	public void trackBackgroundPushReceived() {
	}
	public void trackBackgroundPushFailed(String reason) {
	}
	public void trackLogin() {
	}
	public void trackLoginFailedWithError(AuthError e) {
	}
	public void trackLogout() {
	}
	public void trackShareOpened() {
	}
	public void trackDocumentOpen(Document d) {
	}
	public void trackPreviewOpen(Document d) {
	}
	public void trackSubscriptionChosen(String s) {
	}
	public void trackUserDataCapture() {
	}
	public void trackUserDataCaptureFailedWithError(Exception e) {
	}
	public void trackUserDataCaptureSkipped() {
	}
	public void trackAddToScrapbook(Scrapbook s) {
	}
	public void trackRemoveFromScrapbook(Scrapbook s) {
	}
}
