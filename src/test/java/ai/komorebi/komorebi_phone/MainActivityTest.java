/*
 * Drives MainActivity through its whole lifecycle and checks it at three points. After start, both
 * channels answer a call and PluginState records the activity. A power-save broadcast is pushed to
 * Dart on the background channel. After destroy, PluginState is cleared.
 */
package ai.komorebi.komorebi_phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import app.update.PluginState;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startJoinsBothChannelsAndPushesPowerSave() {
        // setup() runs create, start and resume, so the engine and both channels exist before any
        // call is made.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("ai.komorebi.komorebi_phone", activity.getPackageName());
        // The update channel's "installed" reply must report the same package name as the running
        // activity.
        assertEquals("ai.komorebi.komorebi_phone",
                ((Map<?, ?>) DartSide.call(activity, MainActivity.UPDATE_CHANNEL, "installed").value).get("packageName"));
        assertTrue(DartSide.call(activity, MainActivity.BACKGROUND_CHANNEL, "status").value instanceof Map);
        assertTrue(PluginState.initialized);
        assertEquals(activity, PluginState.activityRef.get());

        PowerManager powerManager = activity.getSystemService(PowerManager.class);
        // Power-save mode is switched on before the broadcast, so the receiver reads true when it
        // queries the PowerManager.
        shadowOf(powerManager).setIsPowerSaveMode(true);
        activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // sent records the outgoing calls per channel; the first call on the background channel
        // must be powerSave carrying the new mode.
        List<MethodCall> sent = activity.getFlutterEngine().getDartExecutor().sent.get(MainActivity.BACKGROUND_CHANNEL);
        assertEquals("powerSave", sent.get(0).method);
        assertEquals(true, sent.get(0).arguments);

        // Tearing down through pause and stop to destroy must undo the start: the initialized
        // flag, the channel and the weak activity reference are all cleared.
        controller.pause().stop().destroy();
        assertFalse(PluginState.initialized);
        assertNull(PluginState.channel);
        assertNull(PluginState.activityRef.get());
    }
}
