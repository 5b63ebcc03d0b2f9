// Stand-in for androidx.core's LocaleListPlatformWrapper (shrunk name): holds a platform
// LocaleList.
package d0;

import android.os.LocaleList;

public final class f_2 {
    public final LocaleList a;

    public f_2(LocaleList a) {
        this.a = a;
    }
}
