/*
 * Receives a download's outcome. AsynchronousDownloader calls it once per download, on the main
 * thread.
 */
package com.altero.pugpig.net;

public interface AsynchronousDownloadCompletionHandler {
	public void run(URLResponse response, byte[] data, Exception error);
}
