/*
 * Releases audio tracks on one lazily created single-thread executor, so releases run one at a
 * time in the order they were asked for. The lock covers creating the executor, counting the
 * release and submitting it. As a result, two callers never create two executors, and each release
 * is counted before it can run.
 */
package audio;

import android.media.AudioTrack;
import android.os.Handler;

import app.update.BackgroundTaskRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import playback.ReleaseCallback;

/** One executor shared by pending audio track releases; the last release to finish shuts it down. */
public final class SharedExecutorPool {
    public static final Object releaseLock = new Object();
    public static int pendingReleases;
    public static ExecutorService releaseExecutor;

    /** Flushes and releases the track off the caller's thread, then calls back on the handler. */
    public static void release(AudioTrack audioTrack, Handler handler, ReleaseCallback callback) {
        synchronized (releaseLock) {
            if (releaseExecutor == null) {
                releaseExecutor = Executors.newSingleThreadExecutor();
            }
            pendingReleases++;
            releaseExecutor.submit(new BackgroundTaskRunnable(audioTrack, handler, callback, 3));
        }
    }
}
