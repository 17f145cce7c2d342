/*
 * Runs each queued intent as background work: reads its data URI as a deep link, records a
 * background push receipt when the link's triggered_by_push query flag is true, and passes the
 * link to the app delegate. The splash screen is shown instead when there is no link or the
 * delegate does not handle it.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.PPLog;

public class AppService extends JobIntentService {

    public static void enqueueWork(Context context, Intent intent) {
        // Job ID 101 keeps this service's work apart from DownloadService, which uses 102.
        enqueueWork(context, AppService.class, 101, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PPLog.Log("AppService: Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PPLog.Log("AppService: Service finished");
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Uri deepLink = intent.getData();
        PPLog.Log("AppService: onHandleWork: %s", deepLink);
        boolean triggeredByPush = deepLink != null && deepLink.getBooleanQueryParameter("triggered_by_push", false);
        if (triggeredByPush) {
            KGAnalyticsManager.sharedInstance().trackBackgroundPushReceived();
        }
        final AppDelegate appDelegate = (AppDelegate)Application.delegate();
        // The null check comes first, so handleDeepLink is never called without a link.
        boolean isHandled = (deepLink != null) && appDelegate.handleDeepLink(deepLink);
        if (!isHandled) {
            appDelegate.showSplashScreen();
        }
    }

}
