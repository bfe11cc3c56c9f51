/*
 * Holds breadcrumb handler registrations and event logging until a deferred analytics connector
 * arrives, then swaps in live implementations. The constructor installs placeholder objects and
 * asks the Deferred to call onAnalyticsAvailable once a provider exists. While the breadcrumb
 * source is still the disabled placeholder, handlers are also queued in pendingListeners and
 * replayed onto the live receiver under the same lock that guards the swap. The lambdas from
 * createEventLogger and createListenerRegistrar read the current fields on every call, so ones
 * handed out early keep working after the switch.
 */
package app.analytics;

import android.os.Bundle;

import breadcrumbs.BreadcrumbHandler;
import breadcrumbs.BreadcrumbSource;
import breadcrumbs.DisabledBreadcrumbSource;

import connector.AnalyticsConnector;

import events.BlockingEventLogger;
import events.BreadcrumbEventReceiver;
import events.EventLogger;
import events.OriginEventLogger;
import events.UnavailableEventLogger;

import inject.Deferred;
import inject.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logger.AppLogger;

public class AnalyticsBridge {
    private final Deferred deferredAnalytics;

    /**
     * Volatile because onAnalyticsAvailable replaces it, and callers may run on other threads.
     */
    private volatile BreadcrumbSource analyticsListener;

    /**
     * Handlers registered before the connector arrived; guarded by this object's monitor.
     */
    private final List pendingListeners;

    private volatile EventLogger eventLogger;

    public AnalyticsBridge(Deferred deferredAnalytics) {
        this(deferredAnalytics, new DisabledBreadcrumbSource(), new UnavailableEventLogger());
    }

    public AnalyticsBridge(Deferred deferredAnalytics, BreadcrumbSource analyticsDeferredProxy,
                    EventLogger origin) {
        this.deferredAnalytics = deferredAnalytics;
        this.analyticsListener = analyticsDeferredProxy;
        this.pendingListeners = new ArrayList();
        this.eventLogger = origin;
        subscribeWhenAvailable();
    }

    private void subscribeWhenAvailable() {
        deferredAnalytics.whenAvailable(provider -> onAnalyticsAvailable(provider));
    }

    private void logEvent(String name, Bundle params) {
        eventLogger.logEvent(name, params);
    }

    private void addListener(BreadcrumbHandler listener) {
        synchronized (this) {
            // A handler is queued only while the placeholder is installed, but it is always passed
            // to the current source as well; once the live receiver is set, handlers go straight
            // to it.
            if (analyticsListener instanceof DisabledBreadcrumbSource) {
                pendingListeners.add(listener);
            }
            analyticsListener.registerBreadcrumbHandler(listener);
        }
    }

    private void onAnalyticsAvailable(Provider analyticsProvider) {
        AppLogger.getLogger().debug("AnalyticsConnector now available.");
        AnalyticsConnector analyticsConnector = (AnalyticsConnector) analyticsProvider.get();
        OriginEventLogger analytics = new OriginEventLogger(analyticsConnector);

        AnalyticsEventRouter proxy = new AnalyticsEventRouter();
        // A null handle means the router could not be registered under either origin name.
        AnalyticsConnector.ListenerHandle handler = registerCrashlyticsListener(analyticsConnector, proxy);
        if (handler != null) {
            AppLogger.getLogger().debug("Registered Firebase Analytics listener.");
            BreadcrumbEventReceiver listener = new BreadcrumbEventReceiver();
            // Wraps the origin logger with a 500 millisecond limit.
            BlockingEventLogger breadcrumbSender = new BlockingEventLogger(analytics, 500, TimeUnit.MILLISECONDS);
            // Holding the lock that addListener also takes means no handler can be queued between
            // the replay and the swap and then be missed.
            synchronized (this) {
                for (BreadcrumbHandler pendingListener : (List<BreadcrumbHandler>) pendingListeners) {
                    listener.registerBreadcrumbHandler(pendingListener);
                }
                // The router sends events whose "_o" value is "clx" to breadcrumbSender and all
                // others to listener.
                proxy.setDefaultListener(listener);
                proxy.setCrashlyticsListener(breadcrumbSender);
                analyticsListener = listener;
                eventLogger = breadcrumbSender;
            }
        } else {
            // The bridge keeps its placeholder source and logger in this case.
            AppLogger.getLogger().warn(
                    "Could not register Firebase Analytics listener; a listener is already registered.");
        }
    }

    /**
     * Tries the "clx" origin first and falls back to "crash", logging a warning only when the
     * fallback is what succeeds.
     */
    private static AnalyticsConnector.ListenerHandle registerCrashlyticsListener(
            AnalyticsConnector analyticsConnector, AnalyticsEventRouter listener) {
        AnalyticsConnector.ListenerHandle handler =
                analyticsConnector.registerListener("clx", listener);
        if (handler == null) {
            AppLogger.getLogger().debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");
            handler =
                    analyticsConnector.registerListener("crash", listener);
            if (handler != null) {
                AppLogger.getLogger()
                        .warn(
                                "A new version of the Google Analytics for Firebase SDK is now available. For improved"
                                        + " performance and compatibility with Crashlytics, please update to the latest version.");
            }
        }
        return handler;
    }

    public EventLogger createEventLogger() {
        // Each call goes through logEvent, which reads eventLogger at that moment, so this logger
        // starts forwarding to the live one after the swap.
        return (name, params) -> logEvent(name, params);
    }

    public BreadcrumbSource createListenerRegistrar() {
        return listener -> addListener(listener);
    }
}
