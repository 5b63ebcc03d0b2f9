/*
 * Static wrappers around Android and Java APIs: notification channels for phone updates, finished
 * turns and conversation sync, all at low importance, along with their descriptions and badge
 * settings, plus an install session reason, autofill importance and the sRGB color space.
 */
package app.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInstaller;
import android.graphics.ColorSpace;

import views.AutofillTargetView;

import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;

public abstract class NotificationChannelHelpers {
  public static void doNothing() {}
  public static void makeImportantForAutofill(AutofillTargetView view) {
    // 1 is View.IMPORTANT_FOR_AUTOFILL_YES.
    view.setImportantForAutofill(1);
  }
  public static void referenceAppendOption() {
    StandardOpenOption option = StandardOpenOption.APPEND;
  }
  public static void referenceCreateOption() {
    StandardOpenOption option = StandardOpenOption.CREATE;
  }
  public static void referenceNofollowOption() {
    LinkOption option = LinkOption.NOFOLLOW_LINKS;
  }
  public static void referenceTruncateOption() {
    StandardOpenOption option = StandardOpenOption.TRUNCATE_EXISTING;
  }
  public static void setUpdateInstallReason(PackageInstaller.SessionParams params) {
    // 4 is PackageManager.INSTALL_REASON_USER.
    params.setInstallReason(4);
  }
  public static NotificationChannel createPhoneUpdatesChannel() {
    // The id is the key notifications are posted under; the name is what the user sees in system
    // settings.
    return new NotificationChannel("phone_updates", "Phone updates", NotificationManager.IMPORTANCE_LOW);
  }
  public static NotificationChannel createTurnFinishedChannel() {
    return new NotificationChannel("turn_finished", "Finished turns", NotificationManager.IMPORTANCE_LOW);
  }
  public static void setUpdateChannelDescription(NotificationChannel channel) {
    channel.setDescription("Downloads of Sunleaf updates from your laptop");
  }
  public static void setTurnFinishedDescription(NotificationChannel channel) {
    channel.setDescription("A conversation on your paired desktop finished its turn");
  }
  public static void enableBadge(NotificationChannel channel) {
    channel.setShowBadge(true);
  }
  public static void disableBadge(NotificationChannel channel) {
    channel.setShowBadge(false);
  }
  /**
   * The channel is created under the id conversation_sync_quiet, which is also the id
   * findConversationSyncChannel looks up.
   */
  public static NotificationChannel createConversationSyncChannel() {
    return new NotificationChannel(
        "conversation_sync_quiet",
        "Conversation sync",
        NotificationManager.IMPORTANCE_LOW);
  }

  public static void deleteConversationSyncChannel(NotificationManager manager) {
    // This deletes the channel with the id conversation_sync, which differs from the
    // conversation_sync_quiet id created and looked up here.
    manager.deleteNotificationChannel("conversation_sync");
  }

  public static NotificationChannel findConversationSyncChannel(NotificationManager manager) {
    // Returns null when no channel with this id exists.
    return manager.getNotificationChannel("conversation_sync_quiet");
  }
  public static void setLiveConversationDescription(NotificationChannel channel) {
    channel.setDescription("Live conversations from your paired desktop");
  }
  public static ColorSpace getSrgbColorSpace() {
    return ColorSpace.get(ColorSpace.Named.SRGB);
  }
}
