package app.widget;

/**
 * Called once an action started from an action mode is done.
 */
public interface ResultCallback {

    void finish();
}
