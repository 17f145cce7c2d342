/*
 * Drives DownloadService against a local FeedServer. Each job runs on its own thread, as the
 * system would run it, and the test polls until the job ends. The tests check four things. A
 * deep-linked edition is downloaded and its page lands in FileURLCache. With no link, e2 is
 * downloaded and e1's zip is never requested. Unknown, denied, network-refused and endpointless
 * links download nothing. A fresh server and service are built before each test, and logged and
 * hits read back log lines and server request counts.
 */
package com.altero.pugpig.products;

import static com.altero.pugpig.net.FeedServer.logged;
import static com.altero.pugpig.net.FeedServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FeedServer;
import com.altero.pugpig.net.FileURLCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private FeedServer server;
    private DownloadService service;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts a job as the system does, off the main thread. */
    static Thread start(DownloadService service, Intent intent) {
        // The job calls onHandleWork on a new thread. Returning the Thread lets callers wait on
        // isAlive.
        Thread job = new Thread(() -> service.onHandleWork(intent));
        job.start();
        return job;
    }

    /** Runs a job, and the main looper, until the job ends. */
    private void run(String link) throws Exception {
        // A null link gives an Intent with no data, which is the no-link case.
        Thread job = start(service, link == null ? new Intent() : new Intent().setData(Uri.parse(link)));
        waitFor(() -> !job.isAlive());
    }

    private Document edition(String uuid) {
        return DocumentManager.sharedManager().documentWithUuid(uuid);
    }

    @Test
    public void deepLinkedEditionIsDownloadedAndItsPagesAreCached() throws Exception {
        // The job lasts until the download ends
        run("pugpig://content?editionID=e1");
        assertTrue(logged("Downloaded e1, finished"));
        // e1 reaching state 5 while e2 stays at 0 shows that only the linked edition was
        // downloaded.
        assertEquals(5, edition("e1").state());
        // The cached bytes of e1/index.html must equal the page the server serves.
        assertEquals("<h1>e1</h1>", new String(FileURLCache.sharedCache().dataForURL(server.url("/e1/index.html"))));
        assertEquals(0, edition("e2").state());
        NotificationManager notifications = (NotificationManager)Application.context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Downloaded", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void withoutLinkTheMostRecentEditionIsDownloaded() throws Exception {
        run(null);
        waitFor(() -> logged("Downloaded e2, finished"));
        // The no-link run downloads e2, and hits on e1's zip stay at 0.
        assertEquals(5, edition("e2").state());
        assertEquals(0, server.hits("/e1/edition.zip"));
    }

    @Test
    public void unknownPaidDeferredAndEndpointlessRunsDownloadNothing() throws Exception {
        // An unknown uuid and e3 each stop at the log lines awaited below, before any download
        // starts.
        run("pugpig://content?editionID=nope");
        waitFor(() -> logged("Document 'nope' could not be found"));
        run("pugpig://content?editionID=e3");
        waitFor(() -> logged("Document 'e3' access denied (no preview)"));

        ConnectivityManager connectivity = (ConnectivityManager)Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the only active connection a connected mobile network. As the log line shows,
        // mobile is not allowed and wifi is, so the push-triggered run is refused the network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        run("pugpig://content?editionID=e1&triggered_by_push=true");
        assertTrue(logged("Triggered by push: NetworkReachability:Mobile AllowMobile:N AllowWifi:Y"));
        assertTrue(logged("Not allowed to use network"));

        // A blank endpoint leaves the run with no feed to read, and it logs "No endpoint found".
        AppDelegate.settings().edit().putString(AppDelegate.OPDS_ENDPOINT, "").commit();
        run("pugpig://content?editionID=e1");
        assertTrue(logged("No endpoint found"));
        // Runs any work still queued on the main looper before the server's request counts are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Over these four runs the feed is requested twice, and neither e1's zip nor e3's zip is
        // requested at all.
        assertEquals(2, server.hits("/feed.xml"));
        assertEquals(0, server.hits("/e1/edition.zip") + server.hits("/e3/edition.zip"));
    }
}
