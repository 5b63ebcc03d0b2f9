/*
 * Runs on the UI thread once BackgroundTaskRunnable has staged an update APK, and decides what to
 * do with the verified file. A verify request only reports verified. Otherwise the code either
 * registers the install status receiver and schedules the background install, or sends the user to
 * the unknown-sources setting when the app may not request installs. Any exception, including a
 * finishing or non-resumed activity, is answered with update_install_failed.
 */
package app.update;

import ai.komorebi.komorebi_phone.MainActivity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import callbacks.FlutterResult;

import io.flutter.plugin.common.MethodCall;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

/**
 * Kind 0 expects (UpdateInstaller, MethodCall, FlutterResult, File); any other kind expects
 * (FlutterResult, code, message, details) and only reports an error.
 */
public final class UpdateInstallRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    @Override
    public final void run() {
        if (this.kind != 0) {
            FlutterResult flutterResult = (FlutterResult) this.first;
            String code = (String) this.second;
            String message = (String) this.third;
            // The fourth slot becomes the error details.
            flutterResult.delegate.error(code, message, this.fourth);
            return;
        }
        UpdateInstaller updateInstaller = (UpdateInstaller) this.first;
        MethodCall updateRequest = (MethodCall) this.second;
        FlutterResult flutterResult = (FlutterResult) this.third;
        File file = (File) this.fourth;
        try {
            MainActivity mainActivity = updateInstaller.activity;
            if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                // A verify request stops after staging and never opens the installer.
                if (Intrinsics.areEqual(updateRequest.method, "verify")) {
                    flutterResult.success(MapsKt.mapOf(new Pair("status", "verified")));
                } else if (Build.VERSION.SDK_INT < 26 || mainActivity.getPackageManager().canRequestPackageInstalls()) {
                    // The installer confirmation may only be opened from a resumed Activity
                    if (mainActivity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) < 0) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // The receiver is registered once and kept on the installer, so later installs
                    // reuse it; RECEIVER_NOT_EXPORTED keeps it closed to other apps.
                    if (updateInstaller.updateListener == null) {
                        InstallStatusReceiver installStatusReceiver = new InstallStatusReceiver(updateInstaller, 0);
                        ContextCompat.registerReceiver(mainActivity, installStatusReceiver, new IntentFilter(updateInstaller.installAction), ContextCompat.RECEIVER_NOT_EXPORTED);
                        updateInstaller.updateListener = installStatusReceiver;
                    }
                    // The install itself runs off the UI thread, and its outcome comes back
                    // through UpdateResultRunnable.
                    updateInstaller.executor.execute(new BackgroundTaskRunnable(updateInstaller, file, flutterResult, 0));
                } else {
                    // compareTo below 0 means a state earlier than RESUMED, such as STARTED while
                    // the activity is paused.
                    if (mainActivity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) < 0) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // Opens the unknown-sources setting for this package, then replies
                    // permissionRequired instead of installing.
                    mainActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName())));
                    flutterResult.success(MapsKt.mapOf(new Pair("status", "permissionRequired")));
                }
            } else {
                // A finishing or destroyed activity throws here and reaches the catch like the
                // other failed requirements.
                throw new IllegalArgumentException("Failed requirement.");
            }
        } catch (Exception unused) {
            flutterResult.error("update_install_failed", "Android could not open update confirmation", null);
        }
    }

    /**
     * The slots are filled in order and the kind comes last.
     */
    public UpdateInstallRunnable(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }
}
