/*
 * Written by MediaPlayerState.resolve with the player's index, even when that index is past the
 * queue's end.
 */
package media;

/** The queue position that the player was found at. */
public final class MediaSourceSlot {
    public int index;
}
