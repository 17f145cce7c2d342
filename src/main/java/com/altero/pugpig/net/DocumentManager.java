/*
 * A singleton that fetches an OPDS (Atom) feed, turns its entries into Documents and merges them
 * into its list. It saves each edition's state in SharedPreferences by observing that edition's
 * "state". The path runs from addDocumentsFromOPDSFeedURL through AsynchronousDownloader, which
 * calls back on the main thread, to parseFeed, then mergeDocuments, then the handler. It also
 * keeps headers for each URL prefix, which willSendRequest adds to outgoing requests, the feed
 * request among them. resumeDownloads restarts interrupted editions through PPDocumentUtils.
 */
package com.altero.pugpig.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The editions of the app's OPDS feed. Each edition's state is kept in the app's settings, so a
 * downloaded edition stays downloaded and an interrupted download can be resumed in a later run.
 */
public class DocumentManager {
	/** Flags handed to an OPDSResponseHandler: the feed added editions, or made downloaded ones updated. */
	public static final int DocumentsAdded = 1;
	/**
	 * The flags are OR-ed together, so 3 means editions were both added and updated.
	 */
	public static final int DocumentsUpdated = 2;

	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String ACQUISITION = "http://opds-spec.org/acquisition";
	/**
	 * Group 1 holds the date and time to the second, group 2 an optional fraction, which is
	 * ignored, and group 3 the zone: Z, +hh:mm or +hhmm.
	 */
	private static final Pattern RFC3339 = Pattern.compile("(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(\\.\\d+)?(Z|[+-]\\d\\d:?\\d\\d)");

	private static DocumentManager sharedManager;
	/**
	 * Prefixes are kept in insertion order. Every prefix that matches a URL applies, in that
	 * order, so a URL can pick up headers from more than one entry.
	 */
	private final LinkedHashMap<String, Dictionary> headersByURLPrefix = new LinkedHashMap<String, Dictionary>();
	private final ArrayList<Document> documents = new ArrayList<Document>();
	/**
	 * The address of the feed the current list came from; null until the first merge.
	 */
	private String feedURL;

	public interface OPDSResponseHandler {
		public void apply(int flags, Exception error);
	}

	/**
	 * Created lazily on first use; synchronized, so only one instance is ever made.
	 */
	public static synchronized DocumentManager sharedManager() {
		if (sharedManager == null)
			sharedManager = new DocumentManager();
		return sharedManager;
	}

	/** Headers to send with every request whose URL starts with urlPrefix; null removes them. */
	public synchronized void setHTTPHeaderFieldsForURLPrefix(Dictionary headers, String urlPrefix) {
		if (headers == null)
			headersByURLPrefix.remove(urlPrefix);
		else
			headersByURLPrefix.put(urlPrefix, headers);
	}

	/** Adds the headers held for the request's URL; otherwise leaves the request as it is. */
	public synchronized void willSendRequest(URLRequest r) {
		// String.valueOf turns a null URL into the text "null" instead of throwing.
		String url = String.valueOf(r.URL());
		for (Map.Entry<String, Dictionary> entry : headersByURLPrefix.entrySet()) {
			if (!url.startsWith(entry.getKey()))
				continue;
			Dictionary headers = entry.getValue();
			for (Object key : headers.allKeys())
				r.setValueForHTTPHeaderField(String.valueOf(headers.objectForKey((String)key)), (String)key);
		}
	}

	public ArrayList documents() {
		// A copy, so callers cannot change the manager's list, although the Document objects
		// themselves are shared.
		return new ArrayList<Document>(documents);
	}

	/**
	 * Fetches the feed and merges its entries with the editions already known: with refreshExisting
	 * a known edition takes its entry's name, date and links, and a downloaded one whose entry is
	 * newer becomes updated (1); without, only new editions are added. A feed at another address
	 * replaces the known editions. The handler runs on the main thread, with the error when the feed
	 * can't be fetched or read.
	 */
	public void addDocumentsFromOPDSFeedURL(final URL url, final boolean refreshExisting, final OPDSResponseHandler handler) {
		URLRequest request = new URLRequest(url);
		// The prefix headers are added before the request is handed to the downloader.
		willSendRequest(request);
		new AsynchronousDownloader().initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
			public void run(URLResponse response, byte[] data, Exception error) {
				int flags = 0;
				try {
					if (error != null)
						throw error;
					// Any status outside the 200 range is treated as a failure; for example, 304
					// and 404 both raise an error here.
					if (response.statusCode() / 100 != 2)
						throw new IOException("HTTP status " + response.statusCode());
					// This runs in the downloader's completion, on the main thread, so the
					// editions list is changed on that thread.
					flags = mergeDocuments(parseFeed(data, url), url.toString(), refreshExisting);
				} catch (Exception e) {
					PPLog.Log("DocumentManager: OPDS %s not read: %s", url, e);
					error = e;
				}
				// On failure the flags are 0. On success the error is null, and the flags can
				// still be 0 when the feed changed nothing.
				handler.apply(flags, error);
			}
		});
	}

	/** Restarts the editions left downloading (3) or processing (4) with no download under way. */
	public void resumeDownloads() {
		for (Document document : documents) {
			// The isDownloading check prevents a second download of an edition that already has
			// one running.
			if ((document.state() == 3 || document.state() == 4) && !PPDocumentUtils.isDownloading(document)) {
				PPLog.Log("DocumentManager: Resuming download of %s", document.uuid());
				PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
			}
		}
	}

	public Document documentWithUuid(String uuid) {
		for (Document document : documents) {
			if (document.uuid().equals(uuid))
				return document;
		}
		return null;
	}

	/** The edition with the newest date, null when there is none. */
	public Document mostRecentDocument() {
		Document result = null;
		for (Document document : documents) {
			// The first edition is taken even without a date. A dated edition replaces an undated
			// result, and an undated one never replaces anything. For example, A with no date, B
			// dated later and C dated earlier gives B.
			if (result == null || (document.updated() != null && (result.updated() == null || document.updated().after(result.updated()))))
				result = document;
		}
		return result;
	}

	private int mergeDocuments(ArrayList<Document> entries, String url, boolean refreshExisting) {
		// Addresses are compared as text, so any difference, such as a trailing slash, counts as
		// another feed and empties the list.
		if (!url.equals(feedURL)) {
			documents.clear();
			feedURL = url;
		}
		int flags = 0;
		for (Document entry : entries) {
			Document document = documentWithUuid(entry.uuid());
			if (document == null) {
				document = (Document)new Document().initWithUuid(entry.uuid());
				// The saved state and date are restored before the observer is added, so restoring
				// does not write them straight back. The restored date is what the check below
				// compares against the entry's date.
				restoreState(document);
				document.addObserver(this, "state", 0, null);
				documents.add(document);
				flags |= DocumentsAdded;
			} else if (!refreshExisting) {
				// Without refreshExisting, a known edition keeps its entry and its state
				// unchanged.
				continue;
			}
			// Both dates must be present. For example, a saved state of 5 with a date earlier than
			// the entry's date gives state 1 and the DocumentsUpdated flag.
			if (document.state() == 5 && entry.updated() != null && document.updated() != null && entry.updated().after(document.updated())) {
				document.setState(1);
				flags |= DocumentsUpdated;
			}
			// setEntry does not notify observers, so a new date is saved only with the next state
			// change; the switch to 1 above saves the old date.
			document.setEntry(entry.name(), entry.updated(), entry.contentURL(), entry.contentLength(), entry.previewURL(), entry.isPaid());
		}
		return flags;
	}

	private static SharedPreferences states() {
		// One private preferences file for all editions, keyed by uuid.
		return Application.context().getSharedPreferences("pugpig_documents", Context.MODE_PRIVATE);
	}

	/** The saved state and the date of the entry it was reached with: "state,millis". */
	private static void restoreState(Document document) {
		String saved = states().getString(document.uuid(), null);
		if (saved != null) {
			// The saved text is "state,millis": for example, "3,1700000000000" restores state 3
			// and that instant as the date.
			String[] parts = saved.split(",");
			document.setState(Integer.parseInt(parts[0]));
			// Only the date is restored; the name and links stay null until the merge's setEntry
			// runs right after.
			document.setEntry(null, new Date(Long.parseLong(parts[1])), null, 0, null, false);
		}
	}

	/**
	 * Receives the state changes of the editions observed in mergeDocuments, and saves each
	 * edition's state and date under its uuid. A missing date is saved as 0.
	 */
	void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
		Document document = (Document)object;
		long updated = (document.updated() != null) ? document.updated().getTime() : 0;
		// apply() writes the change in the background without blocking the caller.
		states().edit().putString(document.uuid(), document.state() + "," + updated).apply();
	}

	/** The Atom entries of an OPDS feed as editions; links are resolved against the feed's URL. */
	private static ArrayList<Document> parseFeed(byte[] data, URL url) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces turned on, getNamespace returns the Atom URI that the checks below
		// compare against.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		// With no encoding given, the parser takes it from the XML declaration.
		parser.setInput(new ByteArrayInputStream(data), null);
		if (parser.nextTag() != XmlPullParser.START_TAG || !ATOM.equals(parser.getNamespace()) || !"feed".equals(parser.getName()))
			throw new IOException("Not an OPDS feed");
		ArrayList<Document> entries = new ArrayList<Document>();
		Dictionary entry = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			boolean atom = ATOM.equals(parser.getNamespace());
			// Depth 2 is a child of the feed, and depth 3 a child of an entry. Deeper elements and
			// elements from other namespaces are ignored.
			if (event == XmlPullParser.START_TAG && atom && parser.getDepth() == 2 && "entry".equals(parser.getName())) {
				entry = new Dictionary();
			} else if (event == XmlPullParser.START_TAG && atom && parser.getDepth() == 3 && entry != null) {
				String tag = parser.getName();
				if ("link".equals(tag)) {
					String rel = parser.getAttributeValue(null, "rel");
					String href = parser.getAttributeValue(null, "href");
					if (rel != null && href != null)
						entry.setObject(URLUtils.URLWithString(href, url), rel);
					if (ACQUISITION.equals(rel))
						entry.setObject(parser.getAttributeValue(null, "length"), "length");
				} else if ("id".equals(tag) || "title".equals(tag) || "updated".equals(tag)) {
					// nextText reads the element's text and leaves the parser at that element's
					// end tag.
					entry.setObject(parser.nextText().trim(), tag);
				}
			} else if (event == XmlPullParser.END_TAG && parser.getDepth() == 2 && entry != null) {
				// Entries without an id are dropped, since the id becomes the edition's uuid.
				if (entry.objectForKey("id") != null) {
					Document document = (Document)new Document().initWithUuid((String)entry.objectForKey("id"));
					String length = (String)entry.objectForKey("length");
					document.setEntry((String)entry.objectForKey("title"), dateWithRFC3339String((String)entry.objectForKey("updated")),
							(URL)entry.objectForKey(ACQUISITION), (length != null && length.matches("\\d+")) ? Long.parseLong(length) : 0,
							(URL)entry.objectForKey(ACQUISITION + "/sample"), entry.objectForKey(ACQUISITION + "/buy") != null);
					entries.add(document);
				}
				entry = null;
			}
		}
		return entries;
	}

	/** An Atom date such as 2024-05-01T10:00:00Z or 2024-05-01T11:00:00.5+01:00; null for others. */
	private static Date dateWithRFC3339String(String s) {
		Matcher m = RFC3339.matcher(s != null ? s : "");
		if (!m.matches())
			return null;
		// SimpleDateFormat's Z wants +hhmm, so "Z" becomes "+0000" and "+01:00" becomes "+0100".
		String zone = m.group(3).equals("Z") ? "+0000" : m.group(3).replace(":", "");
		// Any fraction of a second is dropped, so a time ending ".5+01:00" parses to the whole
		// second. With a ParsePosition, a failed parse returns null instead of throwing.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(m.group(1) + zone, new ParsePosition(0));
	}
}
