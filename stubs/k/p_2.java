// Stand-in for AppCompat's AppCompatDelegate (internal, shrunk name): the weak set of live
// delegates, the locales requested before API 33, and whether the framework sync was checked.
package k;

public abstract class p_2 {
    public static final t.f_2 n = new t.f_2();
    public static d0.e_2 j_3;
    public static boolean m;
}
