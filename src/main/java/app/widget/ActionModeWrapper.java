/*
 * Adapts a framework ActionMode to ResultCallback, so finish() ends the wrapped action mode.
 */
package app.widget;

import android.view.ActionMode;

public class ActionModeWrapper implements ResultCallback {

    private ActionMode actionMode;


    public ActionModeWrapper (ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    @Override
    public void finish() {
        actionMode.finish();
    }
}
