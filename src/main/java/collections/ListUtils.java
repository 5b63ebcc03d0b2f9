/*
 * Snapshots a list of queue items into a fixed array. copyOf makes a new array of exactly the
 * list's size, so later changes to the list do not show, though the items themselves are shared.
 * get outside 0 to size minus one throws.
 */
package collections;

import java.util.AbstractList;
import java.util.List;

import tracks.MediaTrackItem;

/** An unchangeable list of items (AbstractList refuses add, set and remove). */
public final class ListUtils extends AbstractList<MediaTrackItem> {
    private final MediaTrackItem[] items;

    private ListUtils(MediaTrackItem[] items) {
        this.items = items;
    }

    /** A copy that later changes to the list do not reach. */
    public static ListUtils copyOf(List<MediaTrackItem> list) {
        return new ListUtils(list.toArray(new MediaTrackItem[0]));
    }

    @Override
    public MediaTrackItem get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
