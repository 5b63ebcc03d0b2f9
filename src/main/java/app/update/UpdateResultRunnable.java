/*
 * Delivers the final update result to Flutter by kind: 0 reports a verification failure, 1 reports
 * that the installer opened, and any other value reports update_install_failed.
 */
package app.update;

import callbacks.FlutterResult;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class UpdateResultRunnable implements Runnable {
    public final FlutterResult result;
    public final int kind;

    /**
     * BackgroundTaskRunnable posts kinds 1 and 2 after an install attempt and kind 0 when staging
     * fails.
     */
    public UpdateResultRunnable(FlutterResult flutterResult, int i) {
        this.kind = i;
        this.result = flutterResult;
    }

    @Override
    public final void run() {
        int i = this.kind;
        FlutterResult flutterResult = this.result;
        switch (i) {
            case 0:
                flutterResult.error("update_verification_failed", "Update package, version or signing identity did not match", null);
                return;
            case 1:
                flutterResult.success(MapsKt.mapOf(new Pair("status", "installerOpened")));
                return;
            default:
                flutterResult.error("update_install_failed", "Android could not open update confirmation", null);
                return;
        }
    }
}
