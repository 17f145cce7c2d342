/*
 * Answers the application framework's lifecycle and navigation calls for this app. Settings come
 * from the same SharedPreferences file that PPPurchasesManager reads, each falling back to a
 * resource default when unset, and SettingsViewController writes the two download switches there.
 * Feed refreshes go through DocumentManager, report to analytics through setOPDSUpdated, and then
 * resume downloads. The navigation methods start activities from the application context, which is
 * why each adds FLAG_ACTIVITY_NEW_TASK.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * The app's delegate: its settings (in the app's SharedPreferences, with defaults from resources),
 * deep links and the splash screen.
 */
public class AppDelegate implements ApplicationDelegate {

    /** Settings keys. */
    public static final String OPDS_ENDPOINT = "opds_endpoint";
    /**
     * The two keys below are written by SettingsViewController's switches and read by the allow
     * methods further down.
     */
    public static final String ALLOW_WIFI_AUTOMATIC_DOWNLOADS = "allow_wifi_automatic_downloads";
    public static final String ALLOW_MOBILE_AUTOMATIC_DOWNLOADS = "allow_mobile_automatic_downloads";

    /** The app's default SharedPreferences, where its settings live. */
    public static SharedPreferences settings() {
        Context context = Application.context();
        // Needs a non-null Application.context(); unlike PPPurchasesManager.setting, this method
        // has no null check.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void willResignActive() {
    }

    public void didFinishLaunching() {
        // Asks DocumentNotificationManager to notify about every download in progress, as the
        // splash screen also does after a refresh.
        DocumentNotificationManager.sharedManager().notifyAllDownloading();
    }

    public void didEnterBackground() {
        KGAnalyticsManager.sharedInstance().trackApplicationDidEnterBackground();
    }

    public void willEnterForeground() {
        KGAnalyticsManager.sharedInstance().trackApplicationWillEnterForeground();
    }

    public void didBecomeActive() {
    }

    /**
     * A pugpig://content link naming a known edition is handed to DownloadService; any other link
     * is not handled.
     */
    public boolean handleDeepLink(Uri u) {
        // Calling getQueryParameter on an opaque URI such as mailto:x throws, so such links get
        // null here and are rejected below.
        String editionID = u.isHierarchical() ? u.getQueryParameter("editionID") : null;
        if (!"pugpig".equals(u.getScheme()) || !"content".equals(u.getHost()) || editionID == null
                || DocumentManager.sharedManager().documentWithUuid(editionID) == null) {
            return false;
        }
        // The whole URI is passed on, not just the edition id.
        DownloadService.enqueueWork(Application.context(), u);
        return true;
    }

    public void showSplashScreen() {
        Context context = Application.context();
        // CLEAR_TOP together with SINGLE_TOP reuses an existing splash screen and closes
        // everything above it instead of stacking a new one. NEW_TASK is required because the
        // context is the application, not an activity.
        context.startActivity(new Intent(context, SplashViewController.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    public boolean allowMobileAutomaticDownloads() {
        // A stored choice wins. Only users who have never toggled the switch follow the resource
        // default.
        return settings().getBoolean(ALLOW_MOBILE_AUTOMATIC_DOWNLOADS,
                Application.context().getResources().getBoolean(R.bool.pugpig_default_allow_mobile_automatic_downloads));
    }

    public boolean allowWifiAutomaticDownloads() {
        return settings().getBoolean(ALLOW_WIFI_AUTOMATIC_DOWNLOADS,
                Application.context().getResources().getBoolean(R.bool.pugpig_default_allow_wifi_automatic_downloads));
    }

    /** The OPDS feed's address. */
    public String activeEndpoint() {
        // The result may not be a valid URL; callers convert it and treat a null URL as having no
        // endpoint.
        return settings().getString(OPDS_ENDPOINT, Application.context().getString(R.string.pugpig_default_opds_endpoint));
    }

    /** Reports the feed's refresh: checked, or its error. */
    public void setOPDSUpdated(URL url, Exception error) {
        if (error == null) {
            // url.toString() needs a non-null url, and both callers get here only after checking
            // it.
            KGAnalyticsManager.sharedInstance().trackOPDSFeedChecked(url.toString());
        } else {
            KGAnalyticsManager.sharedInstance().trackOPDSFeedError(url.toString());
        }
    }

    /** This app has no scrapbook, so the scrapbook icons stay hidden. */
    public Scrapbook scrapbook() {
        return null;
    }

    /** Brings the first screen (the splash screen) back to the front, closing the screens above it. */
    public boolean returnToDocumentPicker() {
        Context context = Application.context();
        context.startActivity(new Intent(context, SplashViewController.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        return true;
    }

    /** Refreshes the feed at the active endpoint (when one is set), then resumes the downloads. */
    public boolean updateCurrentDocument() {
        final URL url = URLUtils.URLWithString(activeEndpoint());
        // A missing or malformed endpoint skips the refresh, but the method still returns true.
        if (url != null) {
            DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
                @Override
                public void apply(int flags, Exception error) {
                    setOPDSUpdated(url, error);
                    // Downloads resume whether the refresh succeeded or failed.
                    DocumentManager.sharedManager().resumeDownloads();
                }
            });
        }
        return true;
    }

    /** Opens the settings screen with the automatic-download switches. */
    public boolean showSettings() {
        Context context = Application.context();
        // NEW_TASK is required because the context is the application, not an activity.
        context.startActivity(new Intent(context, SettingsViewController.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /** An account screen belongs to a login provider, and PPPurchasesManager has none here. */
    public boolean showAccount() {
        return false;
    }

    /** There is no scrapbook to open. */
    public boolean openScrapbook() {
        return false;
    }
}
