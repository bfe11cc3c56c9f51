/*
 * Callback pair: receive an updated list with an extra object, or reset.
 */
package app.swipe;

import java.util.List;

public interface AppPickerListener {

    void onItemsUpdated(List items, Object o);

    void onReset();
}
