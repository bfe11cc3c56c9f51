/*
 * Subclass of ItemTouchHelper that passes the given Callback unchanged to its superclass.
 */
package adapters;

import androidx.recyclerview.widget.ItemTouchHelper;

public class TouchCallback extends ItemTouchHelper {

    public TouchCallback(ItemTouchHelper.Callback callback) {
        super(callback);
    }
}
