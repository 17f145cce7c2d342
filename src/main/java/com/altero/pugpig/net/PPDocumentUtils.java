package com.altero.pugpig.net;


public class PPDocumentUtils {
	public static boolean canDownloadAutomatically(Document d) {
		return false;
	}
	public static boolean hasPreview(Document d) {
		return false;
	}
	public static void download(Document d, PPDocumentUtils.RequestedBy by) {
	}
	public static boolean downloadFailed(Document d) {
		return false;
	}
	public static boolean downloadCancelled(Document d) {
		return false;
	}
	public enum RequestedBy {
		User, Push, ;
	}
}
