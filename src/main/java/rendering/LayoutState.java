/*
 * The driver is fixed at construction; currentName starts null and may change.
 */
package rendering;

/** The driver of a layout and the name it is currently at. */
public final class LayoutState {
    public final RenderDriver driver;
    public String currentName;

    public LayoutState(RenderDriver driver) {
        this.driver = driver;
    }
}
