package session.config;

import coroutines.Continuation;
import functions.Callback;

import java.util.Map;

public interface ConfigFetcher {
    /**
     * Receives the map and two callbacks; the result comes back as an untyped Object.
     */
    public abstract Object collect(Map map, Callback primaryCallback, Callback secondaryCallback, Continuation continuation);
}
