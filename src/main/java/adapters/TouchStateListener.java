/*
 * Callbacks for a row being picked up for drag or swipe and then released.
 */
package adapters;

import androidx.recyclerview.widget.RecyclerView;

public interface TouchStateListener {
    void onItemSelected(RecyclerView.ViewHolder holder);
    void onItemClear(RecyclerView.ViewHolder holder);
}
