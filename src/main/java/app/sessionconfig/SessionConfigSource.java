/*
 * Contract for a source of session settings. Each getter returns null when its value is unset, and
 * updateConfigs, in Kotlin coroutine calling form, refreshes the values and defaults to a no-op
 * through DefaultImpls.
 */
package app.sessionconfig;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.time.Duration;

public interface SessionConfigSource {
    Duration getRestartTimeout();
    Boolean isSessionEnabled();
    Double getSamplingRate();

    Object updateConfigs(Continuation continuation);

    public  abstract class DefaultImpls {
        // by default there is nothing to update
        public static Object updateConfigs(SessionConfigSource sessionConfigSource, Continuation continuation) {
            return Unit.INSTANCE;
        }
    }
}
