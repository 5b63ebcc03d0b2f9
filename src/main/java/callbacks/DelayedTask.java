/*
 * Carries a receiver, a kind and a context to an executor. Running it treats the receiver's target
 * as an ExecutorHost and refreshes its network type, so it suits only receivers whose target is
 * one.
 */
package callbacks;

import android.content.Context;

import app.update.InstallStatusReceiver;

import playback.ExecutorHost;

/**
 * The work that a receiver hands to its host's executor.
 */
public final class DelayedTask implements Runnable {
    public final InstallStatusReceiver receiver;
    public final int kind;
    public final Context context;

    public DelayedTask(InstallStatusReceiver receiver, int kind, Context context) {
        this.receiver = receiver;
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        ((ExecutorHost) receiver.target).updateNetworkType(context);
    }
}
