/*
 * Tracks the active network's type. register listens for connectivity broadcasts through an
 * InstallStatusReceiver. updateNetworkType, which DelayedTask runs, reads the active network and
 * stores its type.
 */
package playback;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import app.update.InstallStatusReceiver;

import java.util.concurrent.Executor;

/**
 * Keeps the type of the active network up to date, reading it on its executor.
 */
public final class ExecutorHost {
    public final Executor executor;
    // A ConnectivityManager.TYPE_* value, or -1 when no network is connected.
    public volatile int networkType = -1;

    public ExecutorHost(Executor executor) {
        this.executor = executor;
    }

    public void register(Context context) {
        ContextCompat.registerReceiver(context, new InstallStatusReceiver(this, 4),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void updateNetworkType(Context context) {
        NetworkInfo info = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // The field is volatile because it is written on whatever thread runs this and read
        // elsewhere. A network that is known but not connected also gives -1.
        networkType = info != null && info.isConnected() ? info.getType() : -1;
    }
}
