/*
 * Follows a player's queue and state. resolve maps the player's index to an item, using firstItem
 * when the index is past the end, and update stores the latest player state.
 */
package mediastate;

import collections.ListUtils;

import media.MediaSourceSlot;
import media.RendererContext;

import tracks.MediaTrackItem;

/** Tracks a player's queue: its first, selected and resolved items and the player's state. */
public final class MediaPlayerState {
    public ListUtils queue;
    public MediaTrackItem firstItem;
    public MediaTrackItem selectedItem;
    public MediaTrackItem resolvedItem;
    public final MediaSourceSlot slot = new MediaSourceSlot();
    public int playerState;

    /**
     * Records the player's position in the slot and returns the queue item there, or the first
     * item when the player is past the queue.
     */
    public static MediaTrackItem resolve(RendererContext player, ListUtils queue, MediaTrackItem firstItem, MediaSourceSlot slot) {
        // With a queue of 3, index 1 gives queue.get(1) and index 3 gives firstItem; the slot
        // keeps 3 either way.
        slot.index = player.currentIndex();
        return slot.index < queue.size() ? queue.get(slot.index) : firstItem;
    }

    public void update(int playerState) {
        this.playerState = playerState;
    }
}
