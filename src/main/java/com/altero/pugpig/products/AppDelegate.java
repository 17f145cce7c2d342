package com.altero.pugpig.products;

import com.altero.pugpig.scrapbooking.Scrapbook;
import java.net.URL;

import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;

public class AppDelegate implements ApplicationDelegate {
	public void willResignActive() {
	}
	public void didFinishLaunching() {
	}
	public void didEnterBackground() {
		KGAnalyticsManager.sharedInstance().trackApplicationDidEnterBackground();
	}
	public void willEnterForeground() {
		KGAnalyticsManager.sharedInstance().trackApplicationWillEnterForeground();
	}
	public void didBecomeActive() {
	}
	public boolean handleDeepLink(android.net.Uri u) {
		return false;
	}
	public void showSplashScreen() {
	}
	public boolean allowMobileAutomaticDownloads() {
		return false;
	}
	public boolean allowWifiAutomaticDownloads() {
		return false;
	}
	public String activeEndpoint() {
		return null;
	}
	public void setOPDSUpdated(URL url, Exception error) {
	}
	public Scrapbook scrapbook() {
		return null;
	}
	public boolean returnToDocumentPicker() {
		return false;
	}
	public boolean updateCurrentDocument() {
		return false;
	}
	public boolean showSettings() {
		return false;
	}
	public boolean showAccount() {
		return false;
	}
	public boolean openScrapbook() {
		return false;
	}
}
