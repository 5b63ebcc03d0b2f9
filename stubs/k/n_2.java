// Stand-in for AppCompat's AppCompatDelegate.Api24Impl (internal, shrunk name): language tags
// to a platform LocaleList.
package k;

import android.os.LocaleList;

public final class n_2 {
    public static LocaleList a(String tags) {
        return LocaleList.forLanguageTags(tags);
    }
}
