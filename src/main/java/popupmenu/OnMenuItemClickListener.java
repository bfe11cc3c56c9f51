package popupmenu;

import android.view.View;

/**
 * Click on an entry of a PowerMenu: the row view and the id of the menu item it shows.
 */
public interface OnMenuItemClickListener {
    void onItemClick(View itemView, int itemId);
}
