package app.sessionconfig;

import app.core.BinaryFunction;

import java.util.Map;

/**
 * Each fetch takes the header options, one callback for success and one for failure.
 */
public interface SessionFetcher {
    Object fetch(Map headerOptions, BinaryFunction onSuccess, BinaryFunction onFailure, u7.d_2 continuation);
}
