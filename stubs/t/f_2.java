// Stand-in for androidx.collection's ArraySet (shrunk name), as AppCompat uses it: a set of weak
// references to delegates.
package t;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public final class f_2 extends HashSet<WeakReference<k.p_2>> {
}
