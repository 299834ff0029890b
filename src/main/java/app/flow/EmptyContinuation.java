package app.flow;

import N5.d_2;
import N5.g_2;
import N5.h_2;

/**
 * Singleton whose context is always h_2.a and whose g does nothing.
 */
final class EmptyContinuation implements d_2 {
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    private static final g_2 EMPTY_CONTEXT = h_2.a;

    private EmptyContinuation() {
    }

    @Override
    public g_2 getContext() {
        return EMPTY_CONTEXT;
    }

    /**
     * Anything passed here is dropped.
     */
    @Override
    public void g(Object obj) {
    }
}
