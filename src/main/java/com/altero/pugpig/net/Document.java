/*
 * Holds an edition's feed fields, download state and progress, and tells key-value observers about
 * each state or progress change. It also serves as the page data source over the edition's zip as
 * cached by FileURLCache. Pages are the zip entries ending in .htm or .html, resolved against
 * contentURL and read from the cache. The page list is built lazily and cached once it is
 * non-empty. setState drops that list, so it is built again after any state change.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An edition read from the OPDS feed. Its state is 0 new, 1 updated, 2 authorising,
 * 3 downloading, 4 processing, 5 downloaded, 6 clearing or 7 requires authorisation; observers of
 * "state" and "downloadProgress" hear each change with the document as the object.
 */
public class Document implements DocumentExtendedDataSource {
	public static String UnpackCompletedNotification = "DocumentUnpackCompletedNotification";
	/**
	 * Posted with the document as the object and the page's URL under the key "url".
	 */
	public static String PageUpdateNotification = "DocumentPageUpdateNotification";

	private final Observable.ObservationManager observationManager = new Observable.ObservationManager(this);
	private String uuid;
	private String name;
	private Date updated;
	private URL contentURL;
	private long contentLength;
	private URL previewURL;
	private boolean paid;
	private int state;
	private float downloadProgress;
	boolean downloadFailed;
	boolean downloadCancelled;

	/**
	 * Returns this, so a new Document can be created and given its uuid in one expression, as
	 * DocumentManager does.
	 */
	public Object initWithUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public String uuid() {
		return uuid;
	}

	public String name() {
		return name;
	}

	/** The date of the feed entry this edition was last read from. */
	public Date updated() {
		return updated;
	}

	/** The edition's zip (the entry's acquisition link). */
	public URL contentURL() {
		return contentURL;
	}

	/** The zip's size in bytes as the feed gives it, 0 when it does not. */
	public long contentLength() {
		return contentLength;
	}

	public URL previewURL() {
		return previewURL;
	}

	boolean isPaid() {
		return paid;
	}

	/** Takes the entry's name, date and links (the state is left to the caller). */
	void setEntry(String name, Date updated, URL contentURL, long contentLength, URL previewURL, boolean paid) {
		this.name = name;
		this.updated = updated;
		this.contentURL = contentURL;
		this.contentLength = contentLength;
		this.previewURL = previewURL;
		this.paid = paid;
	}

	public int state() {
		return state;
	}

	public void setState(int state) {
		// Setting the same value does nothing: no notification is sent and the cached page list is
		// kept.
		if (this.state == state)
			return;
		observationManager.willChangeValueForKey("state");
		this.state = state;
		// The list is dropped inside the change, so the next pages() call scans the zip again for
		// the new state.
		pages = null;
		observationManager.didChangeValueForKey("state");
	}

	public float downloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(float downloadProgress) {
		// Exact float equality: only a repeat of the identical value is skipped.
		if (this.downloadProgress == downloadProgress)
			return;
		observationManager.willChangeValueForKey("downloadProgress");
		this.downloadProgress = downloadProgress;
		observationManager.didChangeValueForKey("downloadProgress");
	}

	/** A paid edition that no authorisation provider has purchased (its uuid is the product identifier). */
	public boolean requiresAuthorisation() {
		// Asks the purchases manager on every call. An edition that is not paid never requires
		// authorisation.
		return paid && !PPPurchasesManager.sharedManager().hasPurchased(uuid);
	}

	public void addObserver(Object observer, String keyPath, int options, Object context) {
		observationManager.addObserver(observer, keyPath, options, context);
	}

	public void removeObserver(Object observer, String keyPath) {
		observationManager.removeObserver(observer, keyPath);
	}

	/** Tells observers that the page at url (e.g. just unpacked into the cache) has changed. */
	public void sendPageUpdateNotificationForURL(URL url) {
		Dictionary info = new Dictionary();
		info.setURLString(url, "url");
		NotificationCenter.postNotification(PageUpdateNotification, this, info);
	}

	// The document as a data source: the HTML pages of its unpacked package, in the order the
	// package (the cached zip) lists them, read from the cache it was unpacked into.

	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private ArrayList<URL> pages;

	/**
	 * Synchronized, so concurrent callers do not scan the zip at the same time or build the list
	 * twice.
	 */
	private synchronized ArrayList<URL> pages() {
		if (pages != null)
			return pages;
		ArrayList<URL> found = new ArrayList<URL>();
		// With no contentURL there is no zip path, and so no pages.
		String zipPath = contentURL == null ? null : FileURLCache.sharedCache().filePathForURL(contentURL);
		if (FileManager.fileExistsAtPath(zipPath)) {
			try (ZipFile zip = new ZipFile(zipPath)) {
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					String entry = e.nextElement().getName();
					// The name is lower-cased before matching, so "Index.HTML" and "a/b.htm" count
					// as pages but "x.html.bak" does not.
					if (entry.toLowerCase().matches(".*\\.html?$"))
						found.add(URLUtils.URLWithString(entry, contentURL));
				}
			} catch (IOException e) {
				// A zip that cannot be read gives no pages at all rather than a partial list.
				found.clear();
			}
		}
		// An edition not yet unpacked has no pages; it is asked again later.
		if (!found.isEmpty())
			pages = found;
		return found;
	}

	public int numberOfPages() {
		return pages().size();
	}

	public URL urlForPageNumber(int pageNumber) {
		ArrayList<URL> pages = pages();
		// Numbers outside the list give null: with 3 pages, both -1 and 3 return null.
		return pageNumber < 0 || pageNumber >= pages.size() ? null : pages.get(pageNumber);
	}

	public String htmlForPageNumber(int pageNumber) {
		URL url = urlForPageNumber(pageNumber);
		byte[] data = url == null ? null : FileURLCache.sharedCache().dataForURL(url);
		// The bytes are always decoded as UTF-8, whatever charset the page declares.
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	public String titleForPageNumber(int page) {
		String html = htmlForPageNumber(page);
		Matcher m = html == null ? null : TITLE.matcher(html);
		// Returns the first title, matched across lines and in any case, and trimmed: "<TITLE
		// lang=en> Cover </TITLE>" gives "Cover". Entities are left undecoded.
		return m != null && m.find() ? m.group(1).trim() : null;
	}
}
