/*
 * Process-wide static state: application context, method channel, an initialized flag, a weak
 * activity reference that starts empty, and one shared power-save receiver.
 */
package app.update;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

import io.flutter.plugin.common.MethodChannel;

public abstract class PluginState {
    public static Context applicationContext;
    public static MethodChannel channel;
    public static boolean initialized;
    public static WeakReference<Activity> activityRef = new WeakReference<>(null);
    public static final PowerSaveReceiver powerSaveReceiver = new PowerSaveReceiver();
}
