package app.update;

import ai.komorebi.komorebi_phone.ConversationSyncService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StartupTask implements Runnable {
    public final int taskId;
    public final Context context;

    public StartupTask(Context context, int taskId) {
        this.taskId = taskId;
        this.context = context;
    }

    @Override
    public final void run() {
        // Task ids: 0 stops the sync service, 1 handles app locales, 2 schedules task 3, and 3
        // runs task 4 off the main thread. 4 and any other id fall to default.
        switch (taskId) {
            case 0 -> {
                ConversationSyncService.syncEnabled = false;
                ConversationSyncService.setSyncRunning(false);
                Context context = this.context;
                context.stopService(new Intent(context, ConversationSyncService.class));
            }
            case 1 -> {
                if (Build.VERSION.SDK_INT >= 33) {
                    Context context2 = this.context;
                    ComponentName componentName = new ComponentName(context2, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // This runs only until the holder component is enabled. Enabling it at the
                    // end, with DONT_KILL_APP, turns later runs into no-ops.
                    if (context2.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        d0.e_2 value;
                        if (d0.a_2.a()) {
                            t.f_2 weakCache = k.p_2.n;
                            t.a_2 delegates = new t.a_2(weakCache);
                            Object systemService = null;
                            // The first live delegate with a base context decides the locales
                            while (true) {
                                if (!delegates.hasNext()) break;
                                k.p_2 delegate = (k.p_2) ((WeakReference) delegates.next()).get();
                                if (delegate != null) {
                                    Context baseContext2 = ((k.a0_2) delegate).r;
                                    if (baseContext2 != null) {
                                        systemService = baseContext2.getSystemService("locale");
                                        break;
                                    }
                                }
                            }
                            value = systemService != null
                                    ? new d0.e_2(new d0.f_2(k.o_2.a(systemService)))
                                    : d0.e_2.b;
                        } else {
                            value = k.p_2.j_3;
                            if (value == null) {
                                value = d0.e_2.b;
                            }
                        }
                        // Only when no application locales are found is the value read from the
                        // context applied.
                        if (value.a.a.isEmpty()) {
                            String string = x0.f_2.A(context2);
                            Object systemService2 = context2.getSystemService("locale");
                            if (systemService2 != null) {
                                k.o_2.b(systemService2, k.n_2.a(string));
                            }
                        }
                        context2.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                // This is set on every API level, even when the block above is skipped.
                k.p_2.m = true;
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
                // Math.max(1000, 1) is 1000, so the delay falls between 5000 and 5999 ms.
                handler.postDelayed(new StartupTask(context, 3), random.nextInt(Math.max(1000, 1)) + 5000);
            }
            // Zero core threads and a zero keep-alive let the single thread end once task 4
            // finishes.
            case 3 -> new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue()).execute(new StartupTask(context, 4));
            default -> {
                ProfileInstaller.writeProfile(this.context);
            }
        }
    }

    // Entry used by the profile installer: schedules the delayed profile write
    public StartupTask(ProfileInstallerInitializer initializer, Context context) {
        // The initializer argument is not used; this entry always starts at task 2.
        this.taskId = 2;
        this.context = context;
    }
}
