/*
 * Builds and posts the update download's notices. createChannel registers the channel before
 * anything is posted, and progressNotice supplies the notice that UpdateDownloadService runs in
 * the foreground with. finishDownload stops that service and, when a version is given, posts a
 * ready notice that opens the app.
 */
package ai.komorebi.komorebi_phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.update.NotificationChannelHelpers;

/**
 * The update download's notices on the "phone_updates" channel: one shows progress, the other says
 * the update is ready.
 */
public final class UpdateNotifications {
    /**
     * These ids differ from each other and from ConversationSyncService.NOTICE_ID, so no notice
     * replaces another.
     */
    public static final int PROGRESS_NOTICE_ID = 4107;
    public static final int READY_NOTICE_ID = 4108;

    public static void createChannel(Context context) {
        // Channels exist only from API 26, and below it the call does nothing. Registering the
        // same id again is harmless, so callers can call this before every post.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = NotificationChannelHelpers.createPhoneUpdatesChannel();
            NotificationChannelHelpers.setUpdateChannelDescription(channel);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static Notification progressNotice(Context context, String versionName, int percent) {
        // Percent is out of 100, so 42 gives the text 42% and a bar filled 42 of 100.
        // setOnlyAlertOnce keeps repeated posts under one id silent after the first.
        return new NotificationCompat.Builder(context, "phone_updates")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading Sunleaf " + versionName)
                .setContentText(percent + "%")
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    public static void finishDownload(Context context, String versionName) {
        // Stopping the service first ends its foreground progress notice, even when versionName is
        // null and nothing else is posted.
        context.stopService(new Intent(context, UpdateDownloadService.class));
        if (versionName == null) return;
        createChannel(context);
        // Request code READY_NOTICE_ID with FLAG_UPDATE_CURRENT reuses one pending intent across
        // ready notices. SINGLE_TOP brings back a MainActivity already on top instead of stacking
        // a new one.
        PendingIntent open = PendingIntent.getActivity(context, READY_NOTICE_ID,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            NotificationManagerCompat.from(context).notify(null, READY_NOTICE_ID,
                    new NotificationCompat.Builder(context, "phone_updates")
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentTitle("Sunleaf " + versionName + " is ready")
                            .setContentText("Open Sunleaf to install the update.")
                            .setContentIntent(open)
                            .setAutoCancel(true)
                            .build());
        } catch (SecurityException ignored) {
            // Posting stays best-effort when notifications are blocked.
        }
    }
}
