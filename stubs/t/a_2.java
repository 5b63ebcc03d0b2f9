// Stand-in for androidx.collection's ArraySet iterator (shrunk name).
package t;

import java.util.Iterator;

public final class a_2 {
    private final Iterator<?> it;

    public a_2(f_2 set) {
        it = set.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public Object next() {
        return it.next();
    }
}
