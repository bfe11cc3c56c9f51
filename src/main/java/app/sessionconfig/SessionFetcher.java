package app.sessionconfig;

import app.core.p_2;

import java.util.Map;

/**
 * Each fetch takes the header options, one callback for success and one for failure.
 */
public interface SessionFetcher {
    Object fetch(Map headerOptions, p_2 onSuccess, p_2 onFailure, u7.d_2 continuation);
}
