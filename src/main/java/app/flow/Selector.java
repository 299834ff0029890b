/*
 * Abstract test that accepts or rejects an object and yields a Continuation array for it.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public abstract class Selector {
    public abstract boolean accepts(Object obj);

    public abstract Continuation[] children(Object obj);
}
