package ai.komorebi.komorebi_phone

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Keeps the app in the foreground with progress notice 4107 while an update downloads. */
class UpdateDownloadService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    o7.b_2.c(this)
    val notice = o7.b_2.a0(this, intent?.getStringExtra("versionName") ?: "", 0)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(4107, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(4107, notice)
    }
    h = true
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    h = false
    super.onDestroy()
  }

  companion object {
    /** True while the service runs; progress notices are posted only then. */
    @JvmField
    var h = false
  }
}
