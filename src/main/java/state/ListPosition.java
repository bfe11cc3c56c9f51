package state;

import java.io.Serializable;

/**
 * Where a list was left: the adapter index of the first visible row, that row's top in pixels and,
 * for grids, the offset from half the row spacing. saved tells whether the position was taken from
 * the list, so a restore may put the list back there.
 */
public class ListPosition implements Serializable {

    public int index;
    public int top;
    public int offset;
    public boolean saved;

    public ListPosition(int index, int top, int offset) {
        this.index = index;
        this.top = top;
        this.offset = offset;
        this.saved = false;
    }

    /**
     * Back to the first row, with no saved position.
     */
    public void reset() {
        this.index = 0;
        this.top = 0;
        this.offset = 0;
        this.saved = false;
    }

    /**
     * The list content was read again: a position saved before no longer applies, while the
     * index and top stay as the starting point.
     */
    public void refresh() {
        this.saved = false;
    }
}
