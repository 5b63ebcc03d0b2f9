/*
 * Registers a fresh InstallStatusReceiver for close-system-dialogs broadcasts each time the dialog
 * starts and unregisters that same receiver when it stops. The dialog therefore listens only while
 * started.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import app.update.InstallStatusReceiver;

/**
 * A dialog that closes itself when the system asks dialogs to close.
 */
public class CloseableDialog extends Dialog {
    private InstallStatusReceiver closeReceiver;

    public CloseableDialog(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver per start keeps onStop unregistering exactly the one registered here.
        closeReceiver = new InstallStatusReceiver(this, 2);
        ContextCompat.registerReceiver(getContext(), closeReceiver,
                new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getContext().unregisterReceiver(closeReceiver);
    }
}
