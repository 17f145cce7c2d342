package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;

import java.net.URL;
import java.util.Date;

/**
 * An edition read from the OPDS feed. Its state is 0 new, 1 updated, 2 authorising,
 * 3 downloading, 4 processing, 5 downloaded, 6 clearing or 7 requires authorisation; observers of
 * "state" and "downloadProgress" hear each change with the document as the object.
 */
public class Document {
	public static String UnpackCompletedNotification = "DocumentUnpackCompletedNotification";
	public static String PageUpdateNotification = "DocumentPageUpdateNotification";

	/** Answers whether an authorisation provider has purchased an edition. */
	public interface PurchaseCheck {
		boolean hasPurchased(Document document);
	}

	/** Set by the authorisation providers; while none is, every paid edition requires authorisation. */
	public static PurchaseCheck purchaseCheck;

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
		if (this.state == state)
			return;
		observationManager.willChangeValueForKey("state");
		this.state = state;
		observationManager.didChangeValueForKey("state");
	}

	public float downloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(float downloadProgress) {
		if (this.downloadProgress == downloadProgress)
			return;
		observationManager.willChangeValueForKey("downloadProgress");
		this.downloadProgress = downloadProgress;
		observationManager.didChangeValueForKey("downloadProgress");
	}

	/** A paid edition that no authorisation provider has purchased. */
	public boolean requiresAuthorisation() {
		return paid && (purchaseCheck == null || !purchaseCheck.hasPurchased(this));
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
}
