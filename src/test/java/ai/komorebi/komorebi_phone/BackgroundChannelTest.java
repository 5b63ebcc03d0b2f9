/*
 * Exercises the background method channel end to end under Robolectric. Each test calls a method
 * as the Dart side would and checks the reply, the service's lifecycle, posted notifications or
 * started activities. Robolectric does not run a started service by itself, so tests pop the start
 * intent and create the service by hand. The service's companion fields live for the whole
 * process, so setUp resets them before each activity is built.
 */
package ai.komorebi.komorebi_phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackgroundChannelTest {
    private static final String BACKGROUND = MainActivity.BACKGROUND_CHANNEL;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowApplication app;

    @Before
    public void setUp() {
        ConversationSyncService.syncEnabled = false;
        ConversationSyncService.setSyncRunning(false);
        ConversationSyncService.startupResults.clear();
        ConversationSyncService.startupCallback = null;
        ConversationSyncService.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = shadowOf(activity.getApplication());
    }

    private DartSide call(String method, Object... arguments) {
        return DartSide.call(activity, BACKGROUND, method, arguments);
    }

    /** Plays the system: creates the service that the last start asked for. */
    private ConversationSyncService runStartedService() {
        Intent started = app.getNextStartedService();
        // startCommand(0, 1) delivers the popped intent as the only start, as the system would for
        // a first start.
        return Robolectric.buildService(ConversationSyncService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void statusReportsTheDevice() {
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With no service started, running is false; the other entries mirror the shadowed power
        // and notification settings.
        assertEquals(Map.of("available", true, "running", false, "batteryUnrestricted", true,
                "notificationsEnabled", false), call("status").value);
    }

    @Test
    public void startAnswersAfterTheWaitOrAtOnceWhenRunning() {
        DartSide first = call("start");
        // The first start has not answered yet: it waits for the service to come up and for the
        // main looper to advance.
        assertFalse(first.done);
        ConversationSyncService service = runStartedService();
        assertEquals(ConversationSyncService.NOTICE_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("conversation_sync_quiet", shadowOf(service).getLastForegroundNotification().getChannelId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(true, first.value);
        // Once the sync is running, a second start answers true at once.
        assertEquals(true, call("start").value);

        call("stop");
        controller.pause().stop().destroy();
        // After stop and the activity's destruction, start answers false.
        assertEquals(false, call("start").value);
    }

    @Test
    public void startedWhileDisabledTheServiceStops() {
        // setUp left syncEnabled false, so this start takes the early stop path in onStartCommand.
        ConversationSyncService service = Robolectric.buildService(ConversationSyncService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ConversationSyncService.isSyncRunning());
    }

    @Test
    public void stopAndQuietHeartbeatStopTheSync() {
        call("start");
        runStartedService();
        // A heartbeat from the Dart side reports whether the sync is running.
        assertEquals(true, call("heartbeat").value);
        call("stop");
        assertFalse(ConversationSyncService.syncEnabled);
        assertFalse(ConversationSyncService.isSyncRunning());
        assertEquals(ConversationSyncService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

        call("start");
        runStartedService();
        assertEquals(true, call("heartbeat").value);
        // Idling exactly the quiet period after the last heartbeat lets its timeout fire, which
        // turns the sync off and stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConversationSyncService.QUIET_PERIOD_MS));
        assertFalse(ConversationSyncService.syncEnabled);
        assertFalse(ConversationSyncService.isSyncRunning());
        assertEquals(ConversationSyncService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void turnFinishedPostsAndClearFinishedRemovesOnlyThose() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        manager.notify("other", 7, new Notification.Builder(activity, "phone_updates").build());
        // Without an id nothing is posted, so only the unrelated notice stays.
        call("turnFinished");
        assertEquals(1, manager.getActiveNotifications().length);
        call("turnFinished", "id", "a", "title", "Plan ready");
        call("turnFinished", "id", "b", "title", " ");
        assertEquals(3, manager.getActiveNotifications().length);
        // Finished notices use the tag turn_finished and the id's hashCode as their notification
        // id.
        assertEquals("Plan ready", shadowOf(manager).getNotification("turn_finished", "a".hashCode())
                .extras.getString(Notification.EXTRA_TITLE));
        // A blank title is replaced by a default title.
        assertEquals("Fernlight", shadowOf(manager).getNotification("turn_finished", "b".hashCode())
                .extras.getString(Notification.EXTRA_TITLE));
        // clearFinished removes by tag, so the notice tagged other survives.
        call("clearFinished");
        StatusBarNotification[] left = manager.getActiveNotifications();
        assertEquals(1, left.length);
        assertEquals("other", left[0].getTag());
    }

    @Test
    public void powerSaveAnswersTheDeviceMode() {
        shadowOf(activity.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        // The reply is the device's current power save mode.
        assertEquals(true, call("powerSave").value);
    }

    @Test
    public void settingsOpenTheirScreensOnlyWhileVisible() {
        call("notificationSettings");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        call("batterySettings");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().stop().destroy();
        // Once the activity is gone, both settings calls answer with the error not_visible rather
        // than opening a screen.
        assertEquals("not_visible", call("notificationSettings").error);
        assertEquals("not_visible", call("batterySettings").error);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method the handler does not know is answered as not implemented.
        assertTrue(call("vibrate").notImplemented);
    }
}
