package rendering;

/** A child that a render driver draws. */
public class ChildRenderable {
}
