/*
 * Each call starts a new thread that opens the connection, applies the request's header fields,
 * copies the body and then posts the result to the main queue. The call returns immediately with
 * this downloader, and nothing can cancel the thread. The downloader closes a stream supplied by
 * the caller in every case.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Fetches a request off the main thread, either into memory or into an output stream, and calls
 * the handler on the main thread with the response, the data (null when streamed) and the error.
 * An HTTP error status is not an error: the response carries it.
 */
public class AsynchronousDownloader {
	/**
	 * Applied separately to connecting and to each read: 30 seconds each.
	 */
	private static final int TIMEOUT_MS = 30000;

	public AsynchronousDownloader() {
	}

	public Object initWithRequest(URLRequest r, AsynchronousDownloadCompletionHandler h) {
		return start(r, null, h);
	}

	public Object initWithRequest(URLRequest r, OutputStream out, AsynchronousDownloadCompletionHandler h) {
		return start(r, out, h);
	}

	private Object start(final URLRequest request, final OutputStream out, final AsynchronousDownloadCompletionHandler handler) {
		new Thread(new Runnable() {
			public void run() {
				URLResponse response = null;
				byte[] data = null;
				Exception error = null;
				try {
					// The in-memory buffer exists only when no output stream was given, and only
					// then is data non-null.
					ByteArrayOutputStream memory = (out == null) ? new ByteArrayOutputStream() : null;
					response = fetch(request, (out == null) ? memory : out);
					if (memory != null)
						data = memory.toByteArray();
				} catch (Exception e) {
					error = e;
				} finally {
					// The caller's stream is closed even when the fetch failed. A close error is
					// reported only if nothing failed earlier.
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							if (error == null)
								error = e;
						}
					}
				}
				// Copied into final locals so the posted Runnable can capture them.
				final URLResponse finalResponse = response;
				final byte[] finalData = data;
				final Exception finalError = error;
				Dispatch.mainQueue().post(new Runnable() {
					public void run() {
						handler.run(finalResponse, finalData, finalError);
					}
				});
			}
		}, "AsynchronousDownloader").start();
		return this;
	}

	private static URLResponse fetch(URLRequest request, OutputStream out) throws IOException {
		if (request.URL() == null)
			throw new IOException("No URL");
		URLConnection connection = request.URL().openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		// Caches are turned off, so every fetch goes to the source.
		connection.setUseCaches(false);
		Dictionary fields = request.allHTTPHeaderFields();
		for (Object key : fields.allKeys())
			connection.setRequestProperty((String)key, String.valueOf(fields.objectForKey((String)key)));

		// Connections that are not HTTP, such as file URLs, report a status of 200.
		int status = 200;
		InputStream in;
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection)connection;
			status = http.getResponseCode();
			in = (status >= 400) ? http.getErrorStream() : http.getInputStream();
		} else {
			in = connection.getInputStream();
		}

		Dictionary headers = new Dictionary();
		// HttpURLConnection lists its status line under a null key, which is skipped here. A
		// header with several values is joined with ", ".
		for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
			if (entry.getKey() != null)
				headers.setObject(String.join(", ", entry.getValue()), entry.getKey());
		}

		if (in != null) {
			try {
				byte[] buffer = new byte[8192];
				// The copy stops when read returns -1. The buffer is never empty, so a count of 0
				// does not occur.
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			} finally {
				in.close();
			}
		}
		return new URLResponse(status, headers);
	}
}
