/*
 * A plain, mutable RendererContext: currentIndex reports the index field that
 * MediaPlayerState.resolve reads, and currentState reports the state field.
 */
package player;

import media.RendererContext;

/** A player's plan: the queue position it is at and the state it is in. */
public class PlayerPlan implements RendererContext {
    public int index;
    public int state;

    @Override
    public int currentIndex() {
        return index;
    }

    public int currentState() {
        return state;
    }
}
