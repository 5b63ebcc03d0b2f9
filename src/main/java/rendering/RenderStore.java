/*
 * Keyed by index, so storing a second child at an index replaces the first.
 */
package rendering;

import java.util.HashMap;
import java.util.Map;

/** The rendered children by index. */
public final class RenderStore {
    public final Map<Integer, ChildRenderable> entries = new HashMap<>();
}
