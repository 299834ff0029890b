/*
 * A cancellation signal that carries the FlowCollector given at construction, kept out of
 * serialization by being transient.
 */
package app.flow;

import kotlinx.coroutines.flow.FlowCollector;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {
    public final transient FlowCollector owner;

    public AbortFlowException(FlowCollector owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }

    @Override
    public Throwable fillInStackTrace() {
        // An empty trace replaces the usual stack capture, so creating one is cheap.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
