package com.altero.pugpig.app;


public class PPAppUtils {
  /**
   * Posts notification id on the app's channel: title and text, bigText when expanded; extra, when
   * a PendingIntent, runs on a tap. Does nothing before the app has a context.
   */
  public static void showNotification(int id, String title, String text, String bigText, Object extra)
  {
    android.content.Context context = Application.context();
    if (context == null)
    {
      return;
    }
    android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context, getNotificationChannelId(context))
        .setSmallIcon(applicationIcon())
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(bigText))
        .setAutoCancel(true);
    if (extra instanceof android.app.PendingIntent)
    {
      builder.setContentIntent((android.app.PendingIntent) extra);
    }
    ((android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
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
