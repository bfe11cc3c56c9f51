/*
 * Contract for an asynchronous fetch that takes header options and success and failure callbacks,
 * in Kotlin coroutine calling form.
 */
package app.sessionconfig;

import app.core.BinaryFunction;

import java.util.Map;

import kotlin.coroutines.Continuation;

public interface SessionFetcher {
    Object fetch(Map headerOptions, BinaryFunction onSuccess, BinaryFunction onFailure, Continuation continuation);
}
