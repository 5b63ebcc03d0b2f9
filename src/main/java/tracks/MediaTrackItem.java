package tracks;

/** One item of a player's queue. */
public final class MediaTrackItem {
}
