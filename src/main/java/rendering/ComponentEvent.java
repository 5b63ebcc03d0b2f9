/*
 * Carries the RenderHost an event came from, so handlers can reach its layout state.
 */
package rendering;

/** An event from a component, with the host it came from. */
public final class ComponentEvent {
    public final RenderHost host;

    public ComponentEvent(RenderHost host) {
        this.host = host;
    }
}
