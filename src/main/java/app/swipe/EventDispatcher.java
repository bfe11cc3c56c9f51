package app.swipe;

import app.sidebar.prefs.AppEvent2;

/**
 * Notified with the chosen AppEvent2 when a selection is made.
 */
public interface EventDispatcher {

    void onSelected(AppEvent2 appEvent);

}
