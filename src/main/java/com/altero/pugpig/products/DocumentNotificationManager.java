/*
 * Shows one progress notification per document download. It observes each document's
 * downloadProgress and state key paths and rebuilds the notification on every change. notify()
 * registers a document, observeValueForKeyPath() posts the update, and cancel() stops observing
 * and removes the notification. Callbacks from documents whose UUID is not in the observed set are
 * ignored.
 */
package com.altero.pugpig.products;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentNotificationManager {

    private static DocumentNotificationManager sharedInstance;

    // Indexed by document state
    private static final String[] stateTexts = {
            PPStringUtils.get(R.string.pugpig_download_notification_new),
            PPStringUtils.get(R.string.pugpig_download_notification_updated),
            PPStringUtils.get(R.string.pugpig_download_notification_authorising),
            PPStringUtils.get(R.string.pugpig_download_notification_downloading),
            PPStringUtils.get(R.string.pugpig_download_notification_processing),
            PPStringUtils.get(R.string.pugpig_download_notification_downloaded),
            PPStringUtils.get(R.string.pugpig_download_notification_clearing),
            PPStringUtils.get(R.string.pugpig_download_notification_requiresauthorisation)
    };

    /**
     * IDs of posted notifications for documents still downloading, authorising or processing. An
     * ID is added when such a state is posted and removed on any other state or on cancel; the set
     * is static and backed by a concurrent map.
     */
    private static final Set<Integer> notificationIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    /**
     * UUIDs this manager has registered observers on; it stops the same observers being added
     * twice and lets callbacks from unregistered documents be dropped.
     */
    private final Set<String> documentUUIDs = new HashSet<>();

    private NotificationManager notifyManager;

    private void addObservedDocument(@NonNull Document document) {
        if (!documentUUIDs.contains(document.uuid())) {
            document.addObserver(this, "downloadProgress", 0, null);
            document.addObserver(this, "state", 0, null);
            documentUUIDs.add(document.uuid());
        }
    }

    private NotificationCompat.Builder builder(@NonNull Document document) {
        final Context context = Application.context();
        if (context == null) {
            return null;
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PPAppUtils.getNotificationChannelId(context));
        Bitmap appIcon = BitmapFactory.decodeResource(context.getResources(), PPAppUtils.applicationIcon());
        builder.setContentTitle(stateTexts[3])
                .setContentText(document.name())
                .setSmallIcon(R.drawable.downloading)
                .setLargeIcon(appIcon)
                .setColor(PPTheme.currentTheme().colorForKey("PrimaryColor", Color.WHITE))
                .setGroup("DocumentNotification")
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setDefaults(0)
                .setContentIntent(PPAppUtils.deepLinkPendingIntent(PPStringUtils.machineFormat("pugpig://content?editionID=%s", document.uuid())));

        return builder;
    }

    /**
     * The same UUID always gives the same ID, so each update replaces the document's earlier
     * notification instead of adding another.
     */
    private int documentNotificationId(@NonNull Document document) {
        return document.uuid().hashCode();
    }

    /**
     * Looked up lazily and cached; it stays null, and is retried on the next call, while no
     * application context exists.
     */
    private NotificationManager notificationManager() {
        if (notifyManager == null) {
            Context context = Application.context();
            if (context != null) {
                notifyManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
            }
        }
        return notifyManager;
    }

    private void removeObservedDocument(@NonNull Document document) {
        if (documentUUIDs.contains(document.uuid())) {
            document.removeObserver(this, "downloadProgress");
            document.removeObserver(this, "state");
            documentUUIDs.remove(document.uuid());
        }
    }

    public static DocumentNotificationManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new DocumentNotificationManager();
        }
        return sharedInstance;
    }

    /**
     * Does nothing, not even removing the observers, when no NotificationManager can be obtained.
     */
    public void cancel(@NonNull Document document) {
        final NotificationManager notifyManager = notificationManager();
        if (notifyManager != null) {
            removeObservedDocument(document);
            int notificationId = documentNotificationId(document);
            notifyManager.cancel(notificationId);
            notificationIds.remove(notificationId);
        }
    }

    /**
     * Only starts observing; nothing is shown until the document's state or downloadProgress next
     * changes.
     */
    public void notify(@NonNull Document document) {
        if (PPConfig.sharedConfig().enableDownloadNotifications() && PPConfig.sharedConfig().enableDocPicker()) {
            addObservedDocument(document);
        }
    }

    /**
     * Registers each document in state 3, whose entry in stateTexts is the downloading text.
     */
    public void notifyAllDownloading() {
        final ArrayList<Document> documents = (ArrayList<Document>)DocumentManager.sharedManager().documents();
        for (Document document : documents) {
            final int state = document.state();
            if (state == 3) {
                notify(document);
            }
        }
    }

    /**
     * Rebuilds the whole notification from the document's current values, so it does not matter
     * which of the two observed keys changed.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        final Document document = (Document)object;
        final NotificationManager notifyManager = notificationManager();
        final NotificationCompat.Builder builder = builder(document);
        if (!(documentUUIDs.contains(document.uuid()) && notifyManager != null && builder != null)) {
            return;
        }
        boolean keepObserving = true;
        if (document.state() == 3) {
            // Progress is clamped to 0..1 before scaling: 0.42 shows 42, 1.3 shows 100 and a
            // negative value shows 0.
            float progress = Math.min(Math.max(0.0f, document.downloadProgress()), 1.0f);
            builder.setProgress(100, (int)(100 * progress), false);
            builder.setAutoCancel(false);
        } else if ((document.state() == 2) || (document.state() == 4)) {
            // States 2 and 4 (authorising and processing in stateTexts) have no measurable
            // progress, so the bar is indeterminate.
            builder.setProgress(0, 0, true);
            builder.setAutoCancel(false);
        } else {
            // Other states drop the bar and let a tap dismiss the notification. keepObserving only
            // decides notificationIds below; the observers stay registered.
            builder.setSmallIcon(R.drawable.download_anim0);
            builder.setProgress(0, 0, false);
            builder.setAutoCancel(true);
            keepObserving = false;
        }
        // State 0 with a recorded download failure gets the failed title instead of the state
        // text.
        if ((document.state() == 0) && PPDocumentUtils.downloadFailed(document)) {
            builder.setContentTitle(PPStringUtils.get(R.string.pugpig_download_notification_failed));
        } else {
            builder.setContentTitle(PPStringUtils.userFormat("%s", stateTexts[document.state()]));
        }
        try {
            int notificationId = documentNotificationId(document);
            notifyManager.notify(notificationId, builder.build());
            if (keepObserving) {
                notificationIds.add(notificationId);
            } else {
                notificationIds.remove(notificationId);
            }
            // A clearing document or a cancelled download is cancelled right after posting, which
            // removes its notification and observers.
            if ((document.state() == 6) || PPDocumentUtils.downloadCancelled(document)) {
                cancel(document);
            }
        } catch (Exception e) {
            PPLog.Log("DocumentNotificationManager: Notification error: %s",  e.getLocalizedMessage());
        }
    }
}
