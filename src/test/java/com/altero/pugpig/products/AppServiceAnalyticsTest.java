package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppServiceAnalyticsTest
{
    private static int count(String fragment)
    {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
        {
            // Items without a message are skipped, so contains is never called on null.
            if (item.msg != null && item.msg.contains(fragment))
                n++;
        }
        return n;
    }

    @Test
    public void pushTriggeredLinkReachesTheRegisteredProvidersOnce()
    {
        AppService service = Robolectric.buildService(AppService.class).create().get();
        service.onHandleWork(new Intent().setData(Uri.parse("pugpig://content?triggered_by_push=true")));
        // The false flag must add no second Background Push Received event, which is why the count
        // below is exactly 1.
        service.onHandleWork(new Intent().setData(Uri.parse("pugpig://content?triggered_by_push=false")));

        assertEquals(1, count("KGLogAnalytics: EVENT: Background Push Received"));
        assertEquals(2, KGAnalyticsManager.sharedInstance().providers().size());
        for (KGAnalyticsContext provider : KGAnalyticsManager.sharedInstance().providers())
            assertTrue(provider.isEnabled());
    }

    @Test
    public void pushTriggeredDownloadWithoutEndpointReportsNoEndpoint()
    {
        // Mobile downloads are allowed and the endpoint is blanked, which leaves the missing
        // endpoint as the failure the test expects to see reported.
        AppDelegate.settings().edit().putString(AppDelegate.OPDS_ENDPOINT, "")
                .putBoolean(AppDelegate.ALLOW_MOBILE_AUTOMATIC_DOWNLOADS, true).commit();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.onHandleWork(new Intent().setData(Uri.parse("pugpig://content?triggered_by_push=true")));

        assertEquals(1, count("KGLogAnalytics: EVENT: Background Push Failed: NoEndpoint"));
    }
}
