/*
 * Runs a FutureCallback once a ListenableFuture completes. addCallback wraps the future and
 * callback in the a_2 Runnable and registers it as a listener on the given executor. When it runs,
 * a_2 reads the finished value through getDone and routes it to onSuccess or onFailure.
 */
package app.concurrent;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class Futures {
    public static void addCallback(ListenableFuture future, FutureCallback callback, Executor executor) {
        // Checks the callback at registration, so a null fails here rather than later inside the
        // listener on another thread.
        Preconditions.checkNotNull(callback);
        future.addListener(new a_2(future, callback), executor);
    }

    private static final class a_2 implements Runnable {
        final Future a;
        final FutureCallback b;

        a_2(Future future, FutureCallback callback) {
            this.a = future;
            this.b = callback;
        }

        @Override
        public void run() {
            Future future = this.a;
            Object result;
            try {
                result = getDone(future);
            } catch (ExecutionException e) {
                // Unwraps ExecutionException so the callback receives the exception the task
                // itself threw.
                this.b.onFailure(e.getCause());
                return;
            } catch (Throwable t) {
                this.b.onFailure(t);
                return;
            }
            // onSuccess sits outside the try, so an exception thrown by the callback is not turned
            // into an onFailure call.
            this.b.onSuccess(result);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(this.b).toString();
        }
    }

    public static Object getDone(Future future) throws ExecutionException {
        // Throws IllegalStateException if the future is not finished. A listener runs only after
        // completion, so the uninterruptible get returns without blocking.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }
}
