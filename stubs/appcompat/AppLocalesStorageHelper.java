// Stand-in for AppCompat's AppLocalesStorageHelper (package-private in the library): the app's
// stored locale tags, kept here as plain text in SharedPreferences "app_locales" under "tags".
package appcompat;

import android.content.Context;

public final class AppLocalesStorageHelper {
    public static String readLocales(Context context) {
        // AppCompat reads these tags from its own XML file instead.
        return context.getSharedPreferences("app_locales", Context.MODE_PRIVATE).getString("tags", "");
    }
}
