// Stand-in for AppCompat's AppCompatDelegateImpl (internal, shrunk name): a delegate and its
// base context.
package k;

import android.content.Context;

public class a0_2 extends p_2 {
    public Context r;
}
