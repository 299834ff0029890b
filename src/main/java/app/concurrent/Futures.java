package app.concurrent;

import V2.i_2;
import V2.m_2;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Helpers for futures that are already complete, and for attaching a callback that receives either
 * the result or the failure.
 */
public abstract class Futures extends d_2 {
    /**
     * The callback is wrapped in a_2 and runs on the given executor.
     */
    public static void addCallback(e_2 future, b_2 callback, Executor executor) {
        m_2.j(callback);
        future.a(new a_2(future, callback), executor);
    }

    private static final class a_2 implements Runnable {
        final Future a;
        final b_2 b;

        a_2(Future future, b_2 callback) {
            this.a = future;
            this.b = callback;
        }

        @Override
        public void run() {
            Future future = this.a;
            Object result;
            // A failure in the future is unwrapped to its cause, so the callback sees the task's
            // own exception. Any other throwable is passed on unchanged.
            try {
                result = getDone(future);
            } catch (ExecutionException e) {
                this.b.a(e.getCause());
                return;
            } catch (Throwable t) {
                this.b.a(t);
                return;
            }
            // This call is outside the try, so an exception thrown by onSuccess is never reported
            // back to the same callback as a failure.
            this.b.onSuccess(result);
        }

        @Override
        public String toString() {
            return i_2.a(this).c(this.b).toString();
        }
    }

    /**
     * Only for futures that have already completed. The check names the future that was not done.
     */
    public static Object getDone(Future future) throws ExecutionException {
        m_2.q(future.isDone(), "Future was expected to be done: %s", future);
        return g_2.a(future);
    }
}
