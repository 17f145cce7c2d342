/*
 * Checks how AppService routes its work. A link to an edition listed in the feed is handed to
 * DownloadService, and an intent with no link starts SplashViewController. A FeedServer starts
 * before each test and stops after it. The feed is loaded into DocumentManager before the service
 * is built, so e1 is already known when the link arrives.
 */
package com.altero.pugpig.products;

import static com.altero.pugpig.net.FeedServer.logged;
import static com.altero.pugpig.net.FeedServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JobScheduler jobs() {
        // This scheduler holds the job that DownloadService.enqueueWork leaves pending, and the
        // test looks it up here.
        return (JobScheduler)Application.context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void linkToKnownEditionGoesToDownloadServiceAndNoLinkShowsSplash() throws Exception {
        // A one-element array lets the feed callback's lambda set the flag, and waitFor polls it
        // until the feed has been read.
        boolean[] loaded = { false };
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(server.url("/feed.xml"), true, (flags, error) -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        AppService service = Robolectric.buildService(AppService.class).create().get();
        service.onHandleWork(new Intent().setData(Uri.parse("pugpig://content?editionID=e1")));
        assertTrue(logged("DownloadService: enqueueWork: pugpig://content?editionID=e1"));
        // The enqueued download stays as a pending job with id 102.
        assertNotNull(jobs().getPendingJob(102));

        service.onHandleWork(new Intent());
        // With no link, the service starts an activity from the application context, and the
        // shadow records it here.
        Intent started = shadowOf((android.app.Application)Application.context()).getNextStartedActivity();
        assertEquals(SplashViewController.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is required to start an activity from a non-Activity context. CLEAR_TOP with
        // SINGLE_TOP brings back a splash that already exists instead of stacking another one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
    }
}
