// Stand-in for androidx.core's BuildCompat (shrunk name): isAtLeastT.
package d0;

import android.os.Build;

public final class a_2 {
    public static boolean a() {
        return Build.VERSION.SDK_INT >= 33;
    }
}
