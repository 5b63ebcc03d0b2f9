/*
 * Runs a foreground service for the length of an update download. It starts with a 0% progress
 * notice from UpdateNotifications and flags running until it is destroyed;
 * UpdateNotifications.finishDownload stops it.
 */
package ai.komorebi.komorebi_phone

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Keeps the app in the foreground with the progress notice while an update downloads. */
class UpdateDownloadService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    UpdateNotifications.createChannel(this)
    // A missing versionName extra becomes an empty name in the title.
    val notice = UpdateNotifications.progressNotice(this, intent?.getStringExtra("versionName") ?: "", 0)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(UpdateNotifications.PROGRESS_NOTICE_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(UpdateNotifications.PROGRESS_NOTICE_ID, notice)
    }
    running = true
    // Not sticky: the system does not recreate the service after killing it.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    running = false
    super.onDestroy()
  }

  companion object {
    /** True while the service runs; progress notices are posted only then. */
    @JvmField
    var running = false
  }
}
