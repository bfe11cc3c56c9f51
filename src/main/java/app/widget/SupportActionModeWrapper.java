/*
 * AppCompat counterpart of ActionModeWrapper: finish() from ResultCallback ends the wrapped
 * support action mode.
 */
package app.widget;

public class SupportActionModeWrapper implements ResultCallback {

    private androidx.appcompat.view.ActionMode supportActionMode;

    public SupportActionModeWrapper (androidx.appcompat.view.ActionMode supportActionMode) {
        this.supportActionMode = supportActionMode;
    }

    @Override
    public void finish() {
        supportActionMode.finish();
    }
}
