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

  private static final String DOWNLOAD_CHANNEL_ID = "pugpig_downloads";

  /** The channel of the download notifications, created on first use. */
  public static String getNotificationChannelId(android.content.Context c)
  {
    android.app.NotificationManager manager = (android.app.NotificationManager) c.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    if (android.os.Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(DOWNLOAD_CHANNEL_ID) == null)
    {
      String name = c.getString(com.altero.pugpig.products.lib.R.string.pugpig_download_notification_channel);
      manager.createNotificationChannel(new android.app.NotificationChannel(DOWNLOAD_CHANNEL_ID, name, android.app.NotificationManager.IMPORTANCE_LOW));
    }
    return DOWNLOAD_CHANNEL_ID;
  }

  /** The manifest's application icon. */
  public static int applicationIcon()
  {
    return Application.context().getApplicationInfo().icon;
  }

  /** An immutable PendingIntent that opens the link in this app (the splash screen's VIEW filter). */
  public static android.app.PendingIntent deepLinkPendingIntent(String url)
  {
    android.content.Context context = Application.context();
    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
        .setPackage(context.getPackageName())
        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
    return android.app.PendingIntent.getActivity(context, 0, intent, android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
