package merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list adapter made of pieces shown one after the other: single views (labels, dividers,
 * rows with their own click handling) and whole adapters. A view piece is one row that is not
 * enabled, so the list's item click only fires for rows of the adapters; getItem returns the
 * view itself for a view piece.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<Object> pieces = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addView(View view) {
        pieces.add(view);
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    private static int sizeOf(Object piece) {
        return piece instanceof ListAdapter ? ((ListAdapter) piece).getCount() : 1;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Object piece : pieces) count += sizeOf(piece);
        return count;
    }

    /**
     * The piece holding the row at position, and the row's position inside that piece.
     */
    private Object pieceAt(int position, int[] localPosition) {
        for (Object piece : pieces) {
            int size = sizeOf(piece);
            if (position < size) {
                localPosition[0] = position;
                return piece;
            }
            position -= size;
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        int[] local = new int[1];
        Object piece = pieceAt(position, local);
        return piece instanceof ListAdapter ? ((ListAdapter) piece).getItem(local[0]) : piece;
    }

    @Override
    public long getItemId(int position) {
        int[] local = new int[1];
        Object piece = pieceAt(position, local);
        return piece instanceof ListAdapter ? ((ListAdapter) piece).getItemId(local[0]) : -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] local = new int[1];
        Object piece = pieceAt(position, local);
        return piece instanceof ListAdapter && ((ListAdapter) piece).isEnabled(local[0]);
    }

    /**
     * Each adapter keeps its own range of view types; all view pieces share one type that is
     * never recycled.
     */
    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (Object piece : pieces) {
            if (piece instanceof ListAdapter) count += ((ListAdapter) piece).getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 1;
        for (Object piece : pieces) {
            int size = sizeOf(piece);
            if (position < size) {
                if (!(piece instanceof ListAdapter)) return IGNORE_ITEM_VIEW_TYPE;
                int type = ((ListAdapter) piece).getItemViewType(position);
                return type < 0 ? type : offset + type;
            }
            position -= size;
            if (piece instanceof ListAdapter) offset += ((ListAdapter) piece).getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = new int[1];
        Object piece = pieceAt(position, local);
        if (piece instanceof ListAdapter) {
            return ((ListAdapter) piece).getView(local[0], convertView, parent);
        }
        return (View) piece;
    }
}
