/*
 * Checks one small platform helper per step on a Robolectric activity. The steps cover autofill
 * importance on a view, back-callback registration priority, creating, deleting and finding the
 * conversation-sync notification channel, reading an intent extra as a parcel, and building a task
 * description. Each assertion reads the platform state back through the framework or its shadows,
 * so it shows the helper made the platform call rather than only returning a value.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import android.window.WindowOnBackInvokedDispatcher;

import backnav.BackInvokedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import views.AutofillTargetView;

@RunWith(RobolectricTestRunner.class)
public class WrappersTest {
    @Test
    public void wrappersEachMakeTheirPlatformCall() {
        // Must be set before the activity is built, so its window gets an OnBackInvokedDispatcher
        // that records callbacks.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AutofillTargetView view = new AutofillTargetView(activity);
        NotificationChannelHelpers.makeImportantForAutofill(view);
        // The helper marks the view as important for autofill.
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.getImportantForAutofill());

        // The overlay priority puts the listener ahead of a default-priority callback.
        OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
        OnBackInvokedCallback plain = () -> { };
        BackInvokedListener overlay = new BackInvokedListener(() -> { });
        // The overlay is registered before the default callback, so its top position comes from
        // priority and not from registration order.
        SurfaceAndBackHelpers.registerOverlayBackCallback(dispatcher, overlay);
        SurfaceAndBackHelpers.registerDefaultBackCallback(dispatcher, plain);
        WindowOnBackInvokedDispatcher windowDispatcher =
                activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        // The window dispatcher's top callback is the one that receives the next back gesture, and
        // it must be the overlay listener.
        assertSame(overlay, windowDispatcher.getTopCallback());

        // deleteConversationSyncChannel removes the plain id, so the "_quiet" channel stays.
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel channel = NotificationChannelHelpers.createConversationSyncChannel();
        // The description set here must survive the later delete, which shows the channel that was
        // found is this one.
        NotificationChannelHelpers.setLiveConversationDescription(channel);
        manager.createNotificationChannel(channel);
        NotificationChannelHelpers.deleteConversationSyncChannel(manager);
        NotificationChannel found = NotificationChannelHelpers.findConversationSyncChannel(manager);
        assertNotNull(found);
        assertEquals("Live conversations from your paired desktop", found.getDescription());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent status = new Intent().putExtra(Intent.EXTRA_INTENT, confirm);
        // The helper returns the EXTRA_INTENT parcelable, which here is the confirmation intent.
        assertEquals(confirm.getAction(), ((Intent) SurfaceAndBackHelpers.getIntentExtraParcel(status)).getAction());

        // The label and primary color passed in must come back unchanged from the TaskDescription.
        ActivityManager.TaskDescription description = ActivityTextCompat.createTaskDescription(0xFF336699, "Sunleaf");
        assertEquals("Sunleaf", description.getLabel());
        assertEquals(0xFF336699, description.getPrimaryColor());
    }
}
