/*
 * Holds the audio attributes and routed device for an output and, once registered, listens for
 * HDMI audio plug broadcasts through an InstallStatusReceiver. onChanged stores the latest
 * BroadcastResults, so capabilities stays null until the first report arrives.
 */
package audio;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

import app.update.InstallStatusReceiver;

/**
 * Follows HDMI audio plug changes and keeps the audio capabilities they last reported.
 */
public final class BroadcastCallback {
    public final AudioAttributes attributes;
    // The device that output is routed to; null when not known.
    public final AudioDeviceInfo device;
    public BroadcastResults capabilities;

    public BroadcastCallback(AudioAttributes attributes, AudioDeviceInfo device) {
        this.attributes = attributes;
        this.device = device;
    }

    /**
     * The receiver is not exported, so only broadcasts from the system or this app reach it.
     */
    public void register(Context context) {
        ContextCompat.registerReceiver(context, new InstallStatusReceiver(this, 1),
                new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void onChanged(BroadcastResults results) {
        this.capabilities = results;
    }
}
