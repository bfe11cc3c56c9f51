package app.sessionconfig;

import q7.p_2;

/**
 * A source of session settings. A null result means this source does not set that value.
 */
public interface SessionConfigSource {
    l8.a_2 getRestartTimeout();
    Boolean isSessionEnabled();
    Double getSamplingRate();

    Object updateConfigs(u7.d_2 continuation);

    public  abstract class DefaultImpls {
        // by default there is nothing to update
        public static Object updateConfigs(SessionConfigSource sessionConfigSource, u7.d_2 continuation) {
            return p_2.a;
        }
    }
}
