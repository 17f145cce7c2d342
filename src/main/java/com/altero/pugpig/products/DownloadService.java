/*
 * Downloads one edition in the background from a deep link. It refreshes the OPDS feed from the
 * app's active endpoint, picks the edition named by editionID or else the most recent one, starts
 * its download and polls it every 500 ms until it is downloaded, clearing, fails to start or
 * stalls. Push-triggered links first check the automatic-download network settings and report
 * outcomes to analytics. onHandleWork blocks on a latch that finish() releases, so every stopping
 * path must call finish().
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class DownloadService extends JobIntentService {

    /**
     * Seconds the download progress may stay unchanged before polling gives up.
     */
    private static final int NO_PROGRESS_TIMEOUT = 60;
    /**
     * With one attempt allowed, a document that returns to state 0 or 1 after its download was
     * started is not retried.
     */
    private static final int MAX_DOWNLOAD_ATTEMPTS = 1;

    private int downloadAttempts;
    private boolean triggeredByPush = false;
    private Document document;
    private Date lastProgressUnchanged;
    private float lastProgress;
    /**
     * Counted down when the job's download chain stops, so that the job lasts as long as it.
     */
    private CountDownLatch finished;

    /**
     * Each early exit and each callback branch ends in finish() or in exitAfterDocumentDownload,
     * which polls until it calls finish().
     */
    private void downloadDocument(final Uri deepLink) {
        // Resets the per-job fields so values from earlier work on this instance do not carry
        // over; -1 makes the first progress reading count as a change.
        document = null;
        downloadAttempts = 0;
        lastProgressUnchanged = null;
        lastProgress = -1.0f;
        final String editionID = (deepLink != null) ? deepLink.getQueryParameter("editionID") : null;
        triggeredByPush = (deepLink != null) && deepLink.getBooleanQueryParameter("triggered_by_push", false);
        final AppDelegate appDelegate = (AppDelegate)Application.delegate();
        if (triggeredByPush) {
            PPLog.Log("DownloadService: Triggered by push: NetworkReachability:%s AllowMobile:%s AllowWifi:%s",
                    NetworkReachability.networkReachabilityState(),
                    appDelegate.allowMobileAutomaticDownloads() ? "Y" : "N",
                    appDelegate.allowWifiAutomaticDownloads() ? "Y" : "N");
            // With both settings allowed any network state passes; otherwise the matching one must
            // be current. Example: mobile allowed, wifi not, on Wifi gives false and the job is
            // deferred.
            boolean canDownload = (appDelegate.allowMobileAutomaticDownloads() && appDelegate.allowWifiAutomaticDownloads()) ||
                    (appDelegate.allowMobileAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Mobile) ||
                    (appDelegate.allowWifiAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Wifi);
            if (!canDownload) {
                PPLog.Log("DownloadService: Not allowed to use network, aborting");
                KGAnalyticsManager.sharedInstance().trackBackgroundDownloadDeferred();
                finish();
                return;
            }
        }
        final URL url = URLUtils.URLWithString(appDelegate.activeEndpoint());
        if (url == null) {
            PPLog.Log("DownloadService: No endpoint found, aborting");
            if (triggeredByPush) {
                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoEndpoint");
            }
            finish();
            return;
        }
        PPLog.Log("DownloadService: Updating OPDS %s", url.toString());
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
            @Override
            public void apply(int flags, Exception error) {
                PPLog.Log("DownloadService: OPDS updated");
                appDelegate.setOPDSUpdated(url, error);
                // Downloads are resumed before the edition is looked up, after the refreshed feed
                // has been recorded on the delegate.
                DocumentManager.sharedManager().resumeDownloads();
                Document document;
                // An explicit editionID is looked up even if absent, giving null; only without one
                // does the newest document get chosen.
                if (editionID != null) {
                    document = DocumentManager.sharedManager().documentWithUuid(editionID);
                } else if (DocumentManager.sharedManager().documents().size() > 0) {
                    PPLog.Log("DownloadService: No edition ID specified, fetching latest document");
                    document = DocumentManager.sharedManager().mostRecentDocument();
                } else {
                    document = null;
                }
                if (PPDocumentUtils.canDownloadAutomatically(document)) {
                    PPLog.Log("DownloadService: Automatically downloading edition '%s'", document.uuid());
                    DownloadService.this.document = document;
                    exitAfterDocumentDownload();
                } else {
                    // Each reason for not downloading is logged and, for push-triggered work, sent
                    // to analytics with its own failure label.
                    if (document == null) {
                        PPLog.Log("DownloadService: Document '%s' %s", editionID != null ? editionID : "(null)", "could not be found");
                        if (triggeredByPush) {
                            KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoDocument");
                        }
                    } else if (document.state() == 5) {
                        PPLog.Log("DownloadService: Document '%s' %s", document.uuid(), "is already downloaded");
                        if (triggeredByPush) {
                            KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoNewDocument");
                        }
                    } else if (document.requiresAuthorisation()) {
                        PPLog.Log("DownloadService: Document '%s' %s (%s preview)", document.uuid(), "access denied", PPDocumentUtils.hasPreview(document) ? "has" : "no");
                        if (triggeredByPush) {
                            KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("FailedToAuth");
                        }
                    } else {
                        PPLog.Log("DownloadService: Document '%s' %s", document.uuid(), "unknown error");
                        if (triggeredByPush) {
                            KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("Unknown");
                        }
                    }
                    finish();
                }
            }
        });
    }

    public static void enqueueWork(Context context, Uri deepLink) {
        PPLog.Log("DownloadService: enqueueWork: %s", deepLink);
        // Job ID 102 separates this work from AppService's 101; the deep link travels as the
        // intent's data.
        enqueueWork(context, DownloadService.class, 102,
                new Intent(context, DownloadService.class).setData(deepLink));
    }

    /**
     * Checks run in order: downloaded (5) or clearing (6) end the job before any start is
     * attempted, then the start, then the stall timer; only a document still in progress is polled
     * again.
     */
    private void exitAfterDocumentDownload() {
        if (document == null) {
            PPLog.Log("DownloadService: No document, aborting");
            if (triggeredByPush) {
                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("DownloadAborted");
            }
            finish();
            return;
        }
        if (document.state() == 5) {
            PPLog.Log("DownloadService: Downloaded %s, finished", document.uuid());
            finish();
        } else if (document.state() == 6) {
            PPLog.Log("DownloadService: Document %s is clearing, aborting", document.uuid());
            finish();
        } else if (!startedDownloadingDocument()) {
            PPLog.Log("DownloadService: Unable start downloading document %s, aborting", document.uuid());
            finish();
        } else if (!makingProgress()) {
            PPLog.Log("DownloadService: Failed to make any download progress before timeout (%s), aborting", document.uuid());
            finish();
        } else {
            // Null here means progress just changed, so this logs on each change rather than on
            // every 500 ms poll.
            if (lastProgressUnchanged == null) {
                PPLog.Log("DownloadService: Downloading %s, state: %d, progress: %f", document.uuid(), document.state(), document.downloadProgress());
            }
            // Poll the download state again shortly
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitAfterDocumentDownload();
                }
            }, 500);
        }
    }

    /**
     * The first unchanged reading starts the timer and later ones measure from it. At 500 ms per
     * poll, a stuck value fails after about 120 polls; any change resets the timer.
     */
    private boolean makingProgress() {
        // Reset the no-progress timer whenever the progress value changes
        if (lastProgress != document.downloadProgress()) {
            lastProgressUnchanged = null;
            lastProgress = document.downloadProgress();
        } else if (lastProgressUnchanged == null) {
            lastProgressUnchanged = new Date();
        } else {
            // Integer division floors to whole seconds, so 59.9 s still counts as 59.
            long delta = (new Date().getTime() - lastProgressUnchanged.getTime()) / 1000;
            if (delta >= NO_PROGRESS_TIMEOUT) {
                PPLog.Log("DownloadService: Reached no progress download timeout (%d seconds) for %s ", delta, document.uuid());
                return false;
            }
        }
        return true;
    }

    private boolean startedDownloadingDocument() {
        try {
            // Only states 0 and 1 start a download; any other state counts as already under way
            // and returns true without starting.
            if (document.state() == 0 || document.state() == 1) {
                if (downloadAttempts >= MAX_DOWNLOAD_ATTEMPTS) {
                    PPLog.Log("DownloadService: Reached max download attempts (%d) for %s ", downloadAttempts, document.uuid());
                    return false;
                }
                ++downloadAttempts;
                PPLog.Log("DownloadService: Downloading %s", document.uuid());
                if (triggeredByPush) {
                    PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.Push);
                } else {
                    PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
                }
            }
            return true;
        } catch (Exception e) {
            PPLog.Log("DownloadService: Download error: %s ", e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        PPLog.Log("DownloadService: onHandleWork: %s", intent);
        // A new latch per job, so this job's wait is not affected by an earlier job's countdown.
        finished = new CountDownLatch(1);
        downloadDocument(intent.getData());
        // The feed and the download run on the main thread; the job ends when they stop.
        try {
            finished.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * countDown releases the wait in onHandleWork; further calls after the count reaches zero have
     * no effect.
     */
    private void finish() {
        stopSelf();
        finished.countDown();
    }

}
