// Stand-in for AppCompat's AppCompatDelegate.Api33Impl (internal, shrunk name): the platform
// LocaleManager reads and sets the application locales.
package k;

import android.app.LocaleManager;
import android.os.LocaleList;

public final class o_2 {
    public static LocaleList a(Object localeManager) {
        return ((LocaleManager) localeManager).getApplicationLocales();
    }

    public static void b(Object localeManager, LocaleList locales) {
        ((LocaleManager) localeManager).setApplicationLocales(locales);
    }
}
