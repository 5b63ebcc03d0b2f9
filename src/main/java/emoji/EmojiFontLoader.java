/*
 * Starts an emoji font load on an executor made for that load alone, with one thread and an
 * unbounded queue. The executor is handed to the task along with the listener, so whatever ends
 * the load can shut it down, as FontLoadRunnable does.
 */
package emoji;

import android.content.Context;

import app.update.BackgroundTaskRunnable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import loading.LoadErrorListener;

/** Loads the device's emoji font in the background. */
public final class EmojiFontLoader {
    public final Context context;

    public EmojiFontLoader(Context context) {
        this.context = context;
    }

    /** Starts the load on a fresh single-thread executor; the listener hears how it ended. */
    public void load(LoadErrorListener listener) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        executor.submit(new BackgroundTaskRunnable(this, listener, executor, 4));
    }
}
