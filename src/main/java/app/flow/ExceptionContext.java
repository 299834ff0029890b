/*
 * Pairs a Throwable with an existing coroutine context, so code holding the object can read the
 * exception while lookups, folds and key removals behave as if only the delegate were present.
 */
package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Holds a Throwable while forwarding every CoroutineContext call unchanged to the delegate.
 */
public final class ExceptionContext implements CoroutineContext {
    public final Throwable exception;
    private final CoroutineContext delegate;

    public ExceptionContext(Throwable exception, CoroutineContext delegate) {
        this.exception = exception;
        this.delegate = delegate;
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return (E) this.delegate.get(key);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        // Returns the delegate's result rather than a new wrapper, so the exception field is
        // absent from contexts derived through minusKey or plus.
        return this.delegate.minusKey(key);
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return (R) this.delegate.fold(initial, operation);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return this.delegate.plus(context);
    }
}
