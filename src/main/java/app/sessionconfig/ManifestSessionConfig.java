/*
 * Serves session settings from the application's manifest meta-data. The constructor loads the
 * meta-data bundle once, and each getter reads one key from it. A getter returns null when its key
 * is absent, so callers can tell an unset value from false or zero. updateConfigs adds nothing
 * beyond the interface default, because the bundle does not change after construction.
 */
package app.sessionconfig;

import android.content.Context;
import android.os.Bundle;

import kotlin.coroutines.Continuation;
import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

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
    public Object updateConfigs(Continuation continuation) {
        return SessionConfigSource.DefaultImpls.updateConfigs(this, continuation);
    }

    @Override
    public Duration getRestartTimeout() {
        // The restart timeout is stored as a whole number of seconds. Java can't name Duration's
        // boxing method, so it is looked up by its name.
        if (metaData.containsKey("firebase_sessions_sessions_restart_timeout")) {
            try {
                // A stored value of 1800 becomes a Duration of 1800 seconds, which is 30 minutes.
                // The value must be stored as an integer for getInt to read it. A reflection
                // failure is rethrown unchecked.
                return (Duration) Duration.class.getMethod("box-impl", long.class).invoke(null,
                        DurationKt.toDuration(metaData.getInt("firebase_sessions_sessions_restart_timeout"), DurationUnit.SECONDS));
            } catch (ReflectiveOperationException thrown) {
                throw sneakyThrow(thrown);
            }
        }
        return null;
    }


    public ManifestSessionConfig(Context context) {
        try {
            // Flag 128 is PackageManager.GET_META_DATA, without which metaData is not filled in. A
            // missing bundle becomes Bundle.EMPTY, so every getter can call containsKey without a
            // null check.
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
        // The cast to T is erased, so the original exception is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...) so the
        // compiler accepts the missing return.
        throw (T) thrown;
    }
}
