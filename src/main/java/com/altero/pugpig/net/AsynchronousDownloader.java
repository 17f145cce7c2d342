package com.altero.pugpig.net;


public class AsynchronousDownloader {
	public AsynchronousDownloader() {
	}
	public Object initWithRequest(URLRequest r, AsynchronousDownloadCompletionHandler h) {
		return null;
	}
	public Object initWithRequest(URLRequest r, java.io.OutputStream out, AsynchronousDownloadCompletionHandler h) {
		return null;
	}
}
