/*
 * Adapts a Runnable to the platform back callback, running the action once for each back event
 * delivered.
 */
package backnav;

import android.window.OnBackInvokedCallback;

/**
 * Runs the given action when the user goes back.
 */
public final class BackInvokedListener implements OnBackInvokedCallback {
    private final Runnable onBack;

    public BackInvokedListener(Runnable onBack) {
        this.onBack = onBack;
    }

    @Override
    public void onBackInvoked() {
        onBack.run();
    }
}
