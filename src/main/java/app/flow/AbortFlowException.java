package app.flow;

import i6.c_2;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {
    public final transient c_2 owner;

    public AbortFlowException(c_2 owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }

    /**
     * Clears the stack trace, so throwing this cancellation signal carries no frames.
     */
    @Override
    public Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
