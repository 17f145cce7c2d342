/*
 * Builds a web view response from the cached bytes of a URL. The MIME type and charset come from
 * the cached Content-Type header, or are guessed from the URL when it gives none, and the rewrite
 * rules are applied last.
 */
package com.altero.pugpig.net;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.altero.pugpig.util.Dictionary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;

/**
 * Serves URLs held by the app's cache ({@link FileURLCache#sharedCache()}) to a web view, with
 * the rewrites of {@link PPFileURLCache} applied.
 */
public class PugpigURLCacheProtocol {
	/**
	 * True when the data file exists as a regular file; responseForURL can still return null if
	 * reading it fails.
	 */
	public static boolean canInitWithURL(URL u) {
		return new File(FileURLCache.sharedCache().filePathForURL(u)).isFile();
	}

	public static WebResourceResponse responseForURL(URL u) {
		FileURLCache cache = FileURLCache.sharedCache();
		byte[] data = cache.dataForURL(u);
		if (data == null)
			return null;

		String mimeType = null;
		String encoding = null;
		Dictionary headers = cache.headerFieldsForURL(u);
		// The header name is matched ignoring case, so "content-type" as it was cached is found
		// too.
		String contentType = (headers != null) ? (String)headers.objectForCaseInsensitiveStringKey("Content-Type") : null;
		if (contentType != null) {
			// "text/html; charset=\"utf-8\"" gives the MIME type "text/html" and the encoding
			// "utf-8". If several charset parameters appear, the last one wins.
			String[] parts = contentType.split(";");
			mimeType = parts[0].trim();
			for (int i = 1; i < parts.length; ++i) {
				String part = parts[i].trim();
				if (part.toLowerCase().startsWith("charset="))
					encoding = part.substring(8).replace("\"", "");
			}
		}
		// The fallbacks run in order: Android's table for the URL's extension, then Java's guess
		// from the path's file name, then "application/octet-stream".
		if (mimeType == null  ||  mimeType.length() == 0) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(u.toString());
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
			if (mimeType == null)
				mimeType = URLConnection.guessContentTypeFromName(u.getPath());
			if (mimeType == null)
				mimeType = "application/octet-stream";
		}
		// Text types with no charset are given UTF-8; other types keep a null encoding.
		if (encoding == null  &&  mimeType.startsWith("text/"))
			encoding = "UTF-8";

		data = PPFileURLCache.applyRewrites(u.getPath(), data);
		return new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(data));
	}
}
