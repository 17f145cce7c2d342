package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentManager {
	private static DocumentManager sharedManager;
	private final LinkedHashMap<String, Dictionary> headersByURLPrefix = new LinkedHashMap<String, Dictionary>();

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
		return null;
	}
	public void addDocumentsFromOPDSFeedURL(URL url, boolean b, DocumentManager.OPDSResponseHandler h) {
	}
	public void resumeDownloads() {
	}
	public Document documentWithUuid(String uuid) {
		return null;
	}
	public Document mostRecentDocument() {
		return null;
	}
	public interface OPDSResponseHandler {
		public void apply(int flags, Exception error);
	}
}
