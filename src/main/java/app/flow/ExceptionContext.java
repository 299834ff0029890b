package app.flow;

import N5.g_2;
import V5.p_2;

/**
 * Holds a Throwable while forwarding every g_2 call unchanged to the delegate.
 */
public final class ExceptionContext implements g_2 {
    public final Throwable exception;
    private final g_2 delegate;

    public ExceptionContext(Throwable exception, g_2 delegate) {
        this.exception = exception;
        this.delegate = delegate;
    }

    /**
     * The exception field takes no part in any lookup, fold or combine; only the delegate answers.
     */
    @Override
    public <E extends g_2.b_2> E a(g_2.c_2<E> key) {
        return (E) this.delegate.a(key);
    }

    @Override
    public g_2 i(g_2.c_2<?> key) {
        return this.delegate.i(key);
    }

    @Override
    public <R> R p(R initial, p_2<? super R, ? super g_2.b_2, ? extends R> operation) {
        return (R) this.delegate.p(initial, operation);
    }

    @Override
    public g_2 s(g_2 context) {
        return this.delegate.s(context);
    }
}
