/*
 * Broadcast receiver serving five unrelated uses chosen by kind, with target holding the object
 * each use acts on. Kind 0 handles PackageInstaller status broadcasts for the update flow: a
 * pending-user-action status launches the system confirmation intent from the installer's
 * activity, and statuses other than success or abort show a toast. Kind 1 forwards non-sticky
 * broadcasts to a callback, kinds 2 and 3 close a dialog or a web view activity, and any other
 * kind hands the work to the target's executor.
 */
package app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import audio.BroadcastCallback;
import audio.BroadcastResults;

import callbacks.DelayedTask;

import dialogs.CloseableDialog;

import io.flutter.plugins.urllauncher.WebViewActivity;

import kotlin.jvm.internal.Intrinsics;

import playback.ExecutorHost;

public final class InstallStatusReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent intent2;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                UpdateInstaller updateInstaller = (UpdateInstaller) this.target;
                Context activity = updateInstaller.activity;
                // Broadcasts carrying any other action are ignored.
                if (Intrinsics.areEqual(intent.getAction(), updateInstaller.installAction)) {
                    // A missing status defaults to 1, PackageInstaller's STATUS_FAILURE, and so
                    // shows the toast. Success (0) and abort (3) end silently, and only pending
                    // user action (-1) carries an intent to start.
                    int intExtra = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
                    if (intExtra == 0 || intExtra == 3) {
                        intent2 = null;
                    } else if (intExtra != -1) {
                        Toast.makeText(activity, "Android did not install the update.", 1).show();
                        intent2 = null;
                    } else if (Build.VERSION.SDK_INT >= 33) {
                        intent2 = (Intent) SurfaceAndBackHelpers.getIntentExtraParcel(intent);
                    } else {
                        intent2 = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
                    }
                    if (intent2 != null) {
                        // Strip URI permission grant flags before launching the installer's intent
                        intent2.setFlags(intent2.getFlags() & -196);
                        try {
                            activity.startActivity(intent2);
                            return;
                        } catch (Exception unused) {
                            Toast.makeText(activity, "Open Sunleaf and tap Install again to confirm the update.", 1).show();
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                // The sticky intent replayed at registration is skipped, so only later changes
                // reach the callback.
                if (!isInitialStickyBroadcast()) {
                    BroadcastCallback broadcastCallback = (BroadcastCallback) this.target;
                    broadcastCallback.onChanged(BroadcastResults.fromIntent(context, intent, broadcastCallback.attributes, broadcastCallback.device));
                    return;
                }
                return;
            case 2:
                ((CloseableDialog) this.target).dismiss();
                return;
            case 3:
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) this.target).finish();
                    return;
                }
                return;
            default:
                ((ExecutorHost) this.target).executor.execute(new DelayedTask(this, 29, context));
                return;
        }
    }

    public InstallStatusReceiver(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
