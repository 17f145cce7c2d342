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

public class KGAnalyticsContext {
	public KGAnalyticsContext() {
	}
	public Object init() {
		return null;
	}
	public boolean isEnabled() {
		return false;
	}
	public void setEnabled(boolean e) {
	}
	public void setAppName(String s) {
	}
	public void setFeedName(String s) {
	}
	public void setScreen(String s) {
	}
	public void setScreen(String s, Document d) {
	}
	public void setScreen(String s, Scrapbook sb) {
	}
	public void setPageViewInPageControl(PagedDocControl c, Document d) {
	}
	public String screenNameForPage(PagedDocControl c, Document d) {
		return null;
	}
	public Dictionary context() {
		return null;
	}
	public Dictionary customUserProperties() {
		return null;
	}
	public Dictionary customScreenProperties() {
		return null;
	}
	public void setCustomUserProperties(Dictionary d) {
	}
	public void setCustomScreenProperties(Dictionary d) {
	}
	public void trackViewWillAppear(ViewController vc) {
	}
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
	public void trackDownloadStart(Document d) {
	}
	public void trackDownloadCancelled(Document d) {
	}
	public void trackDownloadFailed(Document d) {
	}
	public void trackDownloadEnd(Document d) {
	}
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
