/*
 * Checks that Futures.addCallback sends a settled future's outcome to the matching FutureCallback
 * method: the value on success, the thrown cause on failure. One callback is shared by two
 * SettableFutures and records into a single list, so the list order shows which future settled
 * first.
 */
package app.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FuturesTest {

    /** The callback gets the result of a future that succeeds, and the cause of one that fails. */
    @Test
    public void addCallbackHandsOnResultOrCause() {
        // Shared by both registrations; index 0 is filled by the first settle below and index 1 by
        // the second.
        List<Object> seen = new ArrayList<>();
        FutureCallback<Object> callback = new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                seen.add(result);
            }

            @Override
            public void onFailure(Throwable t) {
                seen.add(t);
            }
        };
        SettableFuture<Object> ok = SettableFuture.create();
        SettableFuture<Object> failed = SettableFuture.create();
        // The asserts read the list right after set and setException with no waiting, so they rely
        // on the direct executor running the callback on the calling thread.
        Futures.addCallback(ok, callback, MoreExecutors.directExecutor());
        Futures.addCallback(failed, callback, MoreExecutors.directExecutor());
        IllegalStateException cause = new IllegalStateException("broken");

        ok.set("done");
        failed.setException(cause);

        assertEquals("done", seen.get(0));
        assertSame(cause, seen.get(1));
    }
}
