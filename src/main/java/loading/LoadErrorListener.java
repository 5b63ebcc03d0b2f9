/*
 * FontLoadRunnable forwards each load's bytes or failure to these methods.
 */
package loading;

/** Hears how an emoji font load ended. */
public interface LoadErrorListener {
    void onLoaded(byte[] font);

    void onFailed(Throwable th);
}
