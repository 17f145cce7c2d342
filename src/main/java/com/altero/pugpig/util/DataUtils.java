/*
 * Reads a URL's whole content into memory, serving asset paths from the app's assets and every
 * other URL through URL.openStream.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DataUtils {
	private static final String ASSET_PREFIX = "/android_asset/";

	/** The bytes at a file:, file:///android_asset/ or http(s): URL; null when they cannot be read. */
	public static byte[] dataWithContentsOfURL(URL u) {
		if (u == null)
			return null;
		try {
			InputStream in;
			if ("file".equals(u.getProtocol()) && u.getPath().startsWith(ASSET_PREFIX))
				in = Application.context().getAssets().open(u.getPath().substring(ASSET_PREFIX.length()));
			else
				in = u.openStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				// read blocks until at least one byte is read, or returns -1 at the end of the
				// stream, which ends the loop.
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
				return out.toByteArray();
			} finally {
				// Closing in finally means a read that throws still releases the stream.
				in.close();
			}
		} catch (IOException e) {
			PPLog.Log("Cannot read %s: %s", u, e);
			return null;
		}
	}
}
