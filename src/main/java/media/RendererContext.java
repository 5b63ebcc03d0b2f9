package media;

/** The player as the queue tracker sees it. */
public interface RendererContext {
    /** The position in the queue that the player is at. */
    int currentIndex();
}
