package logger;

import android.util.Log;

import logging.LogTags;

/**
 * One shared logger for the network and analytics helpers; every level goes to the app's log tag.
 */
public class AppLogger {
    private static final AppLogger INSTANCE = new AppLogger(LogTags.TAG);

    private final String tag;

    public AppLogger(String tag) {
        this.tag = tag;
    }

    public static AppLogger getInstance() {
        return INSTANCE;
    }

    public static AppLogger getLogger() {
        return INSTANCE;
    }

    public void i(String text) {
        Log.i(tag, text);
    }

    public void debug(String text) {
        Log.d(tag, text);
    }

    public void verbose(String text) {
        Log.v(tag, text);
    }

    public void warn(String text) {
        Log.w(tag, text);
    }
}
