package adapters;

/**
 * A view holder that shows when ItemTouchCallback picks it up for a drag and when it lets go.
 */
public interface ItemTouchHolder {

    void onItemSelected();

    void onItemClear();
}
