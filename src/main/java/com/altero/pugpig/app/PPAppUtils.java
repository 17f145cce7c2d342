/*
 * Builds user-facing notifications and deep-link intents from the static context held by
 * Application. showNotification takes its channel from getNotificationChannelId, which creates the
 * low-importance download channel once on Android O and later, and its icon from applicationIcon.
 * deepLinkPendingIntent wraps a VIEW intent that is limited to this package.
 */
package com.altero.pugpig.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.altero.pugpig.products.lib.R;

/** Notifications and deep links of the app. */
public class PPAppUtils
{
  /**
   * Posts notification id on the app's channel: title and text, bigText when expanded. Does
   * nothing before the app has a context.
   */
  public static void showNotification(int id, String title, String text, String bigText, Object extra)
  {
    Context context = Application.context();
    if (context == null)
    {
      return;
    }
    // The channel id is passed on every platform version; before O, NotificationCompat does not
    // use it.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannelId(context))
        .setSmallIcon(applicationIcon())
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
        .setAutoCancel(true);
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
  }

  private static final String DOWNLOAD_CHANNEL_ID = "pugpig_downloads";

  /** The channel of the download notifications, created on first use. */
  public static String getNotificationChannelId(Context c)
  {
    NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only from API 26. The channel is created only when it is missing, so the name
    // is set once and any change the user has made to the channel is left alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(DOWNLOAD_CHANNEL_ID) == null)
    {
      String name = c.getString(R.string.pugpig_download_notification_channel);
      manager.createNotificationChannel(new NotificationChannel(DOWNLOAD_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
    }
    return DOWNLOAD_CHANNEL_ID;
  }

  /** The manifest's application icon. */
  public static int applicationIcon()
  {
    // The resource id of the icon attribute on the manifest's application element.
    return Application.context().getApplicationInfo().icon;
  }

  /** An immutable PendingIntent that opens the link in this app (the splash screen's VIEW filter). */
  public static PendingIntent deepLinkPendingIntent(String url)
  {
    Context context = Application.context();
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .setPackage(context.getPackageName())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The data URI takes part in PendingIntent matching. A second call with the same URL therefore
    // reuses and updates the same PendingIntent, while a different URL gives a separate one.
    // Because of FLAG_IMMUTABLE, the receiver cannot fill in the intent.
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
