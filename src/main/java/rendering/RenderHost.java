/*
 * Holds one LayoutState, reached from a ComponentEvent through its host.
 */
package rendering;

/** Hosts a layout. */
public final class RenderHost {
    public final LayoutState layoutState;

    public RenderHost(LayoutState layoutState) {
        this.layoutState = layoutState;
    }
}
