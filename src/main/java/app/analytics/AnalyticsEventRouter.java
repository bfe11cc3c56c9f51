/*
 * Receives connector messages, takes the event name and its nested "params" bundle, and passes
 * each event to one of two receivers based on the nested bundle's "_o" value. Events whose "_o" is
 * "clx" go to the receiver set by setCrashlyticsListener, the rest to the default one; a receiver
 * that is not set yet drops the event.
 */
package app.analytics;

import android.os.Bundle;

import connector.AnalyticsConnector;

import events.EventReceiver;

import java.util.Locale;

import logger.AppLogger;

class AnalyticsEventRouter implements AnalyticsConnector.Listener {
    private EventReceiver crashlyticsListener;
    private EventReceiver defaultListener;

    private static void dispatchEvent(
            EventReceiver handler, String name, Bundle params) {
        if (handler == null) {
            return;
        }
        handler.onEvent(name, params);
    }

    private void routeEvent(String name, Bundle params) {
        dispatchEvent(
                "clx".equals(params.getString("_o"))
                        ? crashlyticsListener
                        : defaultListener,
                name,
                params);
    }

    @Override
    public void onMessage(int numberOfEvents, Bundle params) {
        AppLogger.getLogger()
                .verbose(
                        String.format(
                                Locale.US,
                                "Analytics listener received message. ID: %d, Extras: %s",
                                numberOfEvents,
                                params));
        // Null messages are logged above and then ignored.
        if (params == null) {
            return;
        }
        String name = params.getString("name");
        // Messages without a "name" entry are dropped.
        if (name != null) {
            params = params.getBundle("params");
            // A missing nested bundle is replaced with an empty one, so routeEvent can read it
            // safely and the event goes to the default receiver.
            if (params == null) {
                params = new Bundle();
            }
            routeEvent(name, params);
        }
    }

    public void setDefaultListener(EventReceiver handler) {
        this.defaultListener = handler;
    }

    public void setCrashlyticsListener(EventReceiver handler) {
        this.crashlyticsListener = handler;
    }
}
