/*
 * One shared zero-length Continuation array, so callers needing an empty one skip allocating it.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public abstract class EmptyArrays {
    public static final Continuation[] EMPTY_ARRAY = new Continuation[0];
}
