package com.altero.pugpig.net;

import java.net.URL;
import java.util.ArrayList;

public class DocumentManager {
	public static DocumentManager sharedManager() {
		return null;
	}
	public void willSendRequest(URLRequest r) {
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
	private boolean shouldDisplayError(Exception e, String title, String message) {
		return false;
	}
	public interface OPDSResponseHandler {
		public void apply(int flags, Exception error);
	}
}
