package app.flow;

import N5.d_2;

public abstract class EmptyArrays {
    /**
     * Shared zero-length array, so callers need not allocate one each time.
     */
    public static final d_2[] EMPTY_ARRAY = new d_2[0];
}
