/*
 * Each registry owns one RenderStore, created with it and never replaced.
 */
package rendering;

/** Keeps a driver's store of rendered children. */
public final class RenderRegistry {
    public final RenderStore store = new RenderStore();
}
