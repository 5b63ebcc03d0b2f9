/*
 * Forwards power-save mode changes to Flutter by invoking "powerSave" on the shared channel with
 * the current isPowerSaveMode value, without waiting for a reply.
 */
package app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

class PowerSaveReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Without a channel the broadcast is dropped.
    val channel = PluginState.channel ?: return
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    channel.invokeMethod("powerSave", powerManager.isPowerSaveMode, null)
  }
}
