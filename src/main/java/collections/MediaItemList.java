package collections;

import java.util.ArrayList;

import tracks.MediaTrackItem;

/** A queue of items as a source builds it. */
public final class MediaItemList extends ArrayList<MediaTrackItem> {
}
