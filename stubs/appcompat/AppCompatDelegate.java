// Stand-in for AppCompat's AppCompatDelegate state that StartupTask task 1 reads (private in the
// library): the weak set of live delegates, the locales requested before API 33, and whether the
// framework sync was checked.
package appcompat;

import androidx.collection.ArraySet;
import androidx.core.os.LocaleListCompat;

import java.lang.ref.WeakReference;

public abstract class AppCompatDelegate {
    /**
     * Public and unguarded here, whereas AppCompat guards its delegate set with a lock.
     */
    public static final ArraySet<WeakReference<AppCompatDelegate>> activityDelegates = new ArraySet<>();
    public static LocaleListCompat requestedAppLocales;
    public static boolean frameworkSyncChecked;
}
