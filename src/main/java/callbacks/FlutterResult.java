/*
 * Wraps a channel result so each reply is posted to the main looper in the order it was given.
 * Success and notImplemented reach the delegate there, while error is posted as an
 * UpdateInstallRunnable built from this wrapper and the error's parts.
 */
package callbacks;

import android.os.Handler;
import android.os.Looper;

import app.update.UpdateInstallRunnable;

import io.flutter.plugin.common.MethodChannel;

/**
 * Wraps a channel result so that replies from worker threads reach it on the main thread.
 */
public final class FlutterResult implements MethodChannel.Result {
    public final MethodChannel.Result delegate;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public FlutterResult(MethodChannel.Result delegate) {
        this.delegate = delegate;
    }

    @Override
    public void success(Object result) {
        handler.post(() -> delegate.success(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        handler.post(new UpdateInstallRunnable(this, errorCode, errorMessage, errorDetails, 1));
    }

    @Override
    public void notImplemented() {
        handler.post(delegate::notImplemented);
    }
}
