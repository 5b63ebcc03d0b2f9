/*
 * SharedExecutorPool.release takes one of these together with the handler that runs it.
 */
package playback;

/** Told on its handler's thread that an audio track has been released. */
public interface ReleaseCallback {
    void onReleased();
}
