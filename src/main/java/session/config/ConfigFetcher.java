/*
 * Declares one collect call taking a map, two callbacks and a Kotlin coroutine continuation.
 */
package session.config;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import java.util.Map;

public interface ConfigFetcher {
    public abstract Object collect(Map map, Function2 primaryCallback, Function2 secondaryCallback, Continuation continuation);
}
