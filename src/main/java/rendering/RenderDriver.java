/*
 * A View whose registry's store holds the children it draws; dirty starts false.
 */
package rendering;

import android.content.Context;
import android.view.View;

/** The view that draws the stored children; dirty once a child has been stored. */
public final class RenderDriver extends View {
    public final RenderRegistry registry = new RenderRegistry();
    public boolean dirty;

    public RenderDriver(Context context) {
        super(context);
    }
}
