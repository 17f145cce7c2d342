/*
 * Checks the download notification of an edition, which is posted under the id "e2".hashCode().
 * The first test runs a DownloadService job on its own thread. It holds the server's e2 download
 * at two gates, so it can read the notification while the download is under way and again after it
 * ends. The second test seeds a saved record for e2 and opens SplashViewController, then expects
 * the launcher's feed read to carry e2 on to state 5 and a Downloaded notification. Each test
 * creates its own server, and tearDown stops it.
 */
package com.altero.pugpig.products;

import static com.altero.pugpig.net.FeedServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FeedServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DocumentNotificationManagerTest {
    private FeedServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadingEditionShowsProgressThenDownloaded() throws Exception {
        server = new FeedServer();
        // The test relies on the server holding e2's download at these latches in turn: progress
        // is read while the first one holds, and the download can only finish after the second is
        // released.
        server.e2Gates = new CountDownLatch[] { new CountDownLatch(1), new CountDownLatch(1) };
        // The job runs on a thread of its own, which leaves this thread free to poll while the job
        // is blocked at a gate.
        Thread job = DownloadServiceTest.start(Robolectric.buildService(DownloadService.class).create().get(),
                new Intent().setData(Uri.parse("pugpig://content?editionID=e2")));
        waitFor(() -> FeedServer.logged("Automatically downloading edition 'e2'"));
        NotificationManager manager = (NotificationManager)Application.context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Downloading", shadowOf(manager).getNotification("e2".hashCode()).extras.getString(Notification.EXTRA_TITLE));
        Document e2 = DocumentManager.sharedManager().documentWithUuid("e2");
        waitFor(() -> e2.downloadProgress() > 0);
        // A snapshot is taken before the first gate opens. Waiting for progress to rise past it
        // means the notification read next shows progress strictly between 0 and 100.
        float before = e2.downloadProgress();
        server.e2Gates[0].countDown();
        waitFor(() -> e2.downloadProgress() > before);

        Notification notification = shadowOf(manager).getNotification("e2".hashCode());
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
        int progress = notification.extras.getInt(Notification.EXTRA_PROGRESS);
        assertTrue(progress > 0 && progress < 100);
        // Tapping the notification reopens the edition's own deep link, through a PendingIntent
        // that cannot be modified.
        assertEquals(Uri.parse("pugpig://content?editionID=e2"), shadowOf(notification.contentIntent).getSavedIntent().getData());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());

        server.e2Gates[1].countDown();
        waitFor(() -> e2.state() == 5);
        notification = shadowOf(manager).getNotification("e2".hashCode());
        assertEquals("Downloaded", notification.extras.getString(Notification.EXTRA_TITLE));
        // The finished notification auto-cancels, so a tap dismisses it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Waiting for the job thread to end keeps it from running past the test and past
        // tearDown's server stop.
        waitFor(() -> !job.isAlive());
    }

    @Test
    public void anEditionLeftDownloadingResumesWithItsNotificationOnceTheLauncherReadsTheFeed() throws Exception {
        server = new FeedServer();
        // Seeds a saved record for e2 in the pugpig_documents preferences before the launcher
        // reads them.
        Application.context().getSharedPreferences("pugpig_documents", 0).edit().putString("e2", "3,0").commit();
        SplashViewController splash = Robolectric.buildActivity(SplashViewController.class).setup().get();
        // The splash has read the feed once its progress text no longer starts with "Loading".
        waitFor(() -> !SplashStartTest.shownText(splash).startsWith("Loading"));
        Document e2 = DocumentManager.sharedManager().documentWithUuid("e2");
        waitFor(() -> e2.state() == 5);
        NotificationManager manager = (NotificationManager)Application.context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Downloaded", shadowOf(manager).getNotification("e2".hashCode()).extras.getString(Notification.EXTRA_TITLE));
    }
}
