/*
 * Ends a font load by passing the bytes or the failure to the listener. Only then does it shut the
 * executor down, which lets already queued tasks finish but accepts no new ones.
 */
package fonts;

import java.util.concurrent.ThreadPoolExecutor;

import loading.LoadErrorListener;

/** Hands a font load's outcome to the listener, then shuts the load's executor down. */
public final class FontLoadRunnable {
    private final LoadErrorListener listener;
    private final ThreadPoolExecutor executor;

    public FontLoadRunnable(LoadErrorListener listener, ThreadPoolExecutor executor) {
        this.listener = listener;
        this.executor = executor;
    }

    public void onLoaded(byte[] font) {
        listener.onLoaded(font);
        executor.shutdown();
    }

    public void onFailed(Throwable th) {
        listener.onFailed(th);
        executor.shutdown();
    }
}
