// Stand-in for AppCompat's AppLocalesStorageHelper.readLocales (shrunk name): the app's stored
// locale tags, kept here as plain text in SharedPreferences "app_locales" under "tags".
package x0;

import android.content.Context;

public final class f_2 {
    public static String A(Context context) {
        return context.getSharedPreferences("app_locales", Context.MODE_PRIVATE).getString("tags", "");
    }
}
