/*
 * Runnable whose taskId selects one startup step. Task 0 switches conversation sync off and stops
 * its service. Task 1 hands the app's locale choice to the platform once. Tasks 2, 3 and 4 form a
 * chain for writing the profile: task 2 posts task 3 on the main looper after a short random
 * delay, task 3 runs task 4 on a new background thread, and task 4 writes the profile.
 */
package app.update;

import ai.komorebi.komorebi_phone.ConversationSyncService;

import android.content.ComponentName;
import android.app.LocaleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;

import androidx.core.os.BuildCompat;
import androidx.core.os.LocaleListCompat;
import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import appcompat.AppCompatDelegate;
import appcompat.AppCompatDelegateImpl;
import appcompat.AppLocalesStorageHelper;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StartupTask implements Runnable {
    /**
     * Selects the branch in run: 0 to 3 have their own cases, and every other value, 4 included,
     * goes to the profile write.
     */
    public final int taskId;
    public final Context context;

    public StartupTask(Context context, int taskId) {
        this.taskId = taskId;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0 -> {
                // Both static sync markers are cleared before the stop request is sent.
                ConversationSyncService.syncEnabled = false;
                ConversationSyncService.setSyncRunning(false);
                Context context = this.context;
                context.stopService(new Intent(context, ConversationSyncService.class));
            }
            case 1 -> {
                // Below API 33 this block is skipped and only the checked flag at the end is set.
                if (Build.VERSION.SDK_INT >= 33) {
                    Context context2 = this.context;
                    ComponentName componentName = new ComponentName(context2, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // Once the holder component is enabled this block is skipped, so the locale
                    // hand-off runs at most once per install.
                    if (context2.getPackageManager().getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        LocaleListCompat value;
                        if (BuildCompat.isAtLeastT()) {
                            Iterator<WeakReference<AppCompatDelegate>> delegates = AppCompatDelegate.activityDelegates.iterator();
                            Object systemService = null;
                            // The first live delegate with a base context decides the locales
                            while (true) {
                                if (!delegates.hasNext()) break;
                                AppCompatDelegate delegate = delegates.next().get();
                                if (delegate != null) {
                                    Context baseContext2 = ((AppCompatDelegateImpl) delegate).context;
                                    if (baseContext2 != null) {
                                        systemService = baseContext2.getSystemService("locale");
                                        break;
                                    }
                                }
                            }
                            // With no live delegate, or no locale service, the list is empty,
                            // which leads to restoring the stored locales below.
                            value = systemService != null
                                    ? LocaleListCompat.wrap(((LocaleManager) systemService).getApplicationLocales())
                                    : LocaleListCompat.getEmptyLocaleList();
                        } else {
                            value = AppCompatDelegate.requestedAppLocales;
                            if (value == null) {
                                value = LocaleListCompat.getEmptyLocaleList();
                            }
                        }
                        // Stored locales are applied only when the platform reports none, so a
                        // choice the platform already holds is kept; the stored string is parsed
                        // as language tags.
                        if (value.isEmpty()) {
                            String storedLocales = AppLocalesStorageHelper.readLocales(context2);
                            Object systemService2 = context2.getSystemService("locale");
                            if (systemService2 != null) {
                                ((LocaleManager) systemService2).setApplicationLocales(LocaleList.forLanguageTags(storedLocales));
                            }
                        }
                        context2.getPackageManager().setComponentEnabledSetting(componentName,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
                // Set on every run of this case, including below API 33 and when the component was
                // already enabled.
                AppCompatDelegate.frameworkSyncChecked = true;
            }
            case 2 -> {
                Handler handler;
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 28) {
                    handler = Handler.createAsync(Looper.getMainLooper());
                } else {
                    Looper mainLooper = Looper.getMainLooper();
                    handler = new Handler(mainLooper);
                }
                Random random = new Random();
                // Math.max(1000, 1) is 1000, so nextInt gives 0 to 999 and the delay lies between
                // 5000 and 5999 ms.
                handler.postDelayed(new StartupTask(context, 3), random.nextInt(Math.max(1000, 1)) + 5000);
            }
            // With zero core threads and a zero keep-alive, the one worker thread ends once task 4
            // finishes, and the write stays off the main thread.
            case 3 -> new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue()).execute(new StartupTask(context, 4));
            default -> {
                ProfileInstaller.writeProfile(this.context);
            }
        }
    }

    // Entry used by the profile installer: schedules the delayed profile write
    public StartupTask(ProfileInstallerInitializer initializer, Context context) {
        // Fixed at 2, so running this instance starts the delayed chain; the initializer argument
        // is not stored.
        this.taskId = 2;
        this.context = context;
    }
}
