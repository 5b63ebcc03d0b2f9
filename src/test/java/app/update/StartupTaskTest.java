/*
 * Runs StartupTask in two forms against the Robolectric application. The numbered task 1 applies
 * locale tags stored in preferences, but only until it has enabled the locales metadata holder
 * service. The ProfileInstallerInitializer form posts work to the main looper about five seconds
 * ahead; that work then continues on a separate thread, which logs and writes a record file, so
 * the test advances the looper clock and then polls the disk.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocaleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void task1AppliesStoredLocalesOnceAndEnablesHolder() {
        context.getSharedPreferences("app_locales", Context.MODE_PRIVATE).edit()
                .putString("tags", "fr-FR,de").commit();
        LocaleManager localeManager = context.getSystemService(LocaleManager.class);
        PackageManager pm = context.getPackageManager();
        ComponentName holder = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
        // The holder starts in its default state, and no app locales are set.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(holder));
        assertTrue(localeManager.getApplicationLocales().isEmpty());

        new StartupTask(context, 1).run();

        // The comma-separated tags are applied as one LocaleList in their stored order.
        assertEquals(LocaleList.forLanguageTags("fr-FR,de"), localeManager.getApplicationLocales());
        // Enabling the holder is the marker that makes later runs skip applying the stored tags.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(holder));

        // Once enabled, later runs leave the locales alone.
        localeManager.setApplicationLocales(LocaleList.forLanguageTags("ja"));
        new StartupTask(context, 1).run();
        assertEquals(LocaleList.forLanguageTags("ja"), localeManager.getApplicationLocales());
    }

    @Test
    public void initializerEntryWritesProfileOffTheMainThreadAfterDelay() throws Exception {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long now = SystemClock.uptimeMillis();
        new StartupTask(new ProfileInstallerInitializer(), context).run();

        // Measured from just before run(), so the 5000 to 6000 ms window allows for the time the
        // call itself takes.
        long delay = mainLooper.getNextScheduledTaskTime().toMillis() - now;
        assertTrue("delay " + delay, delay >= 5000 && delay < 6000);

        File record = new File(context.getFilesDir(), "profileInstalled");
        // Nothing is written until the delayed task has run.
        assertFalse(record.exists());

        // Advancing the looper clock by 6000 ms runs the delayed post, which then hands off to
        // another thread.
        mainLooper.idleFor(Duration.ofMillis(6000));
        // Task 4's thread logs the install and records the verification in the files dir.
        for (int i = 0; i < 100 && !record.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(record.exists());
        // The first log under the ProfileInstaller tag names this package.
        assertEquals("Installing profile for ai.komorebi.komorebi_phone",
                ShadowLog.getLogsForTag("ProfileInstaller").get(0).msg);
    }
}
