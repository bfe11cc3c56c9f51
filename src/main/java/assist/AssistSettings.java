package assist;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import app.sidebar.prefs.AppEvent;
import logging.LogTags;

/**
 * Foreground app monitor. While running it polls the usage events on the given looper and reports
 * each change of the foreground package, the start of every app, and (when an event listener is
 * set) the time each app spent in the foreground once it leaves it. The last foreground package
 * stays readable after the monitor stops.
 */
public class AssistSettings {

    public interface PackageEventListener {
        void onPackageChanged(String packageName);

        void onEventCaptured(AppEvent event);
    }

    public interface ForegroundListener {
        /**
         * isNew is true the first time a package is seen since the monitor was created.
         */
        boolean onAppStarted(String packageName, boolean isNew);
    }

    private static final long POLL_INTERVAL_MS = 1000L;
    // How far back getForegroundPackage looks when nothing has been reported yet
    private static final long LOOKBACK_MS = 60 * 1000L;

    private static String lastPackage;
    private static boolean enabled = false;

    private final Handler handler;
    private Context context;
    private PackageEventListener packageListener;
    private PackageEventListener eventCaptureListener;
    private ForegroundListener appStartListener;
    private boolean running = false;
    private long lastQueryTime = 0L;
    private String foregroundPackage;
    private long foregroundSince = 0L;
    private final Set<String> seenPackages = new HashSet<>();

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            try {
                poll();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in AssistSettings.poll", e);
            }
            if (running) handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public AssistSettings(Context context, Looper looper) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.handler = new Handler(looper);
    }

    public static String getLastPackage() {
        return lastPackage;
    }

    /**
     * True while a monitor is running.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    public AssistSettings setPackageListener(PackageEventListener listener) {
        this.packageListener = listener;
        return this;
    }

    public AssistSettings setEventCaptureListener(PackageEventListener listener) {
        this.eventCaptureListener = listener;
        return this;
    }

    public AssistSettings setAppStartListener(ForegroundListener listener) {
        this.appStartListener = listener;
        return this;
    }

    public void start(Context ctx) {
        Log.d(LogTags.TAG, String.format("AssistSettings.start: "));
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
        running = true;
        enabled = true;
        // Only events after the start are reported; the current app comes from getForegroundPackage.
        lastQueryTime = System.currentTimeMillis();
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
    }

    public void stop() {
        Log.d(LogTags.TAG, String.format("AssistSettings.stop: "));
        running = false;
        enabled = false;
        handler.removeCallbacks(pollRunnable);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The package last seen in the foreground. Before any event has been reported, the usage
     * events of the last minute are read to find it; null when there are none or usage access is
     * missing.
     */
    public String getForegroundPackage(Context ctx) {
        if (foregroundPackage != null) return foregroundPackage;
        UsageStatsManager usm = getUsageStatsManager(ctx);
        if (usm == null) return null;
        long now = System.currentTimeMillis();
        String result = null;
        try {
            UsageEvents events = usm.queryEvents(now - LOOKBACK_MS, now);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    result = event.getPackageName();
                }
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in getForegroundPackage", e);
        }
        return result;
    }

    private UsageStatsManager getUsageStatsManager(Context ctx) {
        Context c = ctx != null ? ctx : context;
        if (c == null) return null;
        return (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    protected void poll() {
        UsageStatsManager usm = getUsageStatsManager(context);
        if (usm == null) return;
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(lastQueryTime, now);
        lastQueryTime = now;
        if (events == null) return;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            String packageName = event.getPackageName();
            if (packageName == null) continue;
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                onForeground(packageName, event.getTimeStamp());
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                // The time in the foreground is reported when the app leaves it
                if (eventCaptureListener != null && packageName.equals(foregroundPackage) && foregroundSince > 0) {
                    eventCaptureListener.onEventCaptured(new AppEvent(packageName, foregroundSince, event.getTimeStamp()));
                }
            }
        }
    }

    protected void onForeground(String packageName, long timestamp) {
        if (packageName.equals(foregroundPackage)) return;
        foregroundPackage = packageName;
        foregroundSince = timestamp;
        lastPackage = packageName;
        if (packageListener != null) {
            packageListener.onPackageChanged(packageName);
        }
        boolean isNew = seenPackages.add(packageName);
        if (appStartListener != null) {
            appStartListener.onAppStarted(packageName, isNew);
        }
    }
}
