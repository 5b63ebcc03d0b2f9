package app.update;

import c6.p_2;

import callbacks.FlutterResult;

import tuples.KeyValuePair;

/**
 * Kind 0 reports a verification failure, 1 reports that the installer opened, and any other kind
 * reports an install failure.
 */
public final class UpdateResultRunnable implements Runnable {
    public final FlutterResult result;
    public final int kind;

    public UpdateResultRunnable(FlutterResult flutterResult, int i) {
        this.kind = i;
        this.result = flutterResult;
    }

    @Override
    public final void run() {
        int i = this.kind;
        FlutterResult flutterResult = this.result;
        // Each instance replies to its result exactly once.
        switch (i) {
            case 0:
                flutterResult.error("update_verification_failed", "Update package, version or signing identity did not match", null);
                return;
            case 1:
                flutterResult.success(p_2.H(new KeyValuePair("status", "installerOpened")));
                return;
            default:
                flutterResult.error("update_install_failed", "Android could not open update confirmation", null);
                return;
        }
    }
}
