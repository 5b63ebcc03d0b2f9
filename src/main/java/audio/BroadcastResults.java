/*
 * Works out what an audio output can play from an HDMI plug broadcast, falling back to the routed
 * device and then to a fixed default. BroadcastCallback keeps the result through onChanged.
 */
package audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;

/**
 * The audio encodings and the most channels that the output can play.
 */
public final class BroadcastResults {
    public final int[] encodings;
    public final int maxChannelCount;

    public BroadcastResults(int[] encodings, int maxChannelCount) {
        this.encodings = encodings;
        this.maxChannelCount = maxChannelCount;
    }

    /**
     * Picks the first source that applies: a plug state of 1, then a known device, then the
     * default. A missing plug state reads as 0 and counts as unplugged. Taken from the broadcast,
     * encodings is null if it has no encodings extra, and the channel count defaults to 2.
     */
    public static BroadcastResults fromIntent(Context context, Intent intent, AudioAttributes attributes, AudioDeviceInfo device) {
        // A plugged-in HDMI sink reports its own capabilities in the broadcast.
        if (intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1) {
            return new BroadcastResults(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
                    intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 2));
        }
        if (device != null) {
            // Takes the largest count the device reports, so counts 2, 6 and 8 give 8; a device
            // reporting none gives 0.
            int max = 0;
            for (int count : device.getChannelCounts()) {
                max = Math.max(max, count);
            }
            return new BroadcastResults(device.getEncodings(), max);
        }
        // Otherwise only stereo 16-bit PCM is assumed.
        return new BroadcastResults(new int[] {AudioFormat.ENCODING_PCM_16BIT}, 2);
    }
}
