/*
 * Keeps its items in the array it was given and copies them into a new MediaItemList on every
 * build, so built lists can be changed independently.
 */
package collections;

import java.util.Collections;

import tracks.MediaTrackItem;

/** Builds a fresh queue of its items. */
public final class MediaItemSource {
    private final MediaTrackItem[] items;

    public MediaItemSource(MediaTrackItem... items) {
        this.items = items;
    }

    public MediaItemList build() {
        MediaItemList list = new MediaItemList();
        Collections.addAll(list, items);
        return list;
    }
}
