/*
 * A plain View subclass that adds only a constructor taking a context.
 */
package views;

import android.content.Context;
import android.view.View;

/**
 * A view that the autofill framework is told to consider.
 */
public class AutofillTargetView extends View {
    public AutofillTargetView(Context context) {
        super(context);
    }
}
