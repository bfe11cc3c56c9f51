package app.sessionconfig;

import android.content.Context;
import android.os.Bundle;

/**
 * Reads session settings from the application's manifest meta-data. Each getter returns null when
 * its key is absent, so callers can tell "not set" apart from a value.
 */
public final class ManifestSessionConfig implements SessionConfigSource {
    private final Bundle metaData;

    @Override
    public Boolean isSessionEnabled() {
        if (metaData.containsKey("firebase_sessions_enabled")) {
            return Boolean.valueOf(metaData.getBoolean("firebase_sessions_enabled"));
        }
        return null;
    }

    @Override
    public Double getSamplingRate() {
        if (metaData.containsKey("firebase_sessions_sampling_rate")) {
            return Double.valueOf(metaData.getDouble("firebase_sessions_sampling_rate"));
        }
        return null;
    }

    @Override
    public Object updateConfigs(u7.d_2 continuation) {
        return SessionConfigSource.DefaultImpls.updateConfigs(this, continuation);
    }

    @Override
    public l8.a_2 getRestartTimeout() {
        // The restart timeout is stored as a whole number of seconds.
        if (metaData.containsKey("firebase_sessions_sessions_restart_timeout")) {
            return l8.a_2.g(l8.c_2.o(metaData.getInt("firebase_sessions_sessions_restart_timeout"), l8.d_2.SECONDS));
        }
        return null;
    }


    public ManifestSessionConfig(Context context) {
        try {
            // 128 is PackageManager.GET_META_DATA; without that flag metaData is not filled in.
            // Bundle.EMPTY stands in for a missing bundle so the getters never see null.
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
            if (bundle == null) {
                bundle = Bundle.EMPTY;
            }
            metaData = bundle;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // passes the checked lookup exception on without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
