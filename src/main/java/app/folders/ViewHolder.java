/*
 * Wraps one View, which is given at construction and kept in a final field.
 */
package app.folders;

import android.view.View;

public class ViewHolder {
    private final View view;

    public ViewHolder(View view) {
        this.view = view;
    }
}
