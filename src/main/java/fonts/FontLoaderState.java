/*
 * Reads a font file from a content URI as a byte array on whatever executor was set, reporting
 * through a FontLoadRunnable. The executor is read under the lock and used outside it, so the lock
 * is not held while work is queued.
 */
package fonts;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

/** Reads the font that a provider serves at a URI, on the executor it is given. */
public final class FontLoaderState {
    public final Object lock = new Object();
    public Executor executor;
    private final Context context;
    private final Uri uri;

    public FontLoaderState(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public void load(FontLoadRunnable callback) {
        Executor executor;
        synchronized (lock) {
            executor = this.executor;
        }
        executor.execute(() -> {
            byte[] font;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                font = in.readAllBytes();
            } catch (IOException e) {
                callback.onFailed(e);
                return;
            }
            // Called after the stream is closed and outside the try, so an exception thrown by the
            // listener does not come back as onFailed.
            callback.onLoaded(font);
        });
    }
}
