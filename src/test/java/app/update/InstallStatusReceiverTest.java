/*
 * Tests several broadcast receivers by sending real broadcasts through the Robolectric context and
 * idling the main looper so they are delivered. The cases are an HDMI audio receiver that must
 * skip the sticky replay it gets on registration, a dialog closed by the system close-dialogs
 * action, a WebViewActivity that finishes only on its close action, and a connectivity receiver
 * that hands its read to the host's executor.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import audio.BroadcastCallback;

import dialogs.CloseableDialog;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import playback.ExecutorHost;

@RunWith(RobolectricTestRunner.class)
public class InstallStatusReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a plug-state-1 HDMI intent that advertises one encoding and a maximum channel count.
     */
    private static Intent hdmiPlug(int encoding, int channels) {
        return new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
                .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1)
                .putExtra(AudioManager.EXTRA_ENCODINGS, new int[] {encoding})
                .putExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, channels);
    }

    @Test
    public void hdmiPlugReportsItsCapabilitiesButNotTheStickyReplay() {
        // Sent sticky before registration, so registering replays it to the receiver.
        context.sendStickyBroadcast(hdmiPlug(AudioFormat.ENCODING_AC3, 6));
        BroadcastCallback callback = new BroadcastCallback(new AudioAttributes.Builder().build(), null);
        callback.register(context);
        shadowOf(Looper.getMainLooper()).idle();
        // The replayed sticky broadcast is ignored, so no capabilities are recorded yet.
        assertNull(callback.capabilities);

        context.sendBroadcast(hdmiPlug(AudioFormat.ENCODING_E_AC3, 8));
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh broadcast after registration is reported: its encoding list and channel count
        // replace the empty state.
        assertArrayEquals(new int[] {AudioFormat.ENCODING_E_AC3}, callback.capabilities.encodings);
        assertEquals(8, callback.capabilities.maxChannelCount);
    }

    @Test
    public void closeSystemDialogsDismissesShowingDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CloseableDialog dialog = new CloseableDialog(activity);
        dialog.show();
        assertTrue(dialog.isShowing());

        // The dialog must be showing beforehand so that its dismissal is observable.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeActionFinishesWebViewOnlyThat() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // An unrelated action must not finish the activity.
        activity.sendBroadcast(new Intent("open action"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.sendBroadcast(new Intent("close action"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectivityChangeIsReadOnHostExecutor() {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        List<Runnable> queued = new ArrayList<>();
        // queued::add acts as the executor, so submitted work is only collected and runs when the
        // test runs it.
        ExecutorHost host = new ExecutorHost(queued::add);
        host.register(context);

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, queued.size());
        // Delivery only queues one task; networkType keeps its initial -1 until that task runs.
        assertEquals(-1, host.networkType);

        queued.get(0).run();
        // Running the queued task reads the active network set above, which is Wi-Fi.
        assertEquals(ConnectivityManager.TYPE_WIFI, host.networkType);
    }
}
