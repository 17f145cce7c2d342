/*
 * Keeps one Download per Document in downloads while it runs, and every callback checks that the
 * map still holds that same Download before acting, so callbacks from an ended or restarted run do
 * nothing. download() resets the edition and reports the start, gets credentials for paid
 * editions, then fetch() has the shared cache download the zip while pollProgress samples the
 * growing temporary file every 250 ms. On success the zip is unpacked on a new thread, and the
 * UnpackCompletedNotification leads to finish(), which removes the entry, sets the final state and
 * reports to analytics. The map isn't synchronized, so every call must come from the main thread.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.DocumentNotificationManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads editions: the zip goes into the app's FileURLCache (state 3, downloadProgress rising as
 * its bytes arrive), is unpacked into it (state 4) and the edition is downloaded (5) when the
 * unpacking completes; on failure it returns to 0. A paid edition is authorising (2) while its
 * credentials are fetched. Its notification follows the download. Runs on the main thread.
 */
public class PPDocumentUtils {
	/** Who asked for a download: the reader, or a push (reported as an automatic download). */
	public enum RequestedBy {
		User, Push, ;
	}

	/**
	 * requestedBy chooses the analytics calls. file is the temporary file the cache writes the zip
	 * into, and stays null until fetch finds it.
	 */
	private static class Download {
		final RequestedBy requestedBy;
		File file;

		Download(RequestedBy requestedBy) {
			this.requestedBy = requestedBy;
		}
	}

	/**
	 * Presence of a key means a download is running. The identity of the value tells one run apart
	 * from a later one for the same document.
	 */
	private static final HashMap<Document, Download> downloads = new HashMap<Document, Download>();

	/** An edition that isn't downloaded and needs no authorisation. */
	public static boolean canDownloadAutomatically(Document d) {
		return d != null && d.state() != 5 && !d.requiresAuthorisation();
	}

	public static boolean hasPreview(Document d) {
		return d != null && d.previewURL() != null;
	}

	/**
	 * True from download() until finish() removes the entry, including while credentials are being
	 * fetched.
	 */
	static boolean isDownloading(Document d) {
		return downloads.containsKey(d);
	}

	/**
	 * A second call while a download is running is ignored, even if requestedBy differs. The flags
	 * and progress are reset before state 3, so observers see a fresh download. A document with no
	 * content URL is reported as "started" and then "failed" at once.
	 */
	public static void download(final Document document, RequestedBy requestedBy) {
		if (downloads.containsKey(document))
			return;
		final Download download = new Download(requestedBy);
		downloads.put(document, download);
		document.downloadFailed = false;
		document.downloadCancelled = false;
		DocumentNotificationManager.sharedManager().notify(document);
		document.setDownloadProgress(0.0f);
		document.setState(3);
		report(document, requestedBy, "started");
		final URL url = document.contentURL();
		if (url == null) {
			finish(document, download, false);
			return;
		}
		if (!document.isPaid()) {
			fetch(document, download, url);
			return;
		}
		// A paid edition first gets its credentials, which DocumentManager then adds to the
		// requests under the zip's folder.
		document.setState(2);
		PPPurchasesManager.sharedManager().requestCredentials(document.uuid(), StringUtils.stringByDeletingLastPathComponent(url.toString()) + "/", new AuthCompletionHandler() {
			public void run(String productIdentifier, String userID, String password, Dictionary httpHeaders, AuthError error) {
				if (error != null) {
					AuthHelper.displayAuthError(error);
					finish(document, download, false);
				} else if (downloads.get(document) == download) {
					document.setState(3);
					fetch(document, download, url);
				}
			}
		});
	}

	/**
	 * Removes any cached copy first, so the file found after the callback is the new one. The
	 * working folder's names are recorded before the request, so the new "KGURL." temporary file
	 * can be recognised by comparison.
	 */
	private static void fetch(final Document document, final Download download, final URL url) {
		final DocumentCache cache = FileURLCache.sharedCache();
		cache.removeURL(url);
		List<String> before = workingFileNames();
		cache.downloadURL(url, new RunnableWith<Boolean>() {
			public void run(Boolean ok) {
				// A callback from a superseded run must not touch the document's state.
				if (downloads.get(document) != download)
					return;
				// Success needs both the ok flag and a file at the cache path; either one missing
				// sends the document back to state 0.
				if (!ok || !FileManager.fileExistsAtPath(cache.filePathForURL(url))) {
					finish(document, download, false);
					return;
				}
				document.setDownloadProgress(1.0f);
				document.setState(4);
				// The observer is added before the unzip thread starts, so a completion can't be
				// missed. It removes itself on its own document's notification and finishes with
				// the "completed" entry, where a missing entry means failure.
				NotificationCenter.addObserver(Document.UnpackCompletedNotification, new NotificationCenter.Observer() {
					public void onNotification(String name, Object sender, Dictionary info) {
						if (sender == document) {
							NotificationCenter.removeObserver(name, this);
							finish(document, download, Boolean.TRUE.equals(info.objectForKey("completed")));
						}
					}
				});
				new Thread(new Runnable() {
					public void run() {
						cache.unzipURL(url, document);
					}
				}, "Unzip " + document.uuid()).start();
			}
		});
		// The zip arrives in a new temporary file of the cache's working folder.
		for (String name : workingFileNames()) {
			// Finds the file only if downloadURL has already created it when it returns. Otherwise
			// file stays null and progress stays at 0 until it jumps to 1.0.
			if (name.startsWith("KGURL.") && !before.contains(name))
				download.file = new File(DocumentCache.cacheWorkingFolder, name);
		}
		pollProgress(document, download);
	}

	public static boolean downloadFailed(Document d) {
		return d != null && d.downloadFailed;
	}

	public static boolean downloadCancelled(Document d) {
		return d != null && d.downloadCancelled;
	}

	/**
	 * Called more than once for a run, it acts only the first time, because the entry is removed
	 * here. Any outcome other than completed sets downloadFailed and returns the document to state
	 * 0.
	 */
	private static void finish(Document document, Download download, boolean completed) {
		if (downloads.get(document) != download)
			return;
		downloads.remove(document);
		document.downloadFailed = !completed;
		document.setState(completed ? 5 : 0);
		report(document, download.requestedBy, completed ? "ended" : "failed");
	}

	/**
	 * Reschedules itself every 250 ms on the main queue while its run is current and in state 3;
	 * it stops by itself at state 4 or after finish. Progress is bytes written over contentLength,
	 * capped at 1: 3,000,000 of 12,000,000 gives 0.25. A contentLength of 0 or less skips the
	 * update, which avoids dividing by zero.
	 */
	private static void pollProgress(final Document document, final Download download) {
		if (downloads.get(document) != download || document.state() != 3)
			return;
		if (download.file != null && document.contentLength() > 0)
			document.setDownloadProgress(Math.min(1.0f, (float)download.file.length() / document.contentLength()));
		Dispatch.mainQueue().postDelayed(new Runnable() {
			public void run() {
				pollProgress(document, download);
			}
		}, 250);
	}

	/**
	 * An empty list when the folder is unset or can't be listed, so the comparison in fetch finds
	 * no new file.
	 */
	private static List<String> workingFileNames() {
		String[] names = (DocumentCache.cacheWorkingFolder != null) ? DocumentCache.cacheWorkingFolder.list() : null;
		return (names != null) ? Arrays.asList(names) : new ArrayList<String>();
	}

	/**
	 * "started" and "ended" map to their hooks and any other event to the failed hook. Push
	 * requests use the auto-download variants. Disabled providers are skipped.
	 */
	private static void report(Document document, RequestedBy requestedBy, String event) {
		PPLog.Log("PPDocumentUtils: Download of %s %s (requested by %s)", document.uuid(), event, requestedBy);
		boolean push = requestedBy == RequestedBy.Push;
		for (KGAnalyticsContext provider : KGAnalyticsManager.sharedInstance().providers()) {
			if (!provider.isEnabled())
				continue;
			if (event.equals("started")) {
				if (push) provider.trackAutoDownloadStart(document); else provider.trackDownloadStart(document);
			} else if (event.equals("ended")) {
				if (push) provider.trackAutoDownloadEnd(document); else provider.trackDownloadEnd(document);
			} else {
				if (push) provider.trackAutoDownloadFailed(document); else provider.trackDownloadFailed(document);
			}
		}
	}
}
