// Stand-in for AppCompat's AppCompatDelegateImpl: a delegate and its base context.
package appcompat;

import android.content.Context;

public class AppCompatDelegateImpl extends AppCompatDelegate {
    /**
     * Public and never set here, unlike AppCompat's final context.
     */
    public Context context;
}
