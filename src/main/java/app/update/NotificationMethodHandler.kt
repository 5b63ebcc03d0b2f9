/*
 * Answers Flutter method-channel calls that control a background conversation sync service, report
 * its state, and post or clear "turn finished" notifications. Status and power queries read system
 * services and the service's static flags. "start" proceeds only while the activity held by
 * PluginState is alive. It then queues its result in the service's shared startupResults list, and
 * one shared ten-second timeout answers every queued request with whether sync is running. "stop"
 * clears those flags before stopping the service, and the settings calls need an initialized
 * activity to launch system screens.
 */
package app.update

import ai.komorebi.komorebi_phone.ConversationSyncService
import ai.komorebi.komorebi_phone.MainActivity
import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NotificationMethodHandler(private val context: Context) : MethodChannel.MethodCallHandler {

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "status" -> {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Notifications count as enabled only when the app-wide switch is on and, from Android O,
        // the sync channel isn't set to IMPORTANCE_NONE; a missing channel yields null importance,
        // which also counts as enabled.
        val notificationsEnabled =
          NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
              NotificationChannelHelpers.findConversationSyncChannel(
                context.getSystemService(NotificationManager::class.java)
              )?.importance != NotificationManager.IMPORTANCE_NONE)
        result.success(mapOf(
          "available" to true,
          "running" to ConversationSyncService.isSyncRunning(),
          "batteryUnrestricted" to powerManager.isIgnoringBatteryOptimizations(context.packageName),
          "notificationsEnabled" to notificationsEnabled,
        ))
      }
      "start" -> {
        // An already running service is kept alive with a heartbeat and answered at once, before
        // any activity checks.
        if (ConversationSyncService.isSyncRunning()) {
          ConversationSyncService.heartbeat()
          result.success(true)
          return
        }
        val activity = PluginState.activityRef.get()
        // Without a live, unfinished activity the start is refused with false rather than an
        // error, because the permission prompt below needs that activity.
        if (!PluginState.initialized || activity == null || activity.isFinishing ||
          activity.isDestroyed) {
          result.success(false)
          return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
          ) != PackageManager.PERMISSION_GRANTED
        ) {
          // The permission request is not awaited, so the service is started whatever the user
          // answers.
          ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            4110
          )
        }
        val complete = ResultForwarder(result)
        // Checked again after the permission request, so a service that is running by now answers
        // at once instead of waiting for the timeout.
        if (ConversationSyncService.isSyncRunning()) {
          ConversationSyncService.heartbeat()
          complete.invoke(true)
          return
        }
        ConversationSyncService.syncEnabled = true
        ConversationSyncService.startupResults.add(complete)
        // Only one timeout is pending at a time, and later start calls join the same queue; for
        // example, calls at 0 s and 4 s are both answered at 10 s.
        if (ConversationSyncService.startupCallback == null) {
          // Answers every waiting start request once the service had time to come up.
          val timeout = Runnable {
            ConversationSyncService.startupCallback = null
            val ready = ConversationSyncService.isSyncRunning()
            // The queue is copied and cleared before the callbacks run, and startupCallback is
            // already null, so any start call after this point posts a fresh timeout.
            val results = ArrayList(ConversationSyncService.startupResults)
            ConversationSyncService.startupResults.clear()
            results.forEach { it.invoke(ready) }
          }
          ConversationSyncService.mainHandler.postDelayed(timeout, 10_000L)
          ConversationSyncService.startupCallback = timeout
        }
        try {
          val intent = Intent(context, ConversationSyncService::class.java)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent)
          } else {
            context.startService(intent)
          }
        } catch (_: Exception) {
          // A failed service start resets the flags, but the queued result is still answered by
          // the timeout with whatever isSyncRunning then reports.
          ConversationSyncService.syncEnabled = false
          ConversationSyncService.setSyncRunning(false)
        }
      }
      "stop" -> {
        // Both flags are cleared first, then the live instance and the service component are
        // stopped; the result is answered with null without waiting for the service to go down.
        ConversationSyncService.syncEnabled = false
        ConversationSyncService.setSyncRunning(false)
        ConversationSyncService.instance?.stop(null)
        context.stopService(Intent(context, ConversationSyncService::class.java))
        result.success(null)
      }
      "heartbeat" -> {
        result.success(ConversationSyncService.heartbeat())
      }
      "turnFinished" -> {
        // Without an id no notification is posted, but the call still succeeds with null.
        call.argument<String>("id")?.let { id ->
          val title =
            call.argument<String>("title")?.takeIf(String::isNotBlank) ?: "Fernlight"
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            NotificationChannelHelpers.doNothing()
            val channel = NotificationChannelHelpers.createTurnFinishedChannel()
            NotificationChannelHelpers.setTurnFinishedDescription(channel)
            NotificationChannelHelpers.enableBadge(channel)
            // Creating a channel that already exists keeps the user's settings for it, so this can
            // run on every call.
            manager.createNotificationChannel(channel)
          }
          // The fixed request code and FLAG_UPDATE_CURRENT make every turn-finished notification
          // share one PendingIntent, and SINGLE_TOP reuses an existing MainActivity on top.
          val intent = PendingIntent.getActivity(
            context,
            0x100f,
            Intent(context, MainActivity::class.java).addFlags(
              Intent.FLAG_ACTIVITY_SINGLE_TOP
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
          )
          try {
            // The tag plus id.hashCode() forms the key, so a repeated id replaces its earlier
            // notification, and setOnlyAlertOnce keeps that update silent; distinct ids with equal
            // hashes also replace each other.
            NotificationManagerCompat.from(context).notify(
              "turn_finished",
              id.hashCode(),
              NotificationCompat.Builder(
                context,
                "turn_finished"
              )
                .apply {
                  setSmallIcon(android.R.drawable.stat_notify_chat)
                  setContentTitle(title)
                  setContentText("Turn finished")
                  setCategory(NotificationCompat.CATEGORY_MESSAGE)
                  setContentIntent(intent)
                  setAutoCancel(true)
                  setOnlyAlertOnce(true)
                }.build()
            )
          } catch (_: SecurityException) {
            // Notification delivery remains best-effort when the OS blocks it.
          }
        }
        result.success(null)
      }
      "clearFinished" -> {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only notifications tagged turn_finished are cancelled, and those with other tags stay.
        for (notification in manager.activeNotifications) {
          if (notification.tag == "turn_finished") {
            manager.cancel(notification.tag, notification.id)
          }
        }
        result.success(null)
      }
      "powerSave" -> {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        result.success(powerManager.isPowerSaveMode)
      }
      "notificationSettings" -> {
        // Unlike start, this doesn't check isFinishing; a launch that throws is reported as
        // settings_unavailable.
        val activity = PluginState.activityRef.get()
        if (!PluginState.initialized || activity == null) {
          result.error(
            "not_visible",
            "Open Fernlight before changing notifications.",
            null
          )
          return
        }
        try {
          activity.startActivity(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
              // Before Android O there is no per-app notification screen, so the app's details
              // page is opened instead.
              Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}")
              )
            }
          )
          result.success(null)
        } catch (_: Exception) {
          result.error(
            "settings_unavailable",
            "Notification settings are unavailable on this device.",
            null
          )
        }
      }
      "batterySettings" -> {
        val activity = PluginState.activityRef.get()
        if (!PluginState.initialized || activity == null) {
          result.error(
            "not_visible",
            "Open Fernlight before changing battery settings.",
            null
          )
          return
        }
        try {
          // This opens the system-wide battery optimization list, not a request for this package
          // alone.
          activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
          result.success(null)
        } catch (_: Exception) {
          result.error(
            "settings_unavailable",
            "Battery settings are unavailable on this device.",
            null
          )
        }
      }
      else -> result.notImplemented()
    }
  }
}
