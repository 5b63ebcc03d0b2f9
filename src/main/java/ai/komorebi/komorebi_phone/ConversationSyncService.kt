/*
 * Keeps a foreground service alive only while the sync is enabled and heartbeats keep coming.
 * onStartCommand checks syncEnabled, posts the ongoing notice, marks the sync running and arms the
 * quiet timer. heartbeat can be called through the companion from anywhere and swaps that timer on
 * the main handler. A timer that fires runs StartupTask 0, which the tests show turns the sync off
 * and stops the service. onDestroy clears running and instance, and the companion fields live for
 * the whole process.
 */
package ai.komorebi.komorebi_phone

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.update.NotificationChannelHelpers
import app.update.PluginState
import app.update.ResultForwarder
import app.update.StartupTask

/** Foreground service that keeps live conversations syncing while the Dart side beats. */
class ConversationSyncService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A start while disabled stops this start id and asks not to be restarted. This includes a
    // sticky restart in a fresh process, where syncEnabled is back to false.
    if (!syncEnabled) {
      stop(startId)
      return START_NOT_STICKY
    }
    // Set before heartbeat so that heartbeat takes this service as its context.
    instance = this
    val manager = getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannelHelpers.deleteConversationSyncChannel(manager)
      val channel = NotificationChannelHelpers.createConversationSyncChannel()
      NotificationChannelHelpers.setLiveConversationDescription(channel)
      NotificationChannelHelpers.disableBadge(channel)
      manager.createNotificationChannel(channel)
    }
    val notice = NotificationCompat.Builder(this, "conversation_sync_quiet")
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setContentTitle("Conversation sync")
      .setContentText("Live conversations from your paired desktop")
      .setOngoing(true)
      .setContentIntent(
        PendingIntent.getActivity(
          this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
      )
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTICE_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(NOTICE_ID, notice)
    }
    setSyncRunning(true)
    heartbeat()
    return START_STICKY
  }

  /** Leaves the foreground and stops; a start id stops only when it is the latest start. */
  fun stop(startId: Int?) {
    stopForeground(STOP_FOREGROUND_REMOVE)
    if (startId == null) stopSelf() else stopSelf(startId)
  }

  override fun onDestroy() {
    setSyncRunning(false)
    // A stale destroy leaves a newer instance in place instead of clearing it.
    if (instance === this) instance = null
    super.onDestroy()
  }

  companion object {
    const val NOTICE_ID = 4109

    /** Heartbeats must come more often than this, or the sync is stopped. */
    const val QUIET_PERIOD_MS = 60_000L

    @JvmField
    var syncEnabled = false

    @Volatile
    private var running = false

    @JvmField
    val startupResults = ArrayList<ResultForwarder>()

    @JvmField
    var startupCallback: Runnable? = null

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmField
    var instance: ConversationSyncService? = null

    private var quietTimeout: Runnable? = null

    @JvmStatic
    fun isSyncRunning() = running

    @JvmStatic
    fun setSyncRunning(value: Boolean) {
      running = value
    }

    /** Restarts the quiet period, after which StartupTask 0 stops the sync. */
    @JvmStatic
    fun heartbeat(): Boolean {
      // With neither the service nor the app context known, nothing is scheduled and the current
      // running flag is returned.
      val context = instance ?: PluginState.applicationContext ?: return running
      // Dropping the old timeout first keeps a single deadline pending: heartbeats at 0 s and 50 s
      // move the stop from 60 s to 110 s.
      quietTimeout?.let(mainHandler::removeCallbacks)
      // The application context keeps the pending task from holding on to the service itself.
      val timeout = StartupTask(context.applicationContext, 0)
      quietTimeout = timeout
      mainHandler.postDelayed(timeout, QUIET_PERIOD_MS)
      return running
    }
  }
}
