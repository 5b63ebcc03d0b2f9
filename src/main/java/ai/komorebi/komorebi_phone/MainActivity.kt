/*
 * Wires the Flutter engine to the platform side with two channels: updates are served by
 * UpdateInstaller and background calls by NotificationMethodHandler. The background channel and
 * the app context are also published in PluginState for code outside the activity, such as
 * ConversationSyncService.heartbeat. A power-save receiver is registered here, and onDestroy
 * undoes it along with the PluginState fields.
 */
package ai.komorebi.komorebi_phone

import android.content.IntentFilter
import android.os.PowerManager
import androidx.core.content.ContextCompat
import app.update.NotificationMethodHandler
import app.update.PluginState
import app.update.UpdateInstaller
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    MethodChannel(flutterEngine.dartExecutor, UPDATE_CHANNEL)
      .setMethodCallHandler(UpdateInstaller(this))
    val background = MethodChannel(flutterEngine.dartExecutor, BACKGROUND_CHANNEL)
    background.setMethodCallHandler(NotificationMethodHandler(applicationContext))
    PluginState.channel = background
    PluginState.applicationContext = applicationContext
    // A weak reference keeps the static state from holding the activity alive after it is
    // destroyed.
    PluginState.activityRef = WeakReference(this)
    PluginState.initialized = true
    ContextCompat.registerReceiver(
      applicationContext,
      PluginState.powerSaveReceiver,
      IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
  }

  override fun onDestroy() {
    applicationContext.unregisterReceiver(PluginState.powerSaveReceiver)
    PluginState.initialized = false
    PluginState.activityRef = WeakReference(null)
    PluginState.channel = null
    super.onDestroy()
  }

  companion object {
    const val UPDATE_CHANNEL = "ai.komorebi.komorebi_phone/update"
    const val BACKGROUND_CHANNEL = "ai.komorebi.komorebi_phone/background"
  }
}
