/*
 * Pairs a player with the MediaPlayerState tracking its queue, so MediaPlayerState.resolve can be
 * given the player as its RendererContext.
 */
package sources;

import media.RendererContext;

import mediastate.MediaPlayerState;

/** The player and the tracker that follows its queue. */
public final class DataSourceState {
    public final MediaPlayerState tracker;
    public final RendererContext player;

    public DataSourceState(MediaPlayerState tracker, RendererContext player) {
        this.tracker = tracker;
        this.player = player;
    }
}
