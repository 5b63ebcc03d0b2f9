/*
 * Fixed at construction: an index and a child, which is null when the frame has none.
 */
package rendering;

/** A frame's child, if any, and the index it goes to. */
public final class FrameHolder {
    private final int index;
    private final ChildRenderable child;

    public FrameHolder(int index, ChildRenderable child) {
        this.index = index;
        this.child = child;
    }

    public ChildRenderable getChild() {
        return child;
    }

    public int getIndex() {
        return index;
    }
}
