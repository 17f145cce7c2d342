package com.altero.pugpig.app;


public class PPAppUtils {
	public static void showNotification(int id, String title, String text, String bigText, Object extra) {
	}
	public static String getNotificationChannelId(android.content.Context c) {
		return null;
	}
	public static int applicationIcon() {
		return 0;
	}
	public static android.app.PendingIntent deepLinkPendingIntent(String url) {
		return null;
	}
}
